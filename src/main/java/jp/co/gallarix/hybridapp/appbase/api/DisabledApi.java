/*
 * A fallback executor with no registered methods, so each execute answers error code 4.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

class DisabledApi extends ApiExecutor {
    public DisabledApi(final Context context) {
        super(context);
    }

}
