package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's own preferences.
 */
public class Preferences {
    /**
     * A random id made on first use and kept for this installation.
     */
    public static synchronized String getAppUuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("application", Context.MODE_PRIVATE);
        String uuid = preferences.getString("app_uuid", null);
        if (null == uuid) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("app_uuid", uuid).apply();
        }
        return uuid;
    }
}
