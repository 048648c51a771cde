/*
 * Used where a script's return value is not wanted. Whatever the parsed result is, the Void check
 * means nothing is stored and no state changes.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

// Void結果コールバック：受け取った結果を解析して破棄する
public final class VoidResultCallback implements ValueCallback<String> {
    @Override
    public final void onReceiveValue(String value) {
        Object result = JSONUtilities.parseValue(value);
        Class type = Void.class;
        if (result != null && type.isAssignableFrom(result.getClass())) {
            Void v = (Void) type.cast(result);
        }
    }
}
