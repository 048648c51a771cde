/*
 * Schedules, fires and cancels local notifications through a PageBridge, then checks the
 * AlarmManager shadow and the posted notifications. setUp allows exact alarms and replaces the
 * shared ContentsManager config with one that defines a single "news" channel. tearDown puts the
 * bundled config back, because the config is a field of a singleton and would otherwise carry into
 * other tests. Alarms are matched to alerts through the alert_id extra of their PendingIntent, and
 * notifications are looked up by the hashCode of the alert id.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.api.PageBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The localnotification API as a page script calls it through "Bridge". */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private PageBridge page;
    private ShadowAlarmManager alarms;
    private ContentsConfig bundled;

    @Before
    public void setUp() throws Exception {
        page = new PageBridge();
        // The tests assume the app may schedule exact alarms. This setting is static on the
        // shadow.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf((AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE));
        // Saved so that tearDown can restore it.
        bundled = ContentsManager.getInstance().currentConfig;
        ContentsManager.getInstance().currentConfig = new ContentsConfig(page.activity,
                new JSONObject("{\"notification\":{\"channel\":{\"id\":\"news\",\"name\":\"News\"}}}"));
    }

    @After
    public void tearDown() {
        ContentsManager.getInstance().currentConfig = bundled;
    }

    private static String answer(String function, int request, String values) {
        return "window['" + function + "'] && window['" + function + "']('key', 'localnotification', 'r" + request + "'" + values + ");";
    }

    /**
     * Sends a schedule call with the given id, the body "Body <id>", fireDate in epoch
     * milliseconds and channel news. more is inserted inside the JSON object, so it must be empty
     * or start with a comma.
     */
    private String schedule(String alertId, long fireDate, String more) throws Exception {
        return page.call("localnotification", "schedule", "{\"alertId\":\"" + alertId + "\",\"alertBody\":\"Body " + alertId
                + "\",\"fireDate\":" + fireDate + ",\"channelId\":\"news\"" + more + "}");
    }

    /**
     * Returns the scheduled alarm whose PendingIntent carries alert_id equal to alertId. It
     * returns null when there is none, which the tests use to show that an alarm is gone.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String alertId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alertId.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("alert_id"))) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void scheduledAlarmsFireTheNotificationOnItsChannelAndARepeatIsSetAgain() throws Exception {
        // One hour ahead, so nothing fires until the test fires it.
        long fireDate = System.currentTimeMillis() + 3600000;
        // schedule answers with the alert id as a JSON string.
        assertEquals(answer("event", 1, ", \"a\""), schedule("a", fireDate, ",\"alertTitle\":\"Title\""));
        assertEquals(answer("event", 2, ", \"b\""), schedule("b", fireDate, ",\"repeatInterval\":\"minute\""));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm("a").type);
        assertEquals(fireDate, alarm("b").triggerAtTime);

        // The shadow runs each alarm's intent; idling the main looper then lets the posted work
        // finish before the notifications are read.
        alarms.fireAlarm(alarm("a"));
        alarms.fireAlarm(alarm("b"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(2, notifications.getAllNotifications().size());
        // Notification ids are the hashCode of the alert id.
        Notification a = notifications.getNotification("a".hashCode());
        assertEquals("news", a.getChannelId());
        assertEquals("Title", a.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body a", a.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("news", notifications.getNotification("b".hashCode()).getChannelId());
        // The one-shot alert is done and gone; the repeating one waits for its next time.
        assertNull(alarm("a"));
        // The repeating alert still has an alarm at fireDate after it has fired.
        assertEquals(fireDate, alarm("b").triggerAtTime);
        // Cancelling the one-shot alert after it has fired is refused with error 1.
        assertEquals(answer("reject", 3, ", 1, null"), page.call("localnotification", "cancel", "{\"alertId\":\"a\"}"));

        assertEquals(answer("event", 4, ""), page.call("localnotification", "cancel", "{\"alertId\":\"b\"}"));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void cancelAllClearsEveryAlarmAndAScheduleWithoutBodyIsRefused() throws Exception {
        long fireDate = System.currentTimeMillis() + 3600000;
        schedule("c", fireDate, "");
        schedule("d", fireDate, ",\"repeatInterval\":\"day\"");
        assertEquals(2, alarms.getScheduledAlarms().size());
        // cancelAll answers with no value and leaves no alarm behind.
        assertEquals(answer("event", 3, ""), page.call("localnotification", "cancelAll", null));
        assertEquals(0, alarms.getScheduledAlarms().size());

        // A schedule that lacks the alertId and alertBody fields is refused with error 1 and sets
        // no alarm.
        assertEquals(answer("reject", 4, ", 1, null"),
                page.call("localnotification", "schedule", "{\"fireDate\":" + fireDate + ",\"channelId\":\"news\"}"));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
