/*
 * Binds getValue and setValue, both taking a JSON object, to PreferencesMethod with modes 0 and 1.
 */
package jp.co.gallarix.hybridapp.appbase.api.preferences;

import preferences.PreferencesMethod;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Preferences extends ApiExecutor {

    public Preferences(final Context context) {
        super(context);

        this.registerObjectArgs("getValue", new PreferencesMethod(this, 0));
        this.registerObjectArgs("setValue", new PreferencesMethod(this, 1));
    }
}
