package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import jp.co.gallarix.hybridapp.RunApp;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

/** The geolocation API as a page script calls it through "Bridge". */
@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
    private BaseActivity activity;
    private WebView webView;
    private ApiBridge bridge;
    private ShadowLocationManager locations;
    private int requests = 0;

    @Before
    public void setUp() throws Exception {
        activity = RunApp.start();
        webView = activity.contentsFragment.webView;
        // The process-wide executor table outlives a test's activity: drop the last test's page.
        ApiManager.getInstance().removeBridge("key");
        bridge = RunApp.register(webView, "key");
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
    }

    /** Calls the method and returns the scripts that answer, until count have come (none: a second's worth). */
    private List<String> call(String method, String params, int count) throws Exception {
        bridge.call("key", "geolocation", "g", "[]", method, "r" + ++requests, params);
        return RunApp.scripts(webView, Math.max(count, 1), count > 0 ? 5000 : 1000);
    }

    private static String answer(String function, int request, String values) {
        return "window['" + function + "'] && window['" + function + "']('key', 'g', 'r" + request + "'" + values + ");";
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(139.7);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void authorizationStatusFollowsThePermissionThatTheRequestAsksFor() throws Exception {
        assertEquals(Arrays.asList(answer("event", 1, ", 4")), call("getAuthorizationStatus", null, 1));
        assertEquals(Arrays.asList(answer("reject", 2, ", 1000, null")), call("getCurrentPosition", "{}", 1));

        assertEquals(0, call("requestAuthorization", null, 0).size());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        grant();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(answer("event", 3, "")), RunApp.scripts(webView, 1, 5000));

        assertEquals(Arrays.asList(answer("event", 4, ", 0")), call("getAuthorizationStatus", null, 1));
    }

    @Test
    public void currentPositionWithoutTimeoutComesFromTheProvider() throws Exception {
        grant();
        assertEquals(0, call("getCurrentPosition", "{}", 0).size());
        locations.simulateLocation(fix(35.6));
        List<String> scripts = RunApp.scripts(webView, 1, 5000);
        assertTrue(scripts.toString(), scripts.get(0).startsWith("window['event'] && window['event']('key', 'g', 'r1', {") && scripts.get(0).contains("\"latitude\":35.6"));
    }

    @Test
    public void watchGetsEachFixUntilClearWatchAndTheBridgeReleaseStopsTheRest() throws Exception {
        grant();
        assertEquals(Arrays.asList(answer("reject", 1, ", 1, null")), call("clearWatch", "{\"watchId\":1}", 1));
        for (int id = 1; id <= 3; id++) {
            assertEquals(Arrays.asList(answer("event", id + 1, ", " + id)), call("watchPosition", "{\"watchId\":" + id + "}", 1));
        }
        locations.simulateLocation(fix(35.1));
        locations.simulateLocation(fix(35.2));
        List<String> scripts = RunApp.scripts(webView, 6, 5000);
        assertEquals(6, scripts.size());
        assertTrue(scripts.get(0), scripts.get(0).contains("'onWatchPosition', {") && scripts.get(0).contains("\"latitude\":35.1"));
        assertTrue(scripts.get(5), scripts.get(5).contains("'onWatchPosition', {") && scripts.get(5).contains("\"latitude\":35.2"));

        List<String> cleared = call("clearWatch", "{\"watchId\":2}", 2);
        assertEquals("window['callback'] && window['callback']('key', 'g', 'onWatchStop', {\"watchId\":2});", cleared.get(0));
        assertEquals(answer("event", 5, ""), cleared.get(1));
        assertEquals(2, locations.getLocationUpdateListeners().size());

        bridge.release();
        assertEquals(0, locations.getLocationUpdateListeners().size());
    }
}
