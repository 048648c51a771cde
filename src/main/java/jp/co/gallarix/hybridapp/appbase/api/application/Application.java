/*
 * Exposes terminate and openApplicationSettings as no-argument API methods, each bound to an
 * ApplicationMethod that is distinguished by the index passed with it.
 */
package jp.co.gallarix.hybridapp.appbase.api.application;

import actions.ApplicationMethod;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Application extends ApiExecutor {

    public Application(Context context) {
        super(context);
        registerNoArg("terminate", new ApplicationMethod(this, 0));
        registerNoArg("openApplicationSettings", new ApplicationMethod(this, 1));
    }
}
