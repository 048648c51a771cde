/*
 * Exercises the launcher and webview APIs end to end: each test gets a freshly started app from
 * PageBridge, sends a request as a page script would, and compares the answer script with the
 * expected event or error for that request's number. Launcher results are then checked against
 * what Robolectric's shadows recorded, such as the intents the activity started and the result
 * handed back to it. Webview results are checked against what the page's WebView recorded: loads,
 * history moves, cache clears and zoom.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import static jp.co.gallarix.hybridapp.appbase.api.ApisTest.error;
import static jp.co.gallarix.hybridapp.appbase.api.ApisTest.event;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.gallarix.hybridapp.RunApp;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.WebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The launcher and webview APIs, called through the bridge as a page calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherWebViewTest {
    /**
     * A JSON fragment without braces, so a test can wrap it as "{" + INTENT + "}" or append fields
     * such as requestForResult. Extras carry their type: the "Integer" extra with [1,2] must
     * arrive as an int array.
     */
    private static final String INTENT = "\"action\":\"com.example.EDIT\",\"flags\":[\"ACTIVITY_SINGLE_TOP\"],"
        + "\"extras\":[{\"type\":\"String\",\"name\":\"title\",\"value\":\"Hi\"},{\"type\":\"Integer\",\"name\":\"ids\",\"value\":[1,2]}]";

    private PageBridge page;
    private BaseActivity activity;
    private android.webkit.WebView webView;
    private ApiBridge bridge;

    /**
     * A new PageBridge per test restarts its request counter, so the number passed to event() and
     * error() counts each test's page.call requests from 1.
     */
    @Before
    public void registerThePage() throws Exception {
        page = new PageBridge();
        activity = page.activity;
        webView = page.webView;
        bridge = page.bridge;
    }

    @Test
    public void openUrlStartsAViewIntentWithTheHeaders() throws Exception {
        assertEquals(event("launcher", 1, null),
            page.call("launcher", "openUrl", "{\"url\":\"https://example.com/a\",\"headers\":{\"X-Token\":\"t\",\"X-Sizes\":[1,2.5]}}"));
        // The intent openUrl started is taken from the shadow's queue of started activities.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());
        // Headers travel as a Bundle under Browser.EXTRA_HEADERS; a string header stays a string.
        assertEquals("t", intent.getBundleExtra(Browser.EXTRA_HEADERS).getString("X-Token"));
        // An array that mixes whole and decimal numbers is kept as decimals.
        assertArrayEquals(new double[]{1, 2.5}, intent.getBundleExtra(Browser.EXTRA_HEADERS).getDoubleArray("X-Sizes"), 0);
    }

    @Test
    public void startActivityPutsTypedExtrasAndFlagsAndHandsBackTheResult() throws Exception {
        assertEquals(event("launcher", 1, null), page.call("launcher", "startActivity", "{" + INTENT + "}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.EDIT", intent.getAction());
        assertEquals("Hi", intent.getStringExtra("title"));
        assertArrayEquals(new int[]{1, 2}, intent.getIntArrayExtra("ids"));
        // The flag name "ACTIVITY_SINGLE_TOP" maps to Intent.FLAG_ACTIVITY_SINGLE_TOP; exact
        // equality shows no other flag was added.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        // Empties the shadow's record of started activities before the second request.
        shadowOf(activity).clearNextStartedActivities();

        // With a result, the page gets the result's data and extras once the activity returns.
        bridge.call("key", "launcher", "launcher", "[]", "startActivity", "r2", "{" + INTENT + ",\"requestForResult\":true}");
        // bridge.call is used directly instead of page.call, because no answer may come yet:
        // waiting up to 500 ms must yield no script while the started activity has not returned.
        assertEquals(List.of(), RunApp.scripts(webView, 1, 500));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Hi", started.getStringExtra("title"));
        // Simulates the started activity finishing with RESULT_OK, a data URI and an int extra.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://notes/7")).putExtra("count", 3));
        String script = RunApp.scripts(webView, 1, 5000).get(0);
        // The answer script wraps the result object, so the text from the first '{' to the last
        // '}' is parsed as JSON.
        JSONObject result = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
        assertEquals("content://notes/7", result.getString("data"));
        JSONObject extra = result.getJSONArray("extras").getJSONObject(0);
        // The int extra put as 3 comes back typed "Integer", the same form startActivity accepts.
        assertEquals("Integer count 3", extra.getString("type") + " " + extra.getString("name") + " " + extra.getInt("value"));
    }

    @Test
    public void canStartActivityResolvesTheIntentAndRefusesAnUnknownFlag() throws Exception {
        // A class name that resolves to an activity answers "true"; an action nothing handles
        // answers "false"; an unknown flag name is an argument error with code 1.
        assertEquals(event("launcher", 1, "true"),
            page.call("launcher", "canStartActivity", "{\"class\":\"" + WebViewActivity.class.getName() + "\"}"));
        assertEquals(event("launcher", 2, "false"), page.call("launcher", "canStartActivity", "{\"action\":\"com.example.NONE\"}"));
        assertEquals(error("launcher", 3, 1), page.call("launcher", "canStartActivity", "{\"action\":\"a\",\"flags\":[\"ACTIVITY_NONE\"]}"));
    }

    @Test
    public void webViewOpensWebViewActivityWithItsToolbarsAndLoadsTheUrlItsCloseButtonReturns() throws Exception {
        // The URL differs from the page's current one, so the final check proves the parent loaded
        // what the child returned.
        String url = shadowOf(webView).getLastLoadedUrl() + "?child";
        // %1$s is filled with the button name, e.g. "close" gives images/toolbar/close_active.png.
        String images = "\"active\":\"images/toolbar/%1$s_active.png\",\"pressed\":\"images/toolbar/%1$s_pressed.png\","
            + "\"disabled\":\"images/toolbar/%1$s_disabled.png\"";
        // One button centred takes no chain.
        String options = "{\"url\":\"" + url + "\",\"toolBar\":{"
            + "\"top\":{\"buttonAlignment\":\"CENTER\",\"buttons\":{\"type\":\"CLOSE\"," + String.format(images, "close") + "}},"
            + "\"bottom\":{\"buttons\":[{\"type\":\"BACK\"," + String.format(images, "back") + "},{\"type\":\"RELOAD\","
            + String.format(images, "reload") + "}]}}}";
        assertEquals(event("launcher", 1, null), page.call("launcher", "webView", options));

        // webView starts WebViewActivity for a result; the child is then built from that intent as
        // the system would.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        BaseActivity child = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        // Runs the work posted on the main looper so the toolbars are laid out before they are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        List<ContentsFragment.WebViewToolBarButton> top = buttons(child.contentsFragment.topToolBarView, new ArrayList<>());
        List<ContentsFragment.WebViewToolBarButton> bottom = buttons(child.contentsFragment.bottomToolBarView, new ArrayList<>());
        // The top toolbar gave a single object rather than an array and yields one button; the
        // bottom array yields two.
        assertEquals(1, top.size());
        assertEquals(2, bottom.size());
        assertTrue(top.get(0).getMinimumWidth() > 0);
        // Index 1 of the bottom bar is RELOAD, declared second; it reloads the child's own
        // WebView.
        bottom.get(1).performClick();
        assertEquals(1, shadowOf(child.contentsFragment.webView).getReloadInvocations());

        // CLOSE finishes the child with RESULT_OK and a result intent, which is then handed to the
        // parent activity.
        top.get(0).performClick();
        assertTrue(child.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(child).getResultIntent());
        // The parent handles the result on the main looper, so it must run before the loaded URL
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void eachMethodActsOnThePagesWebViewAndAnswers() throws Exception {
        ShadowWebView view = shadowOf(webView);
        // The page's current URL is the base for every URL loaded below.
        String start = view.getLastLoadedUrl();

        assertEquals(event("webview", 1, null), page.call("webview", "loadUrl", "{\"url\":\"" + start + "?plain\"}"));
        assertEquals(start + "?plain", view.getLastLoadedUrl());
        assertEquals(event("webview", 2, null), page.call("webview", "loadUrl", "{\"url\":\"" + start + "?h\",\"headers\":{\"X-Token\":\"t\"}}"));
        assertEquals(start + "?h", view.getLastLoadedUrl());
        assertEquals(Map.of("X-Token", "t"), view.getLastAdditionalHttpHeaders());
        // loadUrl without a url is an argument error with code 1.
        assertEquals(error("webview", 3, 1), page.call("webview", "loadUrl", "{}"));

        // Navigation answers once the action is posted.
        view.pushEntryToHistory(start);
        // Two history entries make canGoBack true, and after goBack canGoForward is true too.
        view.pushEntryToHistory(start + "?next");
        assertEquals(event("webview", 4, "true"), page.call("webview", "canGoBack", null));
        assertEquals(event("webview", 5, null), page.call("webview", "goBack", null));
        assertEquals(event("webview", 6, "true"), page.call("webview", "canGoForward", null));
        assertEquals(event("webview", 7, null), page.call("webview", "goForward", null));
        assertEquals(event("webview", 8, null), page.call("webview", "reload", null));
        // Each navigation request reached the WebView exactly once.
        assertEquals(1, view.getGoBackInvocations());
        assertEquals(1, view.getGoForwardInvocations());
        assertEquals(1, view.getReloadInvocations());

        assertEquals(event("webview", 9, null), page.call("webview", "clearCache", "{\"includeDiskFiles\":true}"));
        assertTrue(view.wasClearCacheCalled() && view.didClearCacheIncludeDiskFiles());
        // clearCache without includeDiskFiles is an argument error.
        assertEquals(error("webview", 10, 1), page.call("webview", "clearCache", "{}"));

        assertEquals(event("webview", 11, null), page.call("webview", "setTextZoom", "{\"zoom\":150}"));
        assertEquals(event("webview", 12, "150"), page.call("webview", "getTextZoom", null));
        // A zoom of 0 is rejected with error 1, while 150 was stored and read back as "150".
        assertEquals(error("webview", 13, 1), page.call("webview", "setTextZoom", "{\"zoom\":0}"));
    }

    /**
     * Walks the view tree depth first in child order, adding each toolbar button without
     * descending into it, and returns the list it was given, so buttons come out in layout order.
     */
    private static List<ContentsFragment.WebViewToolBarButton> buttons(View view, List<ContentsFragment.WebViewToolBarButton> found) {
        if (view instanceof ContentsFragment.WebViewToolBarButton) {
            found.add((ContentsFragment.WebViewToolBarButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
