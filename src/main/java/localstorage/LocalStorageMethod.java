/*
 * Serves the page's Web Storage calls against the process-wide LevelDB in LocalStorage.database.
 * One instance is registered per mode. The no-argument invoke handles length, clear and the
 * bundled-item migration. The object invoke reads "index", "key" and "value" from params and
 * handles key, getItem, setItem and removeItem. Each path answers through dispatchEvent, or
 * through sendError(1) when a parameter is missing or malformed.
 */
package localstorage;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.BundledProperties;
import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Web Storage calls on LocalStorage.database, chosen by mode: 0 getLength, 1 getKey, 2 getItem,
 * 3 setItem, 4 removeItem, 5 clear, 6 migrate. Keys and values are strings.
 */
public final class LocalStorageMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final int mode;
    public final LocalStorage localStorage;

    public LocalStorageMethod(LocalStorage localStorage, int mode) {
        this.mode = mode;
        this.localStorage = localStorage;
    }

    @Override
    public final void invoke(String callbackId) {
        // The database is a static field, so every instance and mode works on the same store.
        LevelDB database = LocalStorage.database;
        switch (this.mode) {
            case 0:
                // The length is the number of keys, for example 2 for a store holding "a" and "c".
                localStorage.dispatchEvent(callbackId, database.keyStrings().size());
                return;
            case 5:
                // Clear deletes keys one at a time from the list read beforehand, then answers
                // with no value.
                for (Object key : database.keyStrings()) {
                    database.delete((String) key);
                }
                localStorage.dispatchEvent(callbackId);
                return;
            // Every no-argument mode other than 0 and 5 lands here, which in practice is mode 6.
            default:
                // Copies the items bundled with the app into the store.
                for (BundledProperties.LocalStorageInitialItem item : BundledProperties.getInstance().getLocalStorageInitialItems()) {
                    database.put(item.key, item.value);
                }
                localStorage.dispatchEvent(callbackId);
                return;
        }
    }

    @Override
    public final void invoke(String callbackId, JSONObject params) {
        LevelDB database = LocalStorage.database;
        try {
            switch (this.mode) {
                case 1:
                    // An index outside the keys answers null, as Web Storage's key() does.
                    int index = (Integer) JSONUtilities.getIntOption("index", params).get();
                    ArrayList keys = database.keyStrings();
                    localStorage.dispatchEvent(callbackId, index >= 0 && index < keys.size() ? keys.get(index) : null);
                    return;
                case 2:
                    // A key with no stored item answers null.
                    localStorage.dispatchEvent(callbackId, database.get((String) JSONUtilities.getStringOption("key", params).get()));
                    return;
                case 3:
                    // Both "key" and "value" are read before put runs, so a missing value writes
                    // nothing and answers error 1.
                    String key = (String) JSONUtilities.getStringOption("key", params).get();
                    database.put(key, (String) JSONUtilities.getStringOption("value", params).get());
                    localStorage.dispatchEvent(callbackId);
                    return;
                // Mode 4, and any other object-argument mode, removes the key.
                default:
                    database.delete((String) JSONUtilities.getStringOption("key", params).get());
                    localStorage.dispatchEvent(callbackId);
                    return;
            }
        } catch (JSONException | NoSuchElementException e) {
            localStorage.sendError(1, callbackId);
        }
    }
}
