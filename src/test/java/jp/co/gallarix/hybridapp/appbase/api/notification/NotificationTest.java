/*
 * Checks the notification API's status answer and its permission request through a PageBridge,
 * with POST_NOTIFICATIONS as the permission asked for. requestAuthorization plays the whole
 * dialog: it calls the bridge, confirms that nothing is answered before the dialog result, grants
 * on the shadow application only when the result is a grant, and returns the one script that
 * follows.
 */
package jp.co.gallarix.hybridapp.appbase.api.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import jp.co.gallarix.hybridapp.RunApp;
import jp.co.gallarix.hybridapp.appbase.api.PageBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The notification API as a page script calls it through "Bridge" (API 35: POST_NOTIFICATIONS). */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private PageBridge page;

    @Before
    public void setUp() throws Exception {
        page = new PageBridge();
    }

    private static String answer(String function, int request, String values) {
        return "window['" + function + "'] && window['" + function + "']('key', 'notification', 'r" + request + "'" + values + ");";
    }

    /** Asks for the permission and answers the dialog; returns the call's answer. */
    private String requestAuthorization(int grant) throws Exception {
        // The id comes from page.requests, so later page.call ids keep counting from it.
        page.bridge.call("key", "notification", "notification", "[]", "requestAuthorization", "r" + ++page.requests, "{}");
        assertEquals(0, RunApp.scripts(page.webView, 1, 1000).size());
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            // Only a grant changes the shadow's permission state; a denial leaves the permission
            // ungranted.
            shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
        return RunApp.scripts(page.webView, 1, 5000).get(0);
    }

    @Test
    public void statusAndADeniedPermissionRequest() throws Exception {
        // The status is 0 before any request, and a denied request is rejected with error 1001.
        assertEquals(answer("event", 1, ", {\"authorizationStatus\":0}"), page.call("notification", "getNotificationStatus", null));
        assertEquals(answer("reject", 2, ", 1001, null"), requestAuthorization(PackageManager.PERMISSION_DENIED));
    }

    @Test
    public void aGrantedPermissionRequestAuthorizesNotifications() throws Exception {
        assertEquals(answer("event", 1, ""), requestAuthorization(PackageManager.PERMISSION_GRANTED));
        // After the grant the status is 2, and asking again through page.call is answered at once.
        assertEquals(answer("event", 2, ", {\"authorizationStatus\":2}"), page.call("notification", "getNotificationStatus", null));
        assertEquals(answer("event", 3, ""), page.call("notification", "requestAuthorization", "{}"));
    }
}
