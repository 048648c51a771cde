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

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher API, called through the bridge as a page calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static final String INTENT = "\"action\":\"com.example.EDIT\",\"flags\":[\"ACTIVITY_SINGLE_TOP\"],"
        + "\"extras\":[{\"type\":\"String\",\"name\":\"title\",\"value\":\"Hi\"},{\"type\":\"Integer\",\"name\":\"ids\",\"value\":[1,2]}]";

    /**
     * The script that answers requestId, once the main thread has run what the call posted.
     */
    private static String answer(PageBridge page, String requestId) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(page.webView).getLastEvaluatedJavascript();
            if (script.contains("'" + requestId + "'")) {
                return script;
            }
        }
        throw new AssertionError("no answer to " + requestId + ": " + shadowOf(page.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void openUrlStartsAViewIntentWithTheHeaders() throws Exception {
        PageBridge page = new PageBridge();
        assertEquals(event("launcher", 1, null),
            page.call("launcher", "openUrl", "{\"url\":\"https://example.com/a\",\"headers\":{\"X-Token\":\"t\"}}"));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());
        assertEquals("t", intent.getBundleExtra(Browser.EXTRA_HEADERS).getString("X-Token"));
    }

    @Test
    public void startActivityPutsTypedExtrasAndFlagsAndHandsBackTheResult() throws Exception {
        PageBridge page = new PageBridge();
        assertEquals(event("launcher", 1, null), page.call("launcher", "startActivity", "{" + INTENT + "}"));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("com.example.EDIT", intent.getAction());
        assertEquals("Hi", intent.getStringExtra("title"));
        assertArrayEquals(new int[]{1, 2}, intent.getIntArrayExtra("ids"));
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        shadowOf(page.activity).clearNextStartedActivities();

        // With a result, the page gets the result's data and extras once the activity returns.
        page.bridge.call("key", "launcher", "launcher", "[]", "startActivity", "r2", "{" + INTENT + ",\"requestForResult\":true}");
        while (null == shadowOf(page.activity).peekNextStartedActivityForResult()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals("Hi", started.getStringExtra("title"));
        shadowOf(page.activity).receiveResult(started, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://notes/7")).putExtra("count", 3));
        String script = answer(page, "r2");
        JSONObject result = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
        assertEquals("content://notes/7", result.getString("data"));
        JSONObject extra = result.getJSONArray("extras").getJSONObject(0);
        assertEquals("Integer count 3", extra.getString("type") + " " + extra.getString("name") + " " + extra.getInt("value"));
    }

    @Test
    public void canStartActivityResolvesTheIntentAndRefusesAnUnknownFlag() throws Exception {
        PageBridge page = new PageBridge();
        assertEquals(event("launcher", 1, "true"),
            page.call("launcher", "canStartActivity", "{\"class\":\"" + WebViewActivity.class.getName() + "\"}"));
        assertEquals(event("launcher", 2, "false"), page.call("launcher", "canStartActivity", "{\"action\":\"com.example.NONE\"}"));
        assertEquals(error("launcher", 3, 1), page.call("launcher", "canStartActivity", "{\"action\":\"a\",\"flags\":[\"ACTIVITY_NONE\"]}"));
    }

    @Test
    public void webViewOpensWebViewActivityWithItsToolbarsAndLoadsTheUrlItsCloseButtonReturns() throws Exception {
        PageBridge page = new PageBridge();
        String url = shadowOf(page.webView).getLastLoadedUrl() + "?child";
        String images = "\"active\":\"images/toolbar/%1$s_active.png\",\"pressed\":\"images/toolbar/%1$s_pressed.png\","
            + "\"disabled\":\"images/toolbar/%1$s_disabled.png\"";
        // One button centred takes no chain.
        String options = "{\"url\":\"" + url + "\",\"toolBar\":{"
            + "\"top\":{\"buttonAlignment\":\"CENTER\",\"buttons\":{\"type\":\"CLOSE\"," + String.format(images, "close") + "}},"
            + "\"bottom\":{\"buttons\":[{\"type\":\"BACK\"," + String.format(images, "back") + "},{\"type\":\"RELOAD\","
            + String.format(images, "reload") + "}]}}}";
        assertEquals(event("launcher", 1, null), page.call("launcher", "webView", options));

        Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        BaseActivity child = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<ContentsFragment.WebViewToolBarButton> top = buttons(child.contentsFragment.topToolBarView, new ArrayList<>());
        List<ContentsFragment.WebViewToolBarButton> bottom = buttons(child.contentsFragment.bottomToolBarView, new ArrayList<>());
        assertEquals(1, top.size());
        assertEquals(2, bottom.size());
        assertTrue(top.get(0).getMinimumWidth() > 0);
        bottom.get(1).performClick();
        assertEquals(1, shadowOf(child.contentsFragment.webView).getReloadInvocations());

        top.get(0).performClick();
        assertTrue(child.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        shadowOf(page.activity).receiveResult(started, Activity.RESULT_OK, shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
    }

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
