/*
 * Runs one navigation step on a WebView when posted to it: kind 0 goes forward, kind 1 reloads,
 * and any other kind goes back.
 */
package app.webapi;

import android.webkit.WebView;

public final class WebViewNavigationTask implements Runnable {
    public final WebView webView;
    public final int kind;

    public WebViewNavigationTask(WebView webView, int kind) {
        this.kind = kind;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.webView.goForward();
                return;
            case 1:
                this.webView.reload();
                return;
            // Kind 2, sent by WebViewApiMethod, lands here.
            default:
                this.webView.goBack();
                return;
        }
    }
}
