/*
 * Each test uses a fresh PageBridge, whose call sends one API method with its JSON params and
 * returns the script the page is answered with. Request ids count up from r1 within each
 * PageBridge, so an expected id follows the order of the calls in the test, including calls whose
 * answer goes unchecked. event and error build the exact resolve and reject scripts that those
 * answers are compared with.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.LocaleList;
import android.provider.Settings;

import java.util.Locale;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The application, device, preferences, localstorage and globalization APIs, called through the
 * bridge as a page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class ApisTest {
    static String event(String api, int request, String value) {
        // The value is appended after the request id only when given. For example, event("device",
        // 1, "50") gives "window['event'] && window['event']('key', 'device', 'r1', 50);", and a
        // null value ends at "'r1');".
        return "window['event'] && window['event']('key', '" + api + "', 'r" + request + "'" + (null != value ? ", " + value : "") + ");";
    }

    static String error(String api, int request, int code) {
        // The trailing null stands where a reject would carry more detail; these calls never get
        // any.
        return "window['reject'] && window['reject']('key', '" + api + "', 'r" + request + "', " + code + ", null);";
    }

    @Test
    public void applicationOpensItsSettingsAndTerminates() throws Exception {
        PageBridge page = new PageBridge();
        assertEquals(event("application", 1, null), page.call("application", "openApplicationSettings", null));
        android.content.Intent intent = shadowOf(page.activity).getNextStartedActivity();
        // The settings screen opened is the app's own details page, addressed by a "package:" URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:" + page.activity.getPackageName()), intent.getData());

        assertEquals(event("application", 2, null), page.call("application", "terminate", null));
        // The answer goes out before the call's thread finishes the activity.
        for (int i = 0; i < 200 && !page.activity.isFinishing(); i++) {
            Thread.sleep(10);
        }
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void deviceSetsReadsAndResetsTheBrightnessAndTheOrientation() throws Exception {
        PageBridge page = new PageBridge();
        assertEquals(event("device", 1, "50"), page.call("device", "setScreenBrightnessLevel", "{\"level\":50}"));
        assertEquals(event("device", 2, "50"), page.call("device", "getScreenBrightnessLevel", null));
        assertEquals(event("device", 3, null), page.call("device", "resetScreenBrightnessLevel", null));
        // After the reset, the same getter that answered 50 before is now rejected with code 3, as
        // request 4.
        assertEquals(error("device", 4, 3), page.call("device", "getScreenBrightnessLevel", null));

        assertEquals(event("device", 5, "\"landscape\""), page.call("device", "setScreenOrientation", "{\"orientation\":\"landscape\"}"));
        assertEquals(6, page.activity.getRequestedOrientation());
        // An orientation name the API does not know is rejected with code 1 and leaves request 6
        // unanswered by an event.
        assertEquals(error("device", 6, 1), page.call("device", "setScreenOrientation", "{\"orientation\":\"upside\"}"));

        // Keeps only the JSON after "'r7', " and before the closing ");", which is the value of
        // the seventh answer.
        JSONObject display = new JSONObject(page.call("device", "getDisplayInfo", null).replaceAll("^.*'r7', (.*)\\);$", "$1"));
        // The display itself stays as it was; the requested orientation doesn't turn it here.
        assertTrue(display.getString("orientation").matches("portrait|landscape"));
        assertTrue(display.getInt("width") > 0 && display.getInt("height") > 0);
    }

    @Test
    public void preferencesKeepTypedValues() throws Exception {
        PageBridge page = new PageBridge();
        assertEquals(event("preferences", 1, null), page.call("preferences", "setValue", "{\"key\":\"name\",\"value\":\"Ann\"}"));
        // This call is r2 and goes unchecked; it is there so that a number value can be read back
        // below.
        page.call("preferences", "setValue", "{\"key\":\"count\",\"value\":3}");
        assertEquals(event("preferences", 3, "\"Ann\""), page.call("preferences", "getValue", "{\"key\":\"name\"}"));
        // Values keep their JSON type: the string comes back quoted, the number 3 bare, and a
        // missing key as null.
        assertEquals(event("preferences", 4, "3"), page.call("preferences", "getValue", "{\"key\":\"count\"}"));
        assertEquals(event("preferences", 5, "null"), page.call("preferences", "getValue", "{\"key\":\"none\"}"));
        // An array value is not stored and is rejected with code 1.
        assertEquals(error("preferences", 6, 1), page.call("preferences", "setValue", "{\"key\":\"list\",\"value\":[1]}"));
    }

    @Test
    public void localStorageStoresItemsInTheNativeStore() throws Exception {
        PageBridge page = new PageBridge();
        page.call("localstorage", "setItem", "{\"key\":\"a\",\"value\":\"1\"}");
        page.call("localstorage", "setItem", "{\"key\":\"b\",\"value\":\"2\"}");
        // The two setItem calls took r1 and r2, so this call is r3.
        assertEquals(event("localstorage", 3, "2"), page.call("localstorage", "getLength", null));
        assertEquals(event("localstorage", 4, "\"b\""), page.call("localstorage", "getKey", "{\"index\":1}"));
        // Index 1 answers "b"; index 2 is past the two items and answers null rather than an
        // error.
        assertEquals(event("localstorage", 5, "null"), page.call("localstorage", "getKey", "{\"index\":2}"));
        page.call("localstorage", "removeItem", "{\"key\":\"a\"}");
        assertEquals(event("localstorage", 7, "null"), page.call("localstorage", "getItem", "{\"key\":\"a\"}"));
        assertEquals(event("localstorage", 8, "\"2\""), page.call("localstorage", "getItem", "{\"key\":\"b\"}"));
        page.call("localstorage", "clear", null);
        assertEquals(event("localstorage", 10, "0"), page.call("localstorage", "getLength", null));
        // setItem without a value is rejected with code 1.
        assertEquals(error("localstorage", 11, 1), page.call("localstorage", "setItem", "{\"key\":\"c\"}"));
    }

    @Test
    public void globalizationListsThePreferredLocales() throws Exception {
        PageBridge page = new PageBridge();
        // LocaleList's default is process-wide, so the previous list is saved here and put back in
        // finally, even if an assertion fails.
        LocaleList previous = LocaleList.getDefault();
        LocaleList.setDefault(new LocaleList(Locale.JAPAN, Locale.US));
        try {
            // The locale name uses an underscore, e.g. "ja_JP" for Locale.JAPAN.
            assertEquals(event("globalization", 1, "\"ja_JP\""), page.call("globalization", "getLocaleName", null));
            String answer = page.call("globalization", "getPreferredLanguages", null);
            // The regex checks that the answer holds an array whose first object has languageCode
            // "ja" and whose second has "en", in that order.
            assertTrue(answer, answer.matches(".*\\[\\{[^\\]]*\"languageCode\":\"ja\"[^\\]]*\\},\\{[^\\]]*\"languageCode\":\"en\"[^\\]]*\\}\\].*"));
        } finally {
            LocaleList.setDefault(previous);
        }
    }
}
