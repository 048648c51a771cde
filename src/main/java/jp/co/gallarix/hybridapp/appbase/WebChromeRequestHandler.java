/*
 * Completes web view requests once the Android side answers. As a permission handler, it grants
 * the page media capture for each granted camera or microphone permission. As an activity-result
 * handler, it returns the files picked in a file chooser. The target must be a PermissionRequest
 * or a ValueCallback, matching the method that is called.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.Manifest;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.Map;

import androidx.activity.result.ActivityResult;

public final class WebChromeRequestHandler implements ContentsFragment.OnRequestPermissionsResultHandler, ContentsFragment.OnActivityResultHandler {
    public final Object target;

    public WebChromeRequestHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onRequestPermissionsResult(Map<String, Boolean> result) {
        final PermissionRequest permissionRequest = (PermissionRequest) this.target;
        // Collects web resource names for the permissions that were granted.
        final ArrayList resources = new ArrayList();
        for (final Map.Entry<String, Boolean> entry : result.entrySet()) {
            final String key = entry.getKey();
            // Unboxing assumes the result map holds no null values.
            if (entry.getValue().booleanValue()) {
                // Maps granted Android permissions to the matching web resources.
                if (key.equals(Manifest.permission.CAMERA)) {
                    resources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                } else if (key.equals(Manifest.permission.RECORD_AUDIO)) {
                    resources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                }
            }
        }
        // For example, camera granted with microphone denied grants only video capture, and
        // granting nothing denies the whole request.
        if (!resources.isEmpty()) {
            final String[] array = new String[resources.size()];
            resources.toArray(array);
            permissionRequest.grant(array);
            return;
        }
        permissionRequest.deny();
    }


    @Override
    public void onActivityResult(ActivityResult result) {
        ValueCallback valueCallback = (ValueCallback) target;
        // parseResult turns the result code and intent into the chosen URIs, or into null when the
        // chooser was cancelled.
        valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
    }
}
