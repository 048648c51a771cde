package jp.co.gallarix.hybridapp.appbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.util.Collections;

import jp.co.gallarix.hybridapp.RunApp;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JS bridge as a page script calls it through "Bridge". */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private BaseActivity activity;
    private WebView webView;

    @Before
    public void start() throws Exception {
        activity = RunApp.start();
        webView = activity.contentsFragment.webView;
    }

    @Test
    public void consoleCallIsAnsweredAfterRegistration() throws Exception {
        ApiBridge bridge = RunApp.register(webView, "k1");
        bridge.call("k1", "console", "c1", "[]", "log", "r1", "{\"message\":\"hi\"}");
        assertEquals(Collections.singletonList("window['event'] && window['event']('k1', 'c1', 'r1');"), RunApp.scripts(webView, 1, 5000));
        // Without a message the console answers through resolve, also after the page registers
        // the same key again, as a reload does; the key keeps its executors.
        ApiExecutor console = ApiManager.getInstance().findExecutor("k1", "c1");
        RunApp.register(webView, "k1");
        bridge.call("k1", "console", "c1", "[]", "warn", "r2", "{}");
        assertEquals(Collections.singletonList("window['resolve'] && window['resolve']('k1', 'c1', 'r2');"), RunApp.scripts(webView, 1, 5000));
        assertSame(console, ApiManager.getInstance().findExecutor("k1", "c1"));
    }

    @Test
    public void callBeforeRegistrationIsAnsweredAfterIt() throws Exception {
        ApiBridge bridge = (ApiBridge) org.robolectric.Shadows.shadowOf(webView).getJavascriptInterface("Bridge");
        bridge.call("k2", "console", "c1", "[]", "info", "r1", "{\"message\":\"early\"}");
        assertEquals(Collections.emptyList(), RunApp.scripts(webView, 1, 300));
        RunApp.register(webView, "k2");
        assertEquals(Collections.singletonList("window['event'] && window['event']('k2', 'c1', 'r1');"), RunApp.scripts(webView, 1, 5000));
    }

    @Test
    public void unknownApiOrMethodAnswersError4() throws Exception {
        ApiBridge bridge = RunApp.register(webView, "k3");
        bridge.call("k3", "nosuchapi", "x1", "[]", "run", "r1", null);
        assertEquals(Collections.singletonList("window['reject'] && window['reject']('k3', 'x1', 'r1', 4, null);"), RunApp.scripts(webView, 1, 5000));
        bridge.call("k3", "console", "c1", "[]", "nosuchmethod", "r2", "{}");
        assertEquals(Collections.singletonList("window['reject'] && window['reject']('k3', 'c1', 'r2', 4, null);"), RunApp.scripts(webView, 1, 5000));
    }

    @Test
    public void appEventReachesThePageEventFunction() throws Exception {
        ApiBridge bridge = RunApp.register(webView, "k4");
        // The page's event API instance carries app-wide events; it has no methods of its own.
        bridge.call("k4", "event", "e1", "[]", "listen", "r1", null);
        RunApp.scripts(webView, 1, 5000);
        activity.keyboardObserver.onKeyboardVisibilityChanged(true);
        assertEquals(Collections.singletonList("window['event'] && window['event']('k4', 'e1', 'keyboardshown', null);"), RunApp.scripts(webView, 1, 5000));
    }

    @Test
    public void aBooleanWithSpacesAroundParsesAsItsWord() {
        assertEquals(Boolean.TRUE, JSONUtilities.parseValue(" true "));
    }

    @Test
    public void stringsWithQuotesBackslashesAndControlCharactersSurvive() throws Exception {
        String text = "a \"quoted\" C:\\path\nline\t\u0001";
        PageBridge page = new PageBridge();
        page.call("preferences", "setValue", new JSONObject().put("key", "text").put("value", text).toString());
        String answer = page.call("preferences", "getValue", "{\"key\":\"text\"}");
        String prefix = "window['event'] && window['event']('key', 'preferences', 'r2', ";
        assertTrue(answer, answer.startsWith(prefix) && answer.endsWith(");") && answer.indexOf('\n') < 0);
        assertEquals(text, new JSONTokener(answer.substring(prefix.length(), answer.length() - 2)).nextValue());
    }
}
