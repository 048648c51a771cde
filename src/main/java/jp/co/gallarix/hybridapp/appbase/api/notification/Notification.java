/*
 * Looks up the plugin registered as "notification" in the PluginManager singleton and keeps it
 * only if it implements INotificationPlugin. It then binds three notification-settings API names
 * to NotificationSettingsMethod with modes 0 to 2.
 */
package jp.co.gallarix.hybridapp.appbase.api.notification;

import app.notification.NotificationSettingsMethod;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.INotificationPlugin;

public final class Notification extends ApiExecutor {

    public INotificationPlugin plugin;

    public Notification(final Context context) {
        super(context);

        final PluginManager pluginManager = PluginManager.getInstance();
        final IPluginBase plugin = pluginManager.getPlugin("notification");
        // When no plugin is registered or it has another type, the field stays null.
        if(plugin instanceof INotificationPlugin) {
            this.plugin = (INotificationPlugin) plugin;
        }

        this.registerNoArg("showNotificationSettings", new NotificationSettingsMethod(this, 0));
        this.registerObjectArgs("requestAuthorization", new NotificationSettingsMethod(this, 1));
        this.registerNoArg("getNotificationStatus", new NotificationSettingsMethod(this, 2));
    }
}
