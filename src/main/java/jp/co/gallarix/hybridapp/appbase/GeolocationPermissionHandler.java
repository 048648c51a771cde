package jp.co.gallarix.hybridapp.appbase;

import android.webkit.GeolocationPermissions;

import java.util.Map;

/**
 * Answers a page's location request from the fine-location permission result.
 */
public final class GeolocationPermissionHandler implements ContentsFragment.OnRequestPermissionsResultHandler {
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    public GeolocationPermissionHandler(String c, GeolocationPermissions.Callback b) {
        this.callback = b;
        this.origin = c;
    }

    @Override
    public final void onRequestPermissionsResult(Map<String, Boolean> map) {
        Boolean bool = map.get("android.permission.ACCESS_FINE_LOCATION");
        // A missing entry counts as denied; false means the answer is not remembered.
        this.callback.invoke(this.origin, bool != null && bool.booleanValue(), false);
    }
}
