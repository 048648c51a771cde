package jp.co.gallarix.hybridapp.appbase.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.RunApp;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;

/**
 * The page side of the "Bridge" in a test: registers its reply functions and calls the APIs as a
 * page script does, then reads the answers from the scripts evaluated in the WebView.
 */
public final class Page {
    private static final Pattern ANSWER = Pattern.compile("window\\['(\\w+)'\\] && window\\['\\w+'\\]\\('[^']*', '[^']*', '([^']*)'(?:, )?(.*)\\);");
    private static int pages = 0;

    public final BaseActivity activity;
    public final WebView webView;
    public final ApiBridge bridge;
    /**
     * A new key for each page, as each page load registers anew.
     */
    public final String key = "page" + ++pages;
    private int requests = 0;

    public Page() throws Exception {
        activity = RunApp.start();
        webView = activity.contentsFragment.webView;
        bridge = (ApiBridge) shadowOf(webView).getJavascriptInterface("Bridge");
        bridge.register(key, "resolve", "reject", "event", "callback");
        idle();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    }

    /**
     * Calls api.method(params) and returns the answer: "event" or "resolve" or "reject" and the
     * values after the request id, as in "event 4" or "reject 1000, null".
     */
    public String call(String api, String method, String params) {
        String id = "r" + ++requests;
        bridge.call(key, api, api, "[]", method, id, params);
        Matcher m = ANSWER.matcher(await("'" + id + "'"));
        if (!m.matches()) {
            fail(m.toString());
        }
        return (m.group(1) + " " + m.group(3)).trim();
    }

    /**
     * Waits for the last evaluated script to hold the text, and returns that script.
     */
    public String await(String text) {
        until(() -> idle() != null && idle().contains(text));
        return idle();
    }

    /**
     * Runs the main looper until the condition holds, while the API threads work.
     */
    public void until(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out, last script: " + idle());
    }

    /**
     * Runs the main looper's tasks and returns the last evaluated script.
     */
    public String idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
