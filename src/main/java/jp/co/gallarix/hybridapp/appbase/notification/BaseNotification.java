package jp.co.gallarix.hybridapp.appbase.notification;

import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationChannelGroupCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

/**
 * Builds notifications on the channels that the contents config's "notification" rules describe.
 */
public class BaseNotification {

    /**
     * Created on first access through class loading, without locking.
     */
    public static final class InstanceHolder {
        public static final BaseNotification INSTANCE = new BaseNotification();
    }

    public static BaseNotification getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Creates or updates the channel and its group, in the device's language, and returns a
     * builder on that channel with the app icon as its small icon. A channel that the config does
     * not name gives null.
     */
    public NotificationCompat.Builder createNotification(Context context, String channelId) {
        ContentsConfig config = ContentsManager.getInstance().getConfig(context);
        // A null config, a null id or an id missing from the rules gives null before any channel
        // or group is made.
        if (config == null || channelId == null || !config.notificationChannelRules.containsKey(channelId)) {
            return null;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // A null group id means the channel gets no group and no group is created.
        String groupId = config.getNotificationChannelGroupId(channelId);
        // A name with no text in the device's language falls back to the id, as a channel or
        // group needs one.
        if (groupId != null) {
            String groupName = config.getNotificationChannelGroupName(groupId);
            // Called on every notification; re-creating an existing group only updates its name
            // and description.
            manager.createNotificationChannelGroup(new NotificationChannelGroupCompat.Builder(groupId)
                .setName(groupName != null ? groupName : groupId)
                .setDescription(config.getNotificationChannelGroupDescription(groupId))
                .build());
        }
        int importance;
        // A channel can't be made with an unspecified importance, so that takes the default.
        switch (config.getNotificationChannelImportance(channelId)) {
            case NONE: importance = NotificationManagerCompat.IMPORTANCE_NONE; break;
            case MIN: importance = NotificationManagerCompat.IMPORTANCE_MIN; break;
            case LOW: importance = NotificationManagerCompat.IMPORTANCE_LOW; break;
            case HIGH: importance = NotificationManagerCompat.IMPORTANCE_HIGH; break;
            case MAX: importance = NotificationManagerCompat.IMPORTANCE_MAX; break;
            default: importance = NotificationManagerCompat.IMPORTANCE_DEFAULT; break;
        }
        String name = config.getNotificationChannelName(channelId);
        // Re-creating an existing channel keeps the settings the user has changed. On releases
        // without channels this call does nothing.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(channelId, importance)
            .setName(name != null ? name : channelId)
            .setDescription(config.getNotificationChannelDescription(channelId))
            .setGroup(groupId)
            .build());
        // A small icon is required to post a notification, so the builder always has one. Releases
        // without channels ignore the channel id.
        return new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.getApplicationInfo().icon);
    }
}
