/*
 * Turns WebView API calls into work on the native WebView and chooses the action by mode. Both
 * invoke overloads fetch the native view from the API object and answer error 3 through callbackId
 * when it is null; otherwise they hand a task from this package to the view or to the activity's
 * UI thread. Navigation calls report success as soon as the task is posted, while state queries,
 * cache clearing and zoom changes report from inside their task after it runs. Argument errors in
 * the JSON overload report error 1.
 */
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

public final class WebViewApiMethod implements
        ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {
    /**
     * API object that supplies the native view, the activity context, and the event and error
     * channels.
     */
    public final WebView webView;
    /**
     * Selects the action; the no-arg and JSON overloads read it differently, so one mode value can
     * mean different things in each.
     */
    public final int mode;

    public WebViewApiMethod(WebView webView, int mode) {
        this.mode = mode;
        this.webView = webView;
    }

    @Override
    public void invoke(String callbackId) {
        switch (this.mode) {
            // Mode 0 goes back, because WebViewNavigationTask kind 2 falls through to goBack.
            // Success is sent before the navigation has run.
            case 0: {
                WebView api = this.webView;
                android.webkit.WebView view = api.getWebView();
                if (view != null) {
                    view.post(new WebViewNavigationTask(view, 2));
                    api.dispatchEvent(callbackId);
                    return;
                } else {
                    api.sendError(3, callbackId);
                    return;
                }
            }
            // Mode 1 posts kind 0, which calls goForward.
            case 1: {
                WebView api = this.webView;
                android.webkit.WebView view = api.getWebView();
                if (view != null) {
                    view.post(new WebViewNavigationTask(view, 0));
                    api.dispatchEvent(callbackId);
                    return;
                } else {
                    api.sendError(3, callbackId);
                    return;
                }
            }
            // Mode 2 posts kind 1, which reloads the page.
            case 2: {
                WebView api = this.webView;
                android.webkit.WebView view = api.getWebView();
                if (view != null) {
                    view.post(new WebViewNavigationTask(view, 1));
                    api.dispatchEvent(callbackId);
                    return;
                } else {
                    api.sendError(3, callbackId);
                    return;
                }
            }
            // Mode 4 answers canGoBack; no success event is sent here because the reporter
            // dispatches the boolean itself.
            case 4: {
                WebView api = this.webView;
                android.webkit.WebView view = api.getWebView();
                if (view != null) {
                    view.post(new WebViewStateReporter(api, callbackId, view, 0));
                    return;
                } else {
                    api.sendError(3, callbackId);
                    return;
                }
            }
            // Mode 5 uses reporter kind 2, whose default branch answers canGoForward.
            case 5: {
                WebView api = this.webView;
                android.webkit.WebView view = api.getWebView();
                if (view != null) {
                    view.post(new WebViewStateReporter(api, callbackId, view, 2));
                    return;
                } else {
                    api.sendError(3, callbackId);
                    return;
                }
            }
            // Every other no-arg mode reports the current text zoom through the activity's UI
            // thread, so api.context must be an Activity.
            default: {
                WebView api = this.webView;
                android.webkit.WebView view = api.getWebView();
                if (view == null) {
                    api.sendError(3, callbackId);
                    return;
                } else {
                    ((Activity) api.context).runOnUiThread(new WebViewStateReporter(api, callbackId, view, 1));
                    return;
                }
            }
        }
    }

    @Override
    public void invoke(String callbackId, JSONObject json) {
        switch (this.mode) {
            // Mode 3 loads a URL. A missing or unreadable url, or a header value that getString
            // rejects, lands in the catch and sends error 1 before anything is posted.
            case 3: {
                ApiExecutor executor = this.webView;
                HashMap headers = new HashMap();
                String url;
                try {
                    url = (String) JSONUtilities.getOptionalStringOption("url", json).get();
                    JSONObject headersJson = json.optJSONObject("headers");
                    if (headersJson != null) {
                        Iterator<String> keys = headersJson.keys();
                        while (keys.hasNext()) {
                            String name = keys.next();
                            headers.put(name, headersJson.getString(name));
                        }
                    }
                } catch (JSONException | NoSuchElementException unused) {
                    executor.sendError(1, callbackId);
                    return;
                }
                View view = executor.getWebView();
                if (view != null) {
                    // With no headers the URL goes to WindowUpdateTask; with at least one header
                    // it goes to DeferredTask kind 0, which calls loadUrl with the map.
                    if (headers.isEmpty()) {
                        view.post(new WindowUpdateTask(1, view, url));
                        executor.dispatchEvent(callbackId);
                        return;
                    } else {
                        view.post(new DeferredTask(view, url, headers, 0));
                        executor.dispatchEvent(callbackId);
                        return;
                    }
                } else {
                    executor.sendError(3, callbackId);
                    return;
                }
            }
            // Mode 6 clears the cache; the flag must be present and readable, or error 1 is sent.
            case 6: {
                WebView api = this.webView;
                boolean includeDiskFiles;
                try {
                    includeDiskFiles = (Boolean) JSONUtilities.getIncludeDiskFilesOption(json).get();
                } catch (JSONException | NoSuchElementException unused) {
                    api.sendError(1, callbackId);
                    return;
                }
                android.webkit.WebView view = api.getWebView();
                if (view == null) {
                    api.sendError(3, callbackId);
                    return;
                } else {
                    ((Activity) api.context).runOnUiThread(new CacheClearTask(api, view, includeDiskFiles, callbackId));
                    return;
                }
            }
            // Any other JSON mode sets the text zoom. A zoom of 0 or -20 fails the check below
            // with error 1, while 120 passes and is applied by SettingsApplyTask kind 0.
            default: {
                ApiExecutor executor = this.webView;
                Integer zoom;
                try {
                    zoom = (Integer) JSONUtilities.getOptionalIntOption("zoom", json).get();
                } catch (JSONException | NoSuchElementException unused) {
                    executor.sendError(1, callbackId);
                    return;
                }
                if (zoom.intValue() <= 0) {
                    executor.sendError(1, callbackId);
                    return;
                }
                android.webkit.WebView view = executor.getWebView();
                if (view == null) {
                    executor.sendError(3, callbackId);
                    return;
                } else {
                    ((Activity) executor.context).runOnUiThread(new SettingsApplyTask(executor, view, zoom, callbackId, 0));
                    return;
                }
            }
        }
    }
}
