/*
 * Applies a settings change on the UI thread and then reports success: kind 0 sets the WebView's
 * text zoom from an Integer, and every other kind sets window layout attributes. The view and
 * params fields are untyped, so their runtime classes must match the kind.
 */
package app.webapi;

import android.view.Window;
import android.view.WindowManager;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class SettingsApplyTask implements Runnable {
    public final String callbackId;
    public final ApiExecutor executor;
    public final Object params;
    public final Object view;
    public final int kind;

    public SettingsApplyTask(ApiExecutor executor, Object view, Object params, String callbackId, int kind) {
        this.kind = kind;
        this.executor = executor;
        this.view = view;
        this.params = params;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                android.webkit.WebView nativeView = (android.webkit.WebView) this.view;
                int intValue = ((Integer) this.params).intValue();
                nativeView.getSettings().setTextZoom(intValue);
                this.executor.dispatchEvent(this.callbackId);
                return;
            // Any kind other than 0 lands here, so view must be a Window and params a
            // WindowManager.LayoutParams.
            default:
                Window window = (Window) this.view;
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.params;
                window.setAttributes(layoutParams);
                this.executor.dispatchEvent(this.callbackId);
                return;
        }
    }
}
