/*
 * Reads or writes one key in the app's default SharedPreferences file. Both modes first require a
 * string "key" in params. A read answers with the stored object of whatever type it holds. A write
 * picks the typed put from the runtime class of params' "value", and answers error 1 for any other
 * class.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mode 0 reads a value of the app's default SharedPreferences, any other mode writes one. Values
 * are strings, booleans, ints or longs; getValue answers null for a key that holds none.
 */
public final class PreferencesMethod implements ApiExecutor.ObjectArgsMethod {
    public final int mode;
    public final Preferences preferences;

    public PreferencesMethod(Preferences preferences, int mode) {
        this.mode = mode;
        this.preferences = preferences;
    }

    @Override
    public final void invoke(String callbackId, JSONObject params) {
        Context context = preferences.context;
        // The file named after the package plus "_preferences" is the one PreferenceManager uses
        // as the default, so the values are shared with it.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String key;
        try {
            // The key is checked before the mode is looked at, so a missing key answers error 1
            // for reads and writes alike.
            key = (String) JSONUtilities.getStringOption("key", params).get();
        } catch (JSONException | NoSuchElementException e) {
            preferences.sendError(1, callbackId);
            return;
        }
        switch (this.mode) {
            case 0:
                // getAll() returns the stored value as its own type, for example an Integer for a
                // putInt, and returns null for an absent key.
                preferences.dispatchEvent(callbackId, sharedPreferences.getAll().get(key));
                return;
            default:
                // opt() gives null for an absent "value", and null fails every instanceof test
                // below, so it answers error 1.
                Object value = params.opt("value");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else {
                    preferences.sendError(1, callbackId);
                    return;
                }
                // apply() updates the in-memory preferences at once and writes the file in the
                // background, so the answer sent next does not wait for the disk.
                editor.apply();
                preferences.dispatchEvent(callbackId);
                return;
        }
    }
}
