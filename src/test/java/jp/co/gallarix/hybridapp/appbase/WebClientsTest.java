/*
 * Tests the WebChromeClient and WebViewClient that the fragment installs by calling their
 * callbacks directly, as WebView would. The confirm test answers one dialog per pass and reads the
 * JsResult. The popup test hands onCreateWindow a transport, lets the popup's client route a link
 * through the openTargetBlank rule, and feeds the child activity's result back. The close-flag
 * test builds a WebViewActivity with an internal action and checks what it returns when a URL
 * carries the close flag.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.gallarix.hybridapp.RunApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The WebView clients as the fragment sets them on its WebView: a page's confirm() dialog, a
 * target=_blank link and a URL flag.
 */
@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {
    private static void idle() {
        // Runs the main-thread tasks posted so far, such as dialog button handlers and
        // activity-result handling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmDialogAnswersOkCancelAndACancelledDialog() throws Exception {
        WebView webView = RunApp.start().contentsFragment.webView;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // 0 is no button constant; it stands for closing the dialog with cancel() instead of a
        // click.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0}) {
            // The receiver does nothing; the test reads the outcome from the result itself after
            // the dialog is answered.
            JsResult result = new JsResult(r -> { });
            assertTrue(chrome.onJsConfirm(webView, webView.getUrl(), "Sure?", result));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (0 != button) {
                dialog.getButton(button).performClick();
            } else {
                dialog.cancel();
            }
            idle();
            // "none" would mean the dialog left the result neither confirmed nor cancelled.
            answers.add(result.getResult() ? "ok" : shadowOf(result).wasCancelled() ? "cancel" : "none");
        }
        // The negative button and a cancelled dialog must both cancel the JsResult, so the page's
        // confirm() never stays waiting.
        assertEquals(List.of("ok", "cancel", "cancel"), answers);
    }

    @Test
    public void targetBlankLinkWithAnInternalRuleStartsWebViewActivityAndLoadsWhatItReturns() throws Exception {
        BaseActivity activity = RunApp.start();
        WebView webView = activity.contentsFragment.webView;
        // Replaces the manager's config object directly, without writing contents.json. The
        // doubled escape leaves "\." in the pattern, so it matches a literal dot.
        ContentsManager.getInstance().currentConfig = new ContentsConfig(activity, new JSONObject(
            "{\"openTargetBlank\": {\"url\": \"https://example\\\\.com/.*\", \"type\": \"internal\", \"options\": {}}}"));
        // onCreateWindow is expected to put its popup WebView into this transport and send the
        // message.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Returning true tells WebView that the client is providing a new window.
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        // The popup's client sees the target URL first and hands it to the openTargetBlank rule
        // instead of loading it.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://example.com/page"));

        // Started for a result, so that what the child returns reaches this activity.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("action.VIEW_LAUNCHER", started.getAction());
        assertEquals("https://example.com/page", started.getDataString());
        assertNotNull(started.getParcelableExtra("webview_options"));

        // The child hands back a page of the contents (its close button); this page loads it.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse("/index.html?back")));
        // Lets the result handling run, which loads the returned relative path in the parent's
        // WebView.
        idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().endsWith("/index.html?back"));
    }

    @Test
    public void closeFlagInAnInternalWebViewReturnsThePageWithoutTheFlagOrTheLocalServer() {
        // A relative data path together with the internal action; the activity is expected to
        // resolve it against the contents base URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
            .setAction("action.VIEW_INTERNAL").setData(Uri.parse("/index.html"));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        idle();
        WebView webView = activity.contentsFragment.webView;
        // "_native_close" is the flag that makes the client finish the activity instead of loading
        // the page.
        String url = ContentsManager.getInstance().getBaseUrl() + "/index.html?a=1&_native_close";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url)));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The answer has the base URL removed and the "&_native_close" parameter dropped, while
        // keeping "a=1".
        assertEquals("/index.html?a=1", shadowOf(activity).getResultIntent().getDataString());
    }

    /**
     * A minimal main-frame GET request with a user gesture, as a click on a link would produce;
     * only getUrl varies.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
