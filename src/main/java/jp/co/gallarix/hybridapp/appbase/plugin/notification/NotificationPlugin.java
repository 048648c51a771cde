package jp.co.gallarix.hybridapp.appbase.plugin.notification;

import android.Manifest;
import android.content.Context;
import android.os.Build;

/**
 * The plugin "notification": names the runtime permission that posting notifications needs.
 */
public final class NotificationPlugin implements INotificationPlugin {

    public NotificationPlugin(Context context) {
    }

    /**
     * POST_NOTIFICATIONS from API 33; earlier releases need none.
     */
    @Override
    public final String[] getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.POST_NOTIFICATIONS};
        }
        // An empty array, not null: for example, ApiBridge.arePermissionsGranted answers true on
        // it.
        return new String[0];
    }
}
