/*
 * Covers the plugin layer: vibration through the device API, PluginManager building plugins from a
 * ContentsConfig, and BaseNotification building channels and a group from the config's
 * notification section. Constructing a ContentsConfig is what creates the plugins, so the second
 * test clears the manager's shared instance map first and reads it after each config. The last
 * test sets the shared ContentsManager config and resets it to null in finally.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import java.util.Collections;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.api.PageBridge;
import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.INotificationPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    @Test
    public void vibrateThroughTheBridgeReachesTheSystemVibrator() throws Exception {
        PageBridge page = new PageBridge();
        Vibrator vibrator = (Vibrator) page.activity.getSystemService(Context.VIBRATOR_SERVICE);

        // A single duration vibrates for that many milliseconds and is answered with no value.
        assertEquals("window['event'] && window['event']('key', 'device', 'r1');", page.call("device", "vibrate", "{\"milliseconds\":300}"));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // An array becomes a pattern with a leading delay of 0, so [100,200,300] gives
        // {0,100,200,300}.
        page.call("device", "vibrate", "{\"milliseconds\":[100,200,300]}");
        assertArrayEquals(new long[]{0, 100, 200, 300}, shadowOf(vibrator).getPattern());

        // A value that is neither a number nor an array is rejected with error 1.
        assertTrue(page.call("device", "vibrate", "{\"milliseconds\":\"long\"}").contains("'r3', 1,"));
    }

    @Test
    public void theConfigMakesExactlyThePluginsItNamesOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PluginManager manager = PluginManager.getInstance();
        // The map lives in a singleton, so entries left by other tests are cleared to keep the key
        // set exact.
        manager.pluginInstances.clear();

        // The unknown plugin name is skipped, leaving notification as the one created plugin.
        new ContentsConfig(context, new JSONObject("{\"plugin\":{\"notification\":{},\"unknown\":{}}}"));
        assertEquals(Collections.singleton("notification"), manager.pluginInstances.keySet());
        IPluginBase plugin = manager.getPlugin("notification");
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, ((INotificationPlugin) plugin).getPermissions());

        new ContentsConfig(context, new JSONObject("{\"plugin\":{\"notification\":{},\"vibrator\":{}}}"));
        // A second config that names notification again reuses the same instance and adds
        // vibrator.
        assertSame(plugin, manager.getPlugin("notification"));
        assertTrue(manager.getPlugin("vibrator") instanceof jp.co.gallarix.hybridapp.appbase.plugin.vibrator.IVibratorPlugin);
    }

    @Test
    public void baseNotificationCreatesTheConfiguredChannelAndGroup() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A single "channel" object beside a "group": both are read.
        ContentsManager.getInstance().currentConfig = new ContentsConfig(context, new JSONObject("{\"notification\":{"
                + "\"channel\":{\"id\":\"news\",\"name\":\"News\"},"
                + "\"group\":{\"id\":\"g\",\"name\":{\"en\":\"Group\"},\"channel\":[{\"id\":\"alerts\",\"name\":\"Alerts\",\"importance\":\"high\"}]}}}"));
        try {
            BaseNotification notification = BaseNotification.getInstance();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The alerts channel, declared inside the group, gets high importance and group g,
            // whose name is read from its en entry.
            assertEquals("alerts", notification.createNotification(context, "alerts").build().getChannelId());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("alerts").getImportance());
            assertEquals("g", manager.getNotificationChannel("alerts").getGroup());
            assertEquals("Group", manager.getNotificationChannelGroup("g").getName());

            assertEquals("news", notification.createNotification(context, "news").build().getChannelId());
            // The news channel gives no importance, so it gets the default.
            assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("news").getImportance());

            // A channel id that is not in the config gives null instead of a builder.
            assertNull(notification.createNotification(context, "other"));
        } finally {
            ContentsManager.getInstance().currentConfig = null;
        }
    }
}
