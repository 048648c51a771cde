package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.WebView;

import java.util.List;

import jp.co.gallarix.hybridapp.RunApp;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;

/**
 * A started app with its page registered through Bridge under the key "key"; call() calls an API
 * method as a page script does and returns the script that answers it.
 */
public final class PageBridge {
    public final BaseActivity activity;
    public final WebView webView;
    public final ApiBridge bridge;
    /**
     * Numbers the calls: the nth call is answered for request "rn".
     */
    public int requests = 0;

    public PageBridge() throws Exception {
        activity = RunApp.start();
        webView = activity.contentsFragment.webView;
        // The process-wide executor table outlives a test's activity: drop the last test's page.
        ApiManager.getInstance().removeBridge("key");
        bridge = RunApp.register(webView, "key");
    }

    /**
     * E.g. "window['event'] && window['event']('key', 'device', 'r1', 5);" for the first call;
     * params is JSON text, or null for a method without arguments.
     */
    public String call(String apiName, String method, String params) throws Exception {
        // Returns only the first script that arrives within 10 s, or null if none does.
        bridge.call("key", apiName, apiName, "[]", method, "r" + ++requests, params);
        List<String> scripts = RunApp.scripts(webView, 1, 10000);
        return scripts.isEmpty() ? null : scripts.get(0);
    }
}
