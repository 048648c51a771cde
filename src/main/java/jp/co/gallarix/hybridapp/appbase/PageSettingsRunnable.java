package jp.co.gallarix.hybridapp.appbase;

import android.webkit.WebView;

/**
 * Applies per-page settings: text zoom, address, orientation, then a window flag change.
 */
public final class PageSettingsRunnable implements Runnable {
    public final Integer textZoom;
    public final WebView webView;
    public final BaseActivity activity;
    public final String url;
    public final int orientation;
    public final boolean flag;

    public PageSettingsRunnable(Integer b, WebView c, BaseActivity d, String url, int i, boolean z) {
        this.textZoom = b;
        this.webView = c;
        this.activity = d;
        this.url = url;
        this.orientation = i;
        this.flag = z;
    }

    @Override
    public final void run() {
        Integer num = this.textZoom;
        // A null zoom leaves the current setting unchanged.
        if (num != null) {
            this.webView.getSettings().setTextZoom(num.intValue());
        }
        BaseActivity baseActivity = this.activity;
        baseActivity.applyUrl(this.url);
        baseActivity.setRequestedOrientation(this.orientation);
        // The flag change is queued on the UI thread, so it lands after this run returns.
        baseActivity.runOnUiThread(new WindowFlagRunnable(baseActivity, this.flag, 0));
    }
}
