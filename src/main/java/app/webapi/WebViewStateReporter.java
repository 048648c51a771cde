package app.webapi;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

/**
 * Runs on the UI thread because the WebView getters used here must be read on that thread; kind
 * selects which state is reported.
 */
public final class WebViewStateReporter implements Runnable {
    public final String callbackId;
    public final WebView webView;
    public final android.webkit.WebView nativeView;
    public final int kind;

    public WebViewStateReporter(WebView webView, String str, android.webkit.WebView nativeView, int i) {
        this.kind = i;
        this.webView = webView;
        this.callbackId = str;
        this.nativeView = nativeView;
    }

    @Override
    public final void run() {
        int i = this.kind;
        android.webkit.WebView webView = this.nativeView;
        String str = this.callbackId;
        ApiExecutor apiExecutor = this.webView;
        // Kind 0 reports canGoBack, kind 1 reports the text zoom, and any other kind reports
        // canGoForward.
        switch (i) {
            case 0:
                apiExecutor.dispatchEvent(str, webView.canGoBack());
                return;
            case 1:
                apiExecutor.dispatchEvent(str, webView.getSettings().getTextZoom());
                return;
            default:
                apiExecutor.dispatchEvent(str, webView.canGoForward());
                return;
        }
    }
}
