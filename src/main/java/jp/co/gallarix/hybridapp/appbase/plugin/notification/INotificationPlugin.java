package jp.co.gallarix.hybridapp.appbase.plugin.notification;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * The plugin "notification".
 */
public interface INotificationPlugin extends IPluginBase {
    /**
     * The runtime permissions that showing notifications needs on this device.
     */
    String[] getPermissions();
}
