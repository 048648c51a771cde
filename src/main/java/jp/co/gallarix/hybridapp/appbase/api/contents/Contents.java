package jp.co.gallarix.hybridapp.appbase.api.contents;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Contents API; "load" installs a newer contents archive and reloads the page.
 */
public final class Contents extends ApiExecutor {
    public Contents(Context context) {
        super(context);
        // "load" takes an argument object, handled by ContentsLoadMethod.
        registerObjectArgs("load", new ContentsLoadMethod(this));
    }
}
