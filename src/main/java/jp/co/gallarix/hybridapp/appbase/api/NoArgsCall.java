/*
 * Lets a no-argument API method be submitted as a Callable. The TRUE result only means invoke
 * returned normally; an unchecked exception from invoke propagates instead.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

// 無引数呼出：NoArgMethod呼出→Boolean.TRUE返却
public final class NoArgsCall implements Callable<Object> {
    public final ApiExecutor.MethodSpec spec;
    public final String callbackId;

    public NoArgsCall(ApiExecutor.MethodSpec methodSpec, String callbackId) {
        this.spec = methodSpec;
        this.callbackId = callbackId;
    }

    @Override
    public final Object call() {
        this.spec.noArgMethod.invoke(this.callbackId);
        return Boolean.TRUE;
    }
}
