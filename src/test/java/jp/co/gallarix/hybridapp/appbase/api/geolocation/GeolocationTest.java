package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import jp.co.gallarix.hybridapp.appbase.api.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
    private Page page;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        locations = shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
    }

    private void grant() {
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(139.7);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void authorizationStatusFollowsThePermissionAndTheRequestAsksForIt() {
        assertEquals("event 4", page.call("geolocation", "getAuthorizationStatus", "null"));
        assertEquals("reject 1000, null", page.call("geolocation", "getCurrentPosition", "{}"));

        page.bridge.call(page.key, "geolocation", "geolocation", "[]", "requestAuthorization", "ask", "null");
        page.until(() -> page.idle() != null && shadowOf(page.activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        grant();
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(page.await("'ask'").startsWith("window['event']"));

        assertEquals("event 0", page.call("geolocation", "getAuthorizationStatus", "null"));
    }

    @Test
    public void currentPositionWithoutTimeoutComesFromTheProvider() {
        grant();
        page.bridge.call(page.key, "geolocation", "geolocation", "[]", "getCurrentPosition", "here", "{}");
        page.until(() -> page.idle() != null && !locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        locations.simulateLocation(fix(35.6));
        String answer = page.await("'here'");
        assertTrue(answer, answer.startsWith("window['event']") && answer.contains("\"latitude\":35.6"));
    }

    @Test
    public void watchGetsEachFixUntilClearWatchAndTheBridgeReleaseStopsTheRest() {
        grant();
        assertEquals("reject 1, null", page.call("geolocation", "clearWatch", "{\"watchId\":1}"));
        for (int id = 1; id <= 3; id++) {
            assertEquals("event " + id, page.call("geolocation", "watchPosition", "{\"watchId\":" + id + "}"));
        }
        locations.simulateLocation(fix(35.1));
        assertTrue(page.await("\"latitude\":35.1").contains("'onWatchPosition'"));
        locations.simulateLocation(fix(35.2));
        assertTrue(page.await("\"latitude\":35.2").contains("'onWatchPosition'"));

        assertEquals("event", page.call("geolocation", "clearWatch", "{\"watchId\":2}"));
        assertEquals(2, locations.getLocationUpdateListeners().size());

        page.bridge.release();
        assertEquals(0, locations.getLocationUpdateListeners().size());
    }
}
