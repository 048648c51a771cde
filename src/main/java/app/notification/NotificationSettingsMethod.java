package app.notification;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.lang.ref.Reference;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ActivityResultRelay;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.INotificationPlugin;

import org.json.JSONObject;

/**
 * mode 0 makes invoke open the notification settings, and any other mode makes it report the
 * authorization status. invoke with arguments does not look at mode.
 */
public final class NotificationSettingsMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final int mode;
    public final Notification notification;

    public NotificationSettingsMethod(Notification notification, int mode) {
        this.mode = mode;
        this.notification = notification;
    }

    @Override
    public void invoke(String callbackId) {
        int authStatus;
        Notification notification = this.notification;
        switch (mode) {
            case 0:
                // Opens the system notification settings of this app
                Activity activity = (Activity) notification.context;
                Context applicationContext = activity.getApplicationContext();
                String packageName = applicationContext.getPackageName();
                Intent intent;
                // From API 26 the per-app notification screen takes the package as an extra. Older
                // releases only get the general app details page, addressed by a package: URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
                } else {
                    intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));
                }
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", applicationContext.getApplicationInfo().uid);
                // The event is dispatched only after the settings screen has started. When no
                // activity handles the intent, the caller gets a null response rather than an
                // error.
                try {
                    activity.startActivity(intent);
                    notification.dispatchEvent(callbackId);
                    return;
                } catch (ActivityNotFoundException unused) {
                    notification.sendResponse(callbackId, null);
                    return;
                }
            default:
                // Reports the authorization status as 0, 1 or 2
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    INotificationPlugin plugin = notification.plugin;
                    if (plugin == null) {
                        notification.sendError(5, callbackId);
                        return;
                    }
                    String[] permissions = plugin.getPermissions();
                    // A cleared bridge reference counts as not granted. The result is 2 when the
                    // bridge reports all permissions granted, else 1 when shouldShowRequestPermissionRationale is true,
                    // else 0.
                    ApiBridge apiBridge = notification.bridgeRef.get();
                    authStatus = (apiBridge != null && apiBridge.arePermissionsGranted(permissions)) ? 2 : 0;
                    if (authStatus != 2) {
                        authStatus = notification.shouldShowRequestPermissionRationale(permissions) ? 1 : 0;
                    }
                } else {
                    // Below API 33 no permission is checked. Enabled notifications report 2 and
                    // disabled ones 1, so 0 is never sent on this path.
                    authStatus = !NotificationManagerCompat.from(notification.context).areNotificationsEnabled() ? 1 : 2;
                }
                HashMap result = new HashMap();
                result.put("authorizationStatus", authStatus);
                notification.dispatchEvent(callbackId, result);
                return;
        }
    }

    /**
     * Resolves with an event when notifications are enabled and with error 1000 otherwise. On API
     * 33 and later a missing plugin gives error 5.
     */
    @Override
    public void invoke(String callbackId, JSONObject args) {
        boolean areNotificationsEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            INotificationPlugin plugin = this.notification.plugin;
            if (plugin == null) {
                this.notification.sendError(5, callbackId);
                return;
            }
            String[] permissions = plugin.getPermissions();
            ApiBridge apiBridge = this.notification.bridgeRef.get();
            areNotificationsEnabled = apiBridge != null && apiBridge.arePermissionsGranted(permissions);
            // A permission request is made only when shouldShowRequestPermissionRationale is also false. When it is
            // true, the call goes straight to error 1000.
            if (!areNotificationsEnabled && !this.notification.shouldShowRequestPermissionRationale(permissions)) {
                // Asks for the permissions and answers from the result callback
                PermissionRequestCallback permissionRequestCallback = new PermissionRequestCallback(this.notification, permissions, callbackId, 0);
                Reference bridgeRef = this.notification.bridgeRef;
                if (bridgeRef == null) {
                    return;
                }
                ApiBridge bridge = (ApiBridge) bridgeRef.get();
                if (bridge == null) {
                    return;
                }
                bridge.requestPermissions(permissions, new ActivityResultRelay(8, permissionRequestCallback));
                return;
            }
        } else {
            areNotificationsEnabled = NotificationManagerCompat.from(this.notification.context).areNotificationsEnabled();
        }
        if (areNotificationsEnabled) {
            this.notification.dispatchEvent(callbackId);
        } else {
            this.notification.sendError(1000, callbackId);
        }
    }
}
