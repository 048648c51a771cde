/*
 * Registers the local storage API names on this executor. Each name is bound to a
 * LocalStorageMethod with its own mode from 0 to 6. getLength, clear and migrate take no
 * arguments, and the rest take a JSON object.
 */
package jp.co.gallarix.hybridapp.appbase.api.localstorage;

import localstorage.LocalStorageMethod;

import android.content.Context;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class LocalStorage extends ApiExecutor {

    /**
     * Static, so a single LevelDB reference is shared by every LocalStorage instance.
     */
    public static LevelDB database;

    public LocalStorage(final Context context) {
        super(context);

        this.registerNoArg("getLength", new LocalStorageMethod(this, 0));
        this.registerObjectArgs("getKey", new LocalStorageMethod(this, 1));
        this.registerObjectArgs("getItem", new LocalStorageMethod(this, 2));
        this.registerObjectArgs("setItem", new LocalStorageMethod(this, 3));
        this.registerObjectArgs("removeItem", new LocalStorageMethod(this, 4));
        this.registerNoArg("clear", new LocalStorageMethod(this, 5));
        this.registerNoArg("migrate", new LocalStorageMethod(this, 6));
    }
}
