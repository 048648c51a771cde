/*
 * When run, adds or clears one window flag on the given activity. Mode 0 targets FLAG_SECURE and
 * any other mode targets FLAG_KEEP_SCREEN_ON, and enabled picks whether the flag is added or
 * cleared. All three inputs are fixed at construction, so each instance applies the same change
 * every time it runs.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * アクティビティのウィンドウフラグを設定または解除します。
 * modeが0の場合はFLAG_SECURE、それ以外の場合はFLAG_KEEP_SCREEN_ONを対象とします。
 */
public final class WindowFlagRunnable implements Runnable {
    public final int mode;
    public final Activity activity;
    public final boolean enabled;

    public WindowFlagRunnable(Activity activity, boolean enabled, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            // Mode 0 casts the activity to BaseActivity, so passing any other Activity with mode 0
            // throws ClassCastException.
            BaseActivity activity = (BaseActivity)this.activity;
            Window window = activity.getWindow();
            if (enabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            break;
        }
        default: {
            Window window = activity.getWindow();
            if (enabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            break;
        }
        }
    }
}
