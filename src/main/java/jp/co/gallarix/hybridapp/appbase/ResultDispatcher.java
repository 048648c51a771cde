/*
 * Routes launcher results to the one-shot handler stored on the lifecycle observer. Kind 0 handles
 * activity results, and any other kind handles permission results. Each handler is called at most
 * once and then cleared, so a later result that arrives without a new handler is ignored.
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class ResultDispatcher implements ActivityResultCallback {
    public final ContentsFragment.MyLifeCycleObserver observer;
    public final int kind;

    public ResultDispatcher(ContentsFragment.MyLifeCycleObserver observer, int kind) {
        this.kind = kind;
        this.observer = observer;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
            case 0:
                // A kind 0 dispatcher must be registered with an activity-result launcher, because
                // this cast assumes an ActivityResult.
                ActivityResult activityResult = (ActivityResult) result;
                ContentsFragment.OnActivityResultHandler onActivityResultHandler = this.observer.activityResultHandler;
                if (onActivityResultHandler != null) {
                    onActivityResultHandler.onActivityResult(activityResult);
                    // The handler is cleared only after it returns, so if it throws, it stays set.
                    this.observer.activityResultHandler = null;
                    return;
                }
                return;

            default:
                // The map runs from permission name to granted flag, as a multiple-permissions
                // request produces.
                Map<String, Boolean> map = (Map<String, Boolean>) result;
                ContentsFragment.OnRequestPermissionsResultHandler onRequestPermissionsResultHandler = this.observer.permissionResultHandler;
                if (onRequestPermissionsResultHandler != null) {
                    onRequestPermissionsResultHandler.onRequestPermissionsResult(map);
                    this.observer.permissionResultHandler = null;
                    return;
                }
                return;
        }
    }
}
