/*
 * Reads one piece of native WebView state on the thread it runs on and sends it as the callback's
 * event payload: kind 0 gives canGoBack, kind 1 the text zoom, and any other kind canGoForward.
 */
package app.webapi;

import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

public final class WebViewStateReporter implements Runnable {
    public final String callbackId;
    public final WebView webView;
    public final android.webkit.WebView nativeView;
    public final int kind;

    public WebViewStateReporter(WebView webView, String callbackId, android.webkit.WebView nativeView, int kind) {
        this.kind = kind;
        this.webView = webView;
        this.callbackId = callbackId;
        this.nativeView = nativeView;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                webView.dispatchEvent(callbackId, nativeView.canGoBack());
                return;
            case 1:
                webView.dispatchEvent(callbackId, nativeView.getSettings().getTextZoom());
                return;
            // Kind 2, posted for mode 5, reaches this branch.
            default:
                webView.dispatchEvent(callbackId, nativeView.canGoForward());
                return;
        }
    }
}
