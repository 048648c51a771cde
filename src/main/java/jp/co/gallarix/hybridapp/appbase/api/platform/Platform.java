/*
 * An ApiExecutor for the platform API that registers no methods of its own.
 */
package jp.co.gallarix.hybridapp.appbase.api.platform;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Platform extends ApiExecutor {

    public Platform(final Context context) {
        super(context);
    }
}
