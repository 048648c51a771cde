/*
 * Clears the native WebView's cache, including disk files when includeDiskCache is true, and then
 * reports success for callbackId through the API object; the cache-clear request runs it on the
 * activity's UI thread.
 */
package app.webapi;

import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

public final class CacheClearTask implements Runnable {
    public final String callbackId;
    public final android.webkit.WebView webView;
    public final boolean includeDiskCache;
    public final WebView executor;

    public CacheClearTask(WebView executor, android.webkit.WebView webView, boolean includeDiskCache, String callbackId) {
        this.executor = executor;
        this.webView = webView;
        this.includeDiskCache = includeDiskCache;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        this.webView.clearCache(this.includeDiskCache);
        this.executor.dispatchEvent(this.callbackId);
    }
}
