/*
 * Runs one deferred action chosen by mode: mode 0 evaluates a script in the bridge's WebView, and
 * any other mode starts an Activity for a result through the executor's bridge. The target and
 * arguments arrive untyped and are cast separately in each branch.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.ValueCallback;

// ディスパッチタスク：0=JavaScript評価、それ以外=結果待ちActivityの起動
public final class DispatchTask implements Runnable {
    /**
     * Mode 0 requires target ApiBridge, arg1 String and arg2 ValueCallback. Any other value
     * requires ApiExecutor, Intent and ActivityResultCallback; a mismatch makes run throw
     * ClassCastException.
     */
    public final int mode;
    public final Object target;
    public final Object arg1;
    public final Object arg2;

    public DispatchTask(Object target, Object arg1, Object arg2, int mode) {
        this.mode = mode;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ApiBridge bridge = (ApiBridge) this.target;
                String script = (String) this.arg1;
                ValueCallback<String> callback = (ValueCallback) this.arg2;
                // A detached bridge drops the script, and the callback is never invoked.
                if (bridge.isAttached) {
                    bridge.webView.evaluateJavascript(script, callback);
                    return;
                }
                return;
            default:
                ApiExecutor executor = (ApiExecutor) this.target;
                Intent intent = (Intent) this.arg1;
                ApiExecutor.ActivityResultCallback resultCallback = (ApiExecutor.ActivityResultCallback) this.arg2;
                ApiBridge apiBridge = executor.bridgeRef.get();
                // When the reference no longer yields a bridge, nothing is launched and neither
                // result-callback method is called.
                if (apiBridge != null) {
                    try {
                        apiBridge.startActivityForResult(intent, new ActivityResultRelay(7, resultCallback));
                    } catch (ActivityNotFoundException e) {
                        resultCallback.onError();
                        return;
                    }
                    // Reached only when the launch did not throw, so a single run calls onStarted
                    // or onError, never both.
                    resultCallback.onStarted();
                }
                return;
        }
    }
}
