package tasks;

import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * A UI-thread update that sends no answer. Kind 1 loads a URL in a WebView (target = WebView,
 * value = URL); kind 8 applies layout params to a window (target = Window, value = params).
 */
public final class WindowUpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public WindowUpdateTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // Any kind other than 1 is treated as a window update. Runs on the UI thread, where both
        // calls must happen.
        switch (this.kind) {
            case 1:
                ((WebView) this.target).loadUrl((String) this.value);
                return;
            default:
                ((Window) this.target).setAttributes((WindowManager.LayoutParams) this.value);
                return;
        }
    }
}
