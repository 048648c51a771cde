/*
 * Passes the context to ApiExecutor and registers no methods of its own.
 */
package jp.co.gallarix.hybridapp.appbase.api.event;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Event  extends ApiExecutor {
    public Event(Context context) {
        super(context);
    }
}
