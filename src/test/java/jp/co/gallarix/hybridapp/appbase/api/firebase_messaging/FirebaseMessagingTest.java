/*
 * Exercises the firebase_messaging API through the bridge registered under the key "fm". Each
 * method call on instance "f1" must produce exactly one answer script, parsed with ANSWER into its
 * function name and value. App-wide events such as a new token or a received message reach the
 * event instance "e1", which start() sets listening first. Pushes and token renewals are driven by
 * starting the app's messaging service directly from an intent, as the system would.
 */
package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.RunApp;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The firebase_messaging API as a page script calls it through "Bridge", over the push client stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {
    /**
     * Groups: 1 the page function called ("event" or "reject"), 2 the instance id, 3 the callback
     * id or event name, 4 everything after the third argument, absent when no value is sent. E.g.
     * "window['event'] && window['event']('fm', 'f1', 'r2', \"abc\");" gives event, f1, r2, "abc".
     */
    private static final Pattern ANSWER = Pattern.compile("window\\['(\\w+)'\\] && window\\['\\w+'\\]\\('fm', '(\\w+)', '(\\w+)'(?:, (.*))?\\);");

    private WebView webView;
    private ApiBridge bridge;
    /**
     * Makes callback ids r1, r2, … so each answer can be matched to its call.
     */
    private int requests = 0;

    @Before
    public void start() throws Exception {
        webView = RunApp.start().contentsFragment.webView;
        // The process-wide executor table outlives a test's page.
        ApiManager.getInstance().removeBridge("fm");
        bridge = RunApp.register(webView, "fm");
        // The page listens for app-wide events through an event API instance.
        bridge.call("fm", "event", "e1", "[]", "listen", "l1", null);
        // Waits for the answer to listen so it is not taken as the answer to the first call.
        RunApp.scripts(webView, 1, 5000);
    }

    /** Calls a method of the page's firebase_messaging instance; returns the answer's function and value. */
    private String[] call(String method, String params) throws Exception {
        String callbackId = "r" + ++requests;
        bridge.call("fm", "firebase_messaging", "f1", "[]", method, callbackId, params);
        List<String> scripts = RunApp.scripts(webView, 1, 5000);
        // Exactly one script per call; the method name labels a failing assertion.
        assertEquals(method, 1, scripts.size());
        Matcher answer = ANSWER.matcher(scripts.get(0));
        assertTrue(scripts.get(0), answer.matches());
        assertEquals("f1", answer.group(2));
        assertEquals(callbackId, answer.group(3));
        // Group 4 is returned raw: JSON text, or e.g. "1, null" for an error, or null when nothing
        // was sent.
        return new String[]{answer.group(1), answer.group(4)};
    }

    /** The app-wide event that the page's event instance got last: its name and payload. */
    private String[] event() throws Exception {
        // Event delivery is posted to the main looper, so it is run first; the last evaluated
        // script is then the event, and group 3 carries the event name.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        Matcher event = ANSWER.matcher(script);
        assertTrue(script, event.matches());
        assertEquals("e1", event.group(2));
        return new String[]{event.group(3), event.group(4)};
    }

    /** Starts the service an intent names, as the system does. */
    private static void deliver(Intent intent) throws Exception {
        // asSubclass throws if the named component is not a Service.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static String string(String json) throws Exception {
        // Decodes a JSON string literal by wrapping it in an array, e.g. "\"abc\"" gives abc.
        return (String) new JSONArray("[" + json + "]").get(0);
    }

    @Test
    public void tokenIsKeptUntilDeletedThenANewOneIsMadeAndSentAsAnEvent() throws Exception {
        String[] first = call("getFcmToken", null);
        assertEquals("event", first[0]);
        String token = string(first[1]);
        assertTrue(token, token.length() > 0);
        // The raw answer is compared, so a kept token answers with the same text.
        assertEquals(first[1], call("getFcmToken", null)[1]);

        String[] deleted = call("deleteToken", null);
        assertEquals("event", deleted[0]);
        // deleteToken answers with no value.
        assertEquals(null, deleted[1]);
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier service starts so the next started service is the one for the renewed
        // token.
        shadowOf(app).clearStartedServices();
        String renewed = string(call("getFcmToken", null)[1]);
        assertNotEquals(token, renewed);

        // The client hands the new token to the app's messaging service, which tells the page.
        deliver(shadowOf(app).getNextStartedService());
        String[] event = event();
        assertEquals("firebase_messaging_new_token", event[0]);
        assertEquals(renewed, new JSONObject(event[1]).getString("token"));
    }

    @Test
    public void topicsAndSettings() throws Exception {
        assertEquals("event", call("subscribeToTopic", "{\"topic\":\"news\"}")[0]);
        assertEquals("event", call("unsubscribeFromTopic", "{\"topic\":\"news\"}")[0]);

        call("setAutoInitEnabled", "{\"enable\":false}");
        assertEquals("false", call("isAutoInitEnabled", null)[1]);
        // Without an enable field, auto-init goes back to true.
        call("setAutoInitEnabled", "{}");
        assertEquals("true", call("isAutoInitEnabled", null)[1]);

        call("setDeliveryMetricsExportToBigQuery", "{\"enable\":true}");
        assertEquals("true", call("deliveryMetricsExportToBigQueryEnabled", null)[1]);
        call("setDeliveryMetricsExportToBigQuery", "{\"enable\":false}");
        assertEquals("false", call("deliveryMetricsExportToBigQueryEnabled", null)[1]);
    }

    @Test
    public void badArgumentsAnswerError1AndAFailedTopicError1001() throws Exception {
        // Missing or wrongly typed arguments answer code 1 with a null message.
        assertEquals("1, null", call("subscribeToTopic", "{}")[1]);
        assertEquals("1, null", call("unsubscribeFromTopic", "{\"topic\":5}")[1]);
        assertEquals("1, null", call("setAutoInitEnabled", "{\"enable\":\"no\"}")[1]);
        assertEquals("1, null", call("deleteMessage", "{}")[1]);
        // A topic name with spaces passes the argument check but fails in the messaging client,
        // which answers through "reject" with code 1001 and a message.
        String[] failed = call("subscribeToTopic", "{\"topic\":\"not a topic\"}");
        assertEquals("reject", failed[0]);
        assertTrue(failed[1], failed[1].startsWith("1001, "));
    }

    @Test
    public void pushedMessageIsStoredListedAndDeleted() throws Exception {
        assertEquals("[]", call("getMessages", null)[1]);

        // The push service's part: it starts the app's messaging service with the message.
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "sender").putExtra("google.message_id", "m1").putExtra("greeting", "hello");
        // Targets the app's own service registered for the MESSAGING_EVENT action in its package.
        push.setComponent(app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).getComponentInfo().getComponentName());
        deliver(push);

        String[] event = event();
        assertEquals("firebase_messaging_message_received", event[0]);
        JSONObject received = new JSONObject(event[1]);
        JSONObject message = received.getJSONObject("remoteMessage");
        assertEquals("m1", message.getString("messageId"));
        assertEquals("sender", message.getString("from"));
        assertEquals("hello", message.getJSONObject("data").getString("greeting"));

        JSONArray listed = new JSONArray(call("getMessages", null)[1]);
        assertEquals(1, listed.length());
        // The listed message carries the uuid the received event gave it.
        assertEquals(received.getString("uuid"), listed.getJSONObject(0).getString("uuid"));
        assertEquals("m1", listed.getJSONObject(0).getJSONObject("remoteMessage").getString("messageId"));

        assertEquals("event", call("deleteMessage", "{\"uuid\":\"" + received.getString("uuid") + "\"}")[0]);
        // Deleting by that uuid leaves the list empty.
        assertEquals("[]", call("getMessages", null)[1]);
    }
}
