/*
 * Delivers the result of a runtime permission request to a notification or geolocation API object.
 * The constructors store target, argument and extra, and onRequestPermissionsResult casts them
 * according to kind. Success answers the stored callback id with dispatchEvent, and denial answers
 * it with sendError.
 */
package app.notification;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.Geolocation;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;

/**
 * kind selects the branch, and the meaning of target, argument and extra depends on it: 0 is
 * notifications and any other kind is geolocation.
 */
public final class PermissionRequestCallback implements ApiExecutor.RequestPermissionResultCallback {
    public final int kind;
    public final Object target;
    public final Object extra;
    public final Object argument;

    public PermissionRequestCallback(Object target, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public void onRequestPermissionsResult(Map<String, Boolean> grantResults) {
        Object target = this.target;
        switch (kind) {
            case 0:
                Notification notification = (Notification) target;
                // In kind 0, argument holds the requested permission array and extra holds the
                // callback id. The geolocation branch reads these two fields the other way round.
                String[] permissions = (String[]) this.argument;
                String notificationCallbackId = (String) this.extra;
                boolean allGranted = true;
                // Permissions absent from the result map are skipped rather than counted as
                // denied. An empty map therefore leaves allGranted true and dispatches the event.
                // A denial with shouldShowRequestPermissionRationale true gives 1000, otherwise 1001.
                for (String permission : permissions) {
                    Boolean granted = grantResults.get(permission);
                    if (granted != null) {
                        allGranted = allGranted && granted.booleanValue();
                    }
                }
                if (allGranted) {
                    notification.dispatchEvent(notificationCallbackId);
                    return;
                } else if (notification.shouldShowRequestPermissionRationale(permissions)) {
                    notification.sendError(1000, notificationCallbackId);
                    return;
                } else {
                    notification.sendError(1001, notificationCallbackId);
                    return;
                }
            default:
                // Only one permission is checked here. Unlike the notification branch, a
                // permission missing from the map counts as denied and gives error 1000.
                Geolocation geolocation = (Geolocation) target;
                String permission = (String) this.extra;
                String callbackId = (String) this.argument;
                Boolean permissionGranted = grantResults.get(permission);
                if (permissionGranted == null || !permissionGranted.booleanValue()) {
                    geolocation.sendError(1000, callbackId);
                    return;
                } else {
                    geolocation.dispatchEvent(callbackId);
                    return;
                }
        }
    }

    /**
     * This overload takes extra before argument. When the second argument is statically a String,
     * Java picks this more specific overload over the first constructor, so that value lands in
     * extra. A String[] second argument, as the notification path passes, resolves to the first
     * constructor and lands in argument.
     */
    public PermissionRequestCallback(Object target, String extra, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.argument = argument;
    }
}
