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

import jp.co.gallarix.hybridapp.appbase.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the host does: the manifest's launcher activity under Robolectric, then
 * fetches the page the WebView was told to load, as the browser would. Run it with
 * {@code mvn -q test -Dtest=RunApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * The launcher activity, started from the manifest's MAIN/LAUNCHER intent.
     */
    public static BaseActivity start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        BaseActivity activity = (BaseActivity) Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The HTTP status and body of a URL.
     */
    public static String[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String[]{String.valueOf(status), null != input ? new String(input.readAllBytes(), StandardCharsets.UTF_8) : ""};
        }
    }

    @Test
    public void run() throws Exception {
        WebView webView = start().contentsFragment.webView;
        String url = shadowOf(webView).getLastLoadedUrl();
        String[] response = fetch(url);
        System.out.println(url);
        System.out.println(response[0]);
        System.out.println(response[1]);
    }
}
