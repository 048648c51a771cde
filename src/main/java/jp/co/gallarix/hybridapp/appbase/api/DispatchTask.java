package jp.co.gallarix.hybridapp.appbase.api;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.ValueCallback;

// ディスパッチタスク：0=JavaScript評価、それ以外=結果待ちActivityの起動
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch: 0 evaluates a script on a bridge, any other value starts an activity
     * through an executor.
     */
    public final int mode;
    public final Object target;
    public final Object arg1;
    public final Object arg2;

    public DispatchTask(Object obj, Object obj2, Object obj3, int mode) {
        this.mode = mode;
        this.target = obj;
        this.arg1 = obj2;
        this.arg2 = obj3;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ApiBridge bridge = (ApiBridge) this.target;
                String script = (String) this.arg1;
                ValueCallback<String> callback = (ValueCallback) this.arg2;
                // A script for a detached bridge is dropped, and its callback is never invoked.
                if (bridge.isAttached) {
                    bridge.webView.evaluateJavascript(script, callback);
                    return;
                }
                return;
            default:
                ApiExecutor executor = (ApiExecutor) this.target;
                Intent intent = (Intent) this.arg1;
                ApiExecutor.ActivityResultCallback callback2 = (ApiExecutor.ActivityResultCallback) this.arg2;
                // The bridge is held by reference and may be gone; if so, nothing starts and
                // onStarted is never called.
                ApiBridge apiBridge = (ApiBridge) executor.bridgeRef.get();
                if (apiBridge != null) {
                    try {
                        apiBridge.startActivityForResult(intent, new ActivityResultRelay(7, callback2));
                    } catch (ActivityNotFoundException e) {
                        callback2.onError();
                        return;
                    }
                    // Called only after startActivityForResult has returned.
                    callback2.onStarted();
                }
                return;
        }
    }
}
