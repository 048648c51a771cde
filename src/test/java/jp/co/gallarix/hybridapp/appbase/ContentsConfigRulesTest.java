/*
 * Each test starts the launcher activity through RunApp.start, writes a contents.json into the
 * manager's contents directory and navigates again, so that the fragment reads the new rules. It
 * then drives the WebView client's page start or the back key and checks the effect on the window,
 * the user agent, the status bar inset and navigation. The activity, fragment and WebView are
 * fresh for each test, while the manager is a shared singleton. Each config call therefore
 * replaces what the previous one wrote.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.gallarix.hybridapp.RunApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contents config's rules as the start applies them. */
@RunWith(RobolectricTestRunner.class)
public class ContentsConfigRulesTest {
    private BaseActivity activity;
    private ContentsFragment fragment;
    private WebView webView;
    /**
     * Taken once per test object. config writes into its contents directory, and pageStarted
     * builds absolute URLs from its base URL.
     */
    private final ContentsManager manager = ContentsManager.getInstance();

    @Before
    public void start() throws Exception {
        activity = RunApp.start();
        fragment = activity.contentsFragment;
        webView = fragment.webView;
    }

    /**
     * Navigating to index.html after overwriting the file is what lets the new rules apply.
     * Without the navigateTo, the assertions would still see the previous config.
     */
    private void config(String json) throws Exception {
        Files.write(new File(manager.getContentsDirectory(activity), "contents.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        fragment.navigateTo("index.html");
    }

    /**
     * Calls the WebView client's onPageStarted directly, as WebView would for a new page, with the
     * given path appended to the manager's base URL. The path must start with "/" for patterns
     * such as "^/secret" to match it.
     */
    private void pageStarted(String path) {
        // The system bars' height, as the window insets give it.
        fragment.topInsetDp = 10;
        shadowOf(webView).getWebViewClient().onPageStarted(webView, manager.getBaseUrl() + path, null);
        // Runs whatever the page start posted to the main thread before the test reads the window
        // and the inset view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userAgentAndUrlModifierApplyOnNavigation() throws Exception {
        // "$PLATFORM_NAME" is expected to become "Android". The modifier's "$1" carries the
        // captured "page.html", so "old/page.html" is loaded as "new/page.html".
        config("{\"customUserAgent\":\"Shell/$PLATFORM_NAME\",\"urlModifier\":{\"pattern\":\"^old/(.*)$\",\"target\":\"new/$1\"}}");
        // Without override, the custom agent is appended to the fragment's own agent after one
        // space.
        assertEquals(fragment.userAgent + " Shell/Android", webView.getSettings().getUserAgentString());
        fragment.navigateTo("old/page.html");
        assertEquals(manager.toAbsoluteUrl("new/page.html"), shadowOf(webView).getLastLoadedUrl());

        // With override true, the custom agent replaces the whole string.
        config("{\"customUserAgent\":{\"userAgent\":\"Shell\",\"override\":true}}");
        assertEquals("Shell", webView.getSettings().getUserAgentString());
    }

    @Test
    public void pageStartAppliesOrientationSecureUrlAndStatusBar() throws Exception {
        // The "/open" secureUrl rule sets effect "none", while the "/secret" rule gives none, so
        // the secure flag is its default there. The second statusBar rule has no url, so it
        // applies to pages that the first rule does not match.
        config("{\"orientation\":\"landscape\","
                + "\"secureUrl\":[{\"url\":\"^/secret\"},{\"url\":\"^/open\",\"effect\":\"none\"}],"
                + "\"statusBar\":[{\"url\":\"^/secret\",\"hidden\":true},{\"background\":\"#FF0000\"}]}");
        pageStarted("/secret.html");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(0 != (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE));
        // A hidden status bar leaves the top inset view with zero height.
        assertEquals(0, fragment.topInsetView.getLayoutParams().height);

        pageStarted("/open.html");
        assertFalse(0 != (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE));
        assertEquals(0xFFFF0000, ((ColorDrawable) fragment.topInsetView.getBackground()).getColor());
        // The 10 dp inset set in pageStarted becomes pixels, e.g. 10 at density 1.0 or 30 at
        // density 3.0.
        assertEquals(Math.round(10 * activity.getResources().getDisplayMetrics().density), fragment.topInsetView.getLayoutParams().height);
    }

    @Test
    public void backKeyGoesBackOnlyWhereEnabled() throws Exception {
        // The current page is index.html, so the "^/index" rule matches it and back goes back in
        // the WebView history.
        config("{\"backKey\":{\"url\":\"^/index\",\"enabled\":true}}");
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        config("{\"backKey\":{\"url\":\"^/other\",\"enabled\":true}}");
        activity.onBackPressed();
        // With no rule matching the page, back no longer calls goBack, so the count stays at 1,
        // and the activity finishes instead.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
