/*
 * Turns the result of a fine-location runtime permission request into the answer for one origin's
 * web geolocation prompt.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.Manifest;
import android.webkit.GeolocationPermissions;

import java.util.Map;

public final class GeolocationPermissionHandler implements ContentsFragment.OnRequestPermissionsResultHandler {
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    public GeolocationPermissionHandler(String origin, GeolocationPermissions.Callback callback) {
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public final void onRequestPermissionsResult(Map<String, Boolean> result) {
        // A missing key, a null value or false all count as denied.
        Boolean granted = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
        // The final false tells the web view not to remember this decision for the origin.
        this.callback.invoke(this.origin, granted != null && granted.booleanValue(), false);
    }
}
