/*
 * Passes an activity result or a permission result on to an executor's callback. Each handler
 * casts the stored callback to the type it needs, so a callback of the other type fails with
 * ClassCastException.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;

import androidx.activity.result.ActivityResult;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;

/**
 * Hands a launcher result to an executor's callback: mode 7 an activity result to an
 * ActivityResultCallback, mode 8 a permission map to a RequestPermissionResultCallback.
 */
public final class ActivityResultRelay implements ContentsFragment.OnActivityResultHandler, ContentsFragment.OnRequestPermissionsResultHandler {
    public final int mode;
    public final Object callback;

    public ActivityResultRelay(int mode, Object callback) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        ApiExecutor.ActivityResultCallback resultCallback = (ApiExecutor.ActivityResultCallback) callback;
        // RESULT_OK passes on the result intent, which may be null. RESULT_CANCELED calls
        // onCancel. Any other code, such as a custom RESULT_FIRST_USER value, is reported as an
        // error.
        if (Activity.RESULT_OK == result.getResultCode()) {
            resultCallback.onResult(result.getData());
        } else if (Activity.RESULT_CANCELED == result.getResultCode()) {
            resultCallback.onCancel();
        } else {
            resultCallback.onError();
        }
    }

    /**
     * The permission map is handed over unchanged.
     */
    @Override
    public final void onRequestPermissionsResult(Map<String, Boolean> result) {
        ((ApiExecutor.RequestPermissionResultCallback) callback).onRequestPermissionsResult(result);
    }
}
