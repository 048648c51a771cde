package jp.co.gallarix.hybridapp.appbase.api.webview;

import app.webapi.WebViewApiMethod;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * The page's own WebView: navigation, cache and text zoom. Each mode number picks its branch in
 * WebViewApiMethod, so a mode must be registered in the form that its branch serves.
 */
public final class WebView extends ApiExecutor {

    public WebView(final Context context) {
        super(context);

        // Modes 3, 6 and 8 are registered as object-argument methods; the rest take none. Each
        // mode picks one branch, so a number must not be reused.
        this.registerNoArg("goBack", new WebViewApiMethod(this, 0));
        this.registerNoArg("goForward", new WebViewApiMethod(this, 1));
        this.registerNoArg("reload", new WebViewApiMethod(this, 2));
        this.registerObjectArgs("loadUrl", new WebViewApiMethod(this, 3));
        this.registerNoArg("canGoBack", new WebViewApiMethod(this, 4));
        this.registerNoArg("canGoForward", new WebViewApiMethod(this, 5));
        this.registerObjectArgs("clearCache", new WebViewApiMethod(this, 6));
        this.registerNoArg("getTextZoom", new WebViewApiMethod(this, 7));
        this.registerObjectArgs("setTextZoom", new WebViewApiMethod(this, 8));
    }
}
