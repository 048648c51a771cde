/*
 * Drives the geolocation API the way a page script does, through a PageBridge, and checks the
 * scripts the bridge sends back to the page. Each test starts from a fresh PageBridge and a
 * shadowed LocationManager with location turned on. Permissions are granted through the
 * Robolectric application shadow, fixes are pushed with simulateLocation, and the clock is moved
 * with ShadowSystemClock. Request ids count up from r1 in each test across page.call and the
 * direct bridge calls, so expected answers name the call's place in the test's order.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import jp.co.gallarix.hybridapp.RunApp;
import jp.co.gallarix.hybridapp.appbase.api.PageBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The geolocation API as a page script calls it through "Bridge". */
@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
    private PageBridge page;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        page = new PageBridge();
        // The shadow lets the tests push fixes and read back the requests and listeners that the
        // API registers with the location service.
        locations = shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE));
        // Location is switched on for every test, so the permission is what the tests vary.
        locations.setLocationEnabled(true);
    }

    /**
     * Builds the script the bridge is expected to send: a guarded call to window[function] with
     * the key, the API name, the id "r" plus request, then values as given, so values must be
     * empty or start with ", ". For example, answer("reject", 2, ", 1002, null") gives
     * window['reject'] && window['reject']('key', 'geolocation', 'r2', 1002, null);.
     */
    private static String answer(String function, int request, String values) {
        return "window['" + function + "'] && window['" + function + "']('key', 'geolocation', 'r" + request + "'" + values + ");";
    }

    /** Calls a method that answers later; the scripts until then are none. */
    private void callUnanswered(String method, String params) throws Exception {
        // Calls the bridge directly instead of through page.call, and advances page.requests
        // itself so that later page.call ids stay in sequence.
        page.bridge.call("key", "geolocation", "geolocation", "[]", method, "r" + ++page.requests, params);
        // Collects at most one script within 1000 ms; none must arrive, which shows the method has
        // not answered yet.
        assertEquals(0, RunApp.scripts(page.webView, 1, 1000).size());
    }

    private void grant() {
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Makes a GPS fix at the given latitude, stamped with both the wall clock and the elapsed
     * realtime at the moment it is made, so its age is measured against the current, possibly
     * advanced, clock.
     */
    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(139.7);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void authorizationStatusFollowsThePermissionThatTheRequestAsksFor() throws Exception {
        // Before any grant the status is 4, and getCurrentPosition is refused at once with error
        // 1000.
        assertEquals(answer("event", 1, ", 4"), page.call("geolocation", "getAuthorizationStatus", null));
        assertEquals(answer("reject", 2, ", 1000, null"), page.call("geolocation", "getCurrentPosition", "{}"));

        callUnanswered("requestAuthorization", null);
        // requestAuthorization asks the activity for ACCESS_FINE_LOCATION, and the test answers
        // the dialog itself.
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Granting on the shadow application first makes later permission checks see the grant;
        // the result array only reaches the callback.
        grant();
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(answer("event", 3, ""), RunApp.scripts(page.webView, 1, 5000).get(0));

        // After the grant, the status reads 0.
        assertEquals(answer("event", 4, ", 0"), page.call("geolocation", "getAuthorizationStatus", null));
    }

    @Test
    public void currentPositionWithoutTimeoutComesFromTheProvider() throws Exception {
        grant();
        // A request without a timeout gets no answer until the provider delivers a fix.
        callUnanswered("getCurrentPosition", "{}");
        locations.simulateLocation(fix(35.6));
        String script = RunApp.scripts(page.webView, 1, 5000).get(0);
        // Checks only the prefix and the latitude, because the position object holds further
        // fields that are not compared here.
        assertTrue(script, script.startsWith("window['event'] && window['event']('key', 'geolocation', 'r1', {") && script.contains("\"latitude\":35.6"));
        // The answer is the only one: no timeout follows it.
        assertEquals(0, RunApp.scripts(page.webView, 1, 500).size());

        // With no fix within its timeout (the last one is a minute old), the request ends with
        // error 1002.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // A 1000 ms timeout combined with a one-second clock advance is exactly enough for the
        // timeout to fire.
        callUnanswered("getCurrentPosition", "{\"timeout\":1000}");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(answer("reject", 2, ", 1002, null"), RunApp.scripts(page.webView, 1, 5000).get(0));
    }

    @Test
    public void watchGetsEachFixUntilClearWatchAndTheBridgeReleaseStopsTheRest() throws Exception {
        grant();
        // Clearing a watch that was never started is refused with error 1.
        assertEquals(answer("reject", 1, ", 1, null"), page.call("geolocation", "clearWatch", "{\"watchId\":1}"));
        // Each of watch ids 1 to 4 is answered with its own id as the event value; only watch 4
        // passes interval, distance and accuracy.
        for (int id = 1; id <= 4; id++) {
            assertEquals(answer("event", id + 1, ", " + id), page.call("geolocation", "watchPosition", "{\"watchId\":" + id + (id == 4 ? ",\"interval\":60000,\"distance\":5,\"enableHighAccuracy\":true" : "") + "}"));
        }
        // Watch 4 asks for a minute between fixes, 5 m and high accuracy; the others take the
        // defaults.
        List<LocationRequest> requests = locations.getLocationRequests(LocationManager.GPS_PROVIDER);
        // The default request is a 30 s interval at balanced power.
        assertEquals("Request[@+30s0ms BALANCED]", requests.get(0).toString());
        assertEquals("Request[@+1m0s0ms HIGH_ACCURACY, minUpdateDistance=5.0]", requests.get(3).toString());
        // Two fixes a minute apart with four open watches give eight onWatchPosition scripts;
        // indices 4 to 7 carry the second fix.
        locations.simulateLocation(fix(35.1));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        locations.simulateLocation(fix(35.2));
        List<String> scripts = RunApp.scripts(page.webView, 8, 5000);
        assertEquals(8, scripts.size());
        assertTrue(scripts.get(0), scripts.get(0).contains("'onWatchPosition', {") && scripts.get(0).contains("\"latitude\":35.1"));
        assertTrue(scripts.get(7), scripts.get(7).contains("'onWatchPosition', {") && scripts.get(5).contains("\"latitude\":35.2"));

        // Id r6 follows the five ids used by page.call so far.
        page.bridge.call("key", "geolocation", "geolocation", "[]", "clearWatch", "r6", "{\"watchId\":2}");
        scripts = RunApp.scripts(page.webView, 2, 5000);
        // Stopping a watch first sends onWatchStop to window.callback and then answers the
        // request; three listeners remain, one for each open watch.
        assertEquals("window['callback'] && window['callback']('key', 'geolocation', 'onWatchStop', {\"watchId\":2});", scripts.get(0));
        assertEquals(answer("event", 6, ""), scripts.get(1));
        assertEquals(3, locations.getLocationUpdateListeners().size());

        // Releasing the bridge removes the remaining listeners without any clearWatch call.
        page.bridge.release();
        assertEquals(0, locations.getLocationUpdateListeners().size());
    }
}
