package app.webapi;

import tasks.WindowUpdateTask;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per API call; mode picks the action, and every path answers the callback id with
 * either an event or an error.
 */
public final class WebViewApiMethod implements
        ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {
    public final WebView webView;
    public final int mode;

    public WebViewApiMethod(WebView webView, int i) {
        this.mode = i;
        this.webView = webView;
    }

    @Override
    public void invoke(String str) {
        // Modes 0, 1 and 2 post navigation kinds 2, 0 and 1 (back, forward, reload), so the
        // numbers differ between the two classes.
        switch (this.mode) {
            case 0: {
                WebView api = this.webView;
                android.webkit.WebView view = api.getWebView();
                if (view != null) {
                    view.post(new WebViewNavigationTask(view, 2));
                    api.dispatchEvent(str);
                    return;
                } else {
                    // Error code 3 is sent whenever the native WebView is not available, and in
                    // that case nothing is posted.
                    api.sendError(3, str);
                    return;
                }
            }
            case 1: {
                WebView api = this.webView;
                android.webkit.WebView view = api.getWebView();
                if (view != null) {
                    view.post(new WebViewNavigationTask(view, 0));
                    api.dispatchEvent(str);
                    return;
                } else {
                    api.sendError(3, str);
                    return;
                }
            }
            case 2: {
                WebView api = this.webView;
                android.webkit.WebView view = api.getWebView();
                if (view != null) {
                    view.post(new WebViewNavigationTask(view, 1));
                    api.dispatchEvent(str);
                    return;
                } else {
                    api.sendError(3, str);
                    return;
                }
            }
            // Modes 4 and 5 post state reporters for canGoBack and canGoForward; any other mode
            // reports text zoom via runOnUiThread.
            case 4: {
                WebView api = this.webView;
                android.webkit.WebView view = api.getWebView();
                if (view != null) {
                    view.post(new WebViewStateReporter(api, str, view, 0));
                    return;
                } else {
                    api.sendError(3, str);
                    return;
                }
            }
            case 5: {
                WebView api = this.webView;
                android.webkit.WebView view = api.getWebView();
                if (view != null) {
                    view.post(new WebViewStateReporter(api, str, view, 2));
                    return;
                } else {
                    api.sendError(3, str);
                    return;
                }
            }
            default: {
                WebView api = this.webView;
                android.webkit.WebView view = api.getWebView();
                if (view == null) {
                    api.sendError(3, str);
                    return;
                } else {
                    ((Activity) api.context).runOnUiThread(new WebViewStateReporter(api, str, view, 1));
                    return;
                }
            }
        }
    }

    @Override
    public void invoke(String str, JSONObject json) {
        // Mode 3 loads a URL, mode 6 clears the cache, and every other mode sets text zoom.
        switch (this.mode) {
            case 3: {
                ApiExecutor executor = this.webView;
                HashMap hashMap = new HashMap();
                String string;
                try {
                    // A missing "url" throws NoSuchElementException, and a header value that is
                    // not a string throws JSONException; both lead to error code 1.
                    string = (String) JSONUtilities.getOptionalStringOption("url", json).get();
                    JSONObject optJSONObject = json.optJSONObject("headers");
                    if (optJSONObject != null) {
                        Iterator<String> keys = optJSONObject.keys();
                        while (keys.hasNext()) {
                            String next = keys.next();
                            hashMap.put(next, optJSONObject.getString(next));
                        }
                    }
                } catch (JSONException | NoSuchElementException unused) {
                    executor.sendError(1, str);
                    return;
                }
                View view = executor.getWebView();
                if (view != null) {
                    // Without headers the plain load task is used; with headers the load goes
                    // through DeferredTask kind 0.
                    if (hashMap.isEmpty()) {
                        view.post(new WindowUpdateTask(1, view, string));
                        executor.dispatchEvent(str);
                        return;
                    } else {
                        view.post(new DeferredTask(view, string, hashMap, 0));
                        executor.dispatchEvent(str);
                        return;
                    }
                } else {
                    executor.sendError(3, str);
                    return;
                }
            }
            case 6: {
                WebView api = this.webView;
                boolean booleanValue;
                try {
                    // A missing or malformed option becomes error code 1 before the view is
                    // checked.
                    booleanValue = (Boolean) JSONUtilities.getIncludeDiskFilesOption(json).get();
                } catch (JSONException | NoSuchElementException unused) {
                    api.sendError(1, str);
                    return;
                }
                android.webkit.WebView view = api.getWebView();
                if (view == null) {
                    api.sendError(3, str);
                    return;
                } else {
                    ((Activity) api.context).runOnUiThread(new CacheClearTask(api, view, booleanValue, str));
                    return;
                }
            }
            default: {
                ApiExecutor executor = this.webView;
                Integer num;
                try {
                    num = (Integer) JSONUtilities.getOptionalIntOption("zoom", json).get();
                } catch (JSONException | NoSuchElementException unused) {
                    executor.sendError(1, str);
                    return;
                }
                // Zero or negative zoom is rejected with error code 1, so only positive values
                // reach setTextZoom.
                if (num.intValue() <= 0) {
                    executor.sendError(1, str);
                    return;
                }
                android.webkit.WebView view = executor.getWebView();
                if (view == null) {
                    executor.sendError(3, str);
                    return;
                } else {
                    ((Activity) executor.context).runOnUiThread(new SettingsApplyTask(executor, view, num, str, 0));
                    return;
                }
            }
        }
    }
}
