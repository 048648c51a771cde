/*
 * Lets an object-argument API method be submitted as a Callable, carrying the callback id and
 * arguments until call runs.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

import org.json.JSONObject;

// オブジェクト引数呼出：ObjectArgsMethod呼出→Boolean.TRUE返却
public final class ObjectArgsCall implements Callable<Object> {
    public final ApiExecutor.MethodSpec spec;
    public final String callbackId;
    public final Object args;

    public ObjectArgsCall(ApiExecutor.MethodSpec methodSpec, String callbackId, Object args) {
        this.spec = methodSpec;
        this.callbackId = callbackId;
        this.args = args;
    }

    @Override
    public final Object call() {
        // args is held as Object and cast only here, so a value that is not a JSONObject fails
        // with ClassCastException when the call executes.
        this.spec.objectArgsMethod.invoke(this.callbackId, (JSONObject) this.args);
        return Boolean.TRUE;
    }
}
