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

    public PermissionRequestCallback(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
        this.extra = obj3;
    }

    @Override
    public void onRequestPermissionsResult(Map<String, Boolean> map) {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
                Notification notification = (Notification) obj;
                String[] permissions = (String[]) this.argument;
                String str = (String) this.extra;
                notification.getClass();
                boolean allGranted = true;
                // Permissions absent from the result map are skipped rather than counted as
                // denied. An empty map therefore leaves allGranted true and dispatches the event.
                // A denial with shouldShowRequestPermissionRationale true gives 1000, otherwise 1001.
                for (String permission : permissions) {
                    Boolean granted = (Boolean) map.get(permission);
                    if (granted != null) {
                        allGranted = allGranted && granted.booleanValue();
                    }
                }
                if (allGranted) {
                    notification.dispatchEvent(str);
                    return;
                } else if (notification.shouldShowRequestPermissionRationale(permissions)) {
                    notification.sendError(1000, str);
                    return;
                } else {
                    notification.sendError(1001, str);
                    return;
                }
            default:
                Geolocation geolocation = (Geolocation) obj;
                String permission = (String) this.extra;
                String callbackId = (String) this.argument;
                geolocation.getClass();
                // A permission missing from the map is treated as denied.
                Boolean permissionGranted = (Boolean) map.get(permission);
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
     * Here the String parameter lands in extra, while the first constructor puts its second
     * argument in argument. The static type of the second argument picks the constructor, so a
     * String[] or an event reaches the first one.
     */
    public PermissionRequestCallback(Object obj, String str, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.extra = str;
        this.argument = obj2;
    }
}
