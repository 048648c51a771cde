package jp.co.gallarix.hybridapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the host does: the manifest's launcher activity under Robolectric, then
 * fetches the page the WebView was told to load, as the browser would. Run it with
 * {@code mvn -q test -Dtest=RunApp}; {@code -Dcall=console.log -Dparams='{"message":"hi"}'} also
 * calls an API through Bridge as a page script would and prints the scripts evaluated in answer.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * The launcher activity, started from the manifest's MAIN/LAUNCHER intent.
     */
    public static BaseActivity start() throws Exception {
        // The launcher activity is taken from the manifest's launch intent. The cast below fails
        // if it is not a BaseActivity.
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume.
        BaseActivity activity = (BaseActivity) Robolectric.buildActivity(type, intent).setup().get();
        // Runs the tasks posted to the main thread, such as the page load, before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The HTTP status and body of a URL.
     */
    public static String[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        // Error responses carry their body on the error stream. That may be null when there is no
        // body, which yields "".
        try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String[]{String.valueOf(status), null != input ? new String(input.readAllBytes(), StandardCharsets.UTF_8) : ""};
        }
    }

    /**
     * Registers through Bridge as a page does, the page's functions named resolve, reject, event
     * and callback, and answers the bridge's check with "true" (the JS engine's part).
     */
    public static ApiBridge register(WebView webView, String key) {
        ApiBridge bridge = (ApiBridge) shadowOf(webView).getJavascriptInterface("Bridge");
        bridge.register(key, "resolve", "reject", "event", "callback");
        // Idling first makes the bridge's check the last evaluated script, so its callback is the
        // one answered.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        return bridge;
    }

    /**
     * The scripts evaluated in the page, in order, until count have come or the time is up.
     */
    public static List<String> scripts(WebView webView, int count, long millis) throws InterruptedException {
        List<String> scripts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Scripts already evaluated before this call are not counted.
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        for (long end = System.currentTimeMillis() + millis; scripts.size() < count && System.currentTimeMillis() < end; ) {
            // Answers come from other threads that post to the main looper, so an idle looper is
            // polled every 5 ms until the deadline.
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Compares identity, not text, so a repeated script with the same text still counts
            // when it is a new String.
            if (script != last) {
                scripts.add(last = script);
            }
        }
        return scripts;
    }

    @Test
    public void run() throws Exception {
        WebView webView = start().contentsFragment.webView;
        String url = shadowOf(webView).getLastLoadedUrl();
        String[] response = fetch(url);
        System.out.println(url);
        System.out.println(response[0]);
        System.out.println(response[1]);
        String call = System.getProperty("call");
        if (null != call && !call.isEmpty()) {
            // Splits at the first dot only: "console.log" gives "console" and "log".
            String[] names = call.split("\\.", 2);
            // Arguments are key "page", the API, instance id such as "console1", args "[]", the
            // method, request "1" and the params. The params are null when -Dparams is unset.
            register(webView, "page").call("page", names[0], names[0] + "1", "[]", names[1], "1", System.getProperty("params"));
            // With no count limit this collects whatever arrives within two seconds.
            for (String script : scripts(webView, Integer.MAX_VALUE, 2000)) {
                System.out.println(script);
            }
        }
    }
}
