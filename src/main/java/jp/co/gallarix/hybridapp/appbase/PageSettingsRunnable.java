/*
 * When run, applies one page's display settings. It sets the web view's text zoom if one is given,
 * applies the URL, sets the screen orientation, and then hands a window-flag update to the UI
 * thread.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.webkit.WebView;

public final class PageSettingsRunnable implements Runnable {
    public final Integer textZoom;
    public final WebView webView;
    public final BaseActivity activity;
    public final String url;
    public final int orientation;
    public final boolean secure;

    public PageSettingsRunnable(Integer textZoom, WebView webView, BaseActivity activity, String url, int orientation, boolean secure) {
        this.textZoom = textZoom;
        this.webView = webView;
        this.activity = activity;
        this.url = url;
        this.orientation = orientation;
        this.secure = secure;
    }

    @Override
    public final void run() {
        // A null textZoom leaves the web view's current zoom unchanged.
        if (this.textZoom != null) {
            this.webView.getSettings().setTextZoom(this.textZoom);
        }
        this.activity.applyUrl(this.url);
        this.activity.setRequestedOrientation(this.orientation);
        // The secure flag and kind 0 go to WindowFlagRunnable, which runOnUiThread runs on the
        // activity's UI thread.
        this.activity.runOnUiThread(new WindowFlagRunnable(this.activity, this.secure, 0));
    }
}
