package jp.co.gallarix.hybridapp.appbase.api;

import static jp.co.gallarix.hybridapp.appbase.api.ApisTest.error;
import static jp.co.gallarix.hybridapp.appbase.api.ApisTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The webview API acting on the page's own WebView, called through the bridge as a page calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewApiTest {
    @Test
    public void eachMethodActsOnThePagesWebViewAndAnswers() throws Exception {
        PageBridge page = new PageBridge();
        ShadowWebView view = shadowOf(page.webView);
        String start = view.getLastLoadedUrl();

        assertEquals(event("webview", 1, null), page.call("webview", "loadUrl", "{\"url\":\"" + start + "?plain\"}"));
        assertEquals(start + "?plain", view.getLastLoadedUrl());
        assertEquals(event("webview", 2, null), page.call("webview", "loadUrl", "{\"url\":\"" + start + "?h\",\"headers\":{\"X-Token\":\"t\"}}"));
        assertEquals(start + "?h", view.getLastLoadedUrl());
        assertEquals(Map.of("X-Token", "t"), view.getLastAdditionalHttpHeaders());
        assertEquals(error("webview", 3, 1), page.call("webview", "loadUrl", "{}"));

        // Navigation answers once the action is posted.
        view.pushEntryToHistory(start);
        view.pushEntryToHistory(start + "?next");
        assertEquals(event("webview", 4, "true"), page.call("webview", "canGoBack", null));
        assertEquals(event("webview", 5, null), page.call("webview", "goBack", null));
        assertEquals(event("webview", 6, "true"), page.call("webview", "canGoForward", null));
        assertEquals(event("webview", 7, null), page.call("webview", "goForward", null));
        assertEquals(event("webview", 8, null), page.call("webview", "reload", null));
        assertEquals(1, view.getGoBackInvocations());
        assertEquals(1, view.getGoForwardInvocations());
        assertEquals(1, view.getReloadInvocations());

        assertEquals(event("webview", 9, null), page.call("webview", "clearCache", "{\"includeDiskFiles\":true}"));
        assertTrue(view.wasClearCacheCalled() && view.didClearCacheIncludeDiskFiles());
        assertEquals(error("webview", 10, 1), page.call("webview", "clearCache", "{}"));

        assertEquals(event("webview", 11, null), page.call("webview", "setTextZoom", "{\"zoom\":150}"));
        assertEquals(event("webview", 12, "150"), page.call("webview", "getTextZoom", null));
        assertEquals(error("webview", 13, 1), page.call("webview", "setTextZoom", "{\"zoom\":0}"));
    }
}
