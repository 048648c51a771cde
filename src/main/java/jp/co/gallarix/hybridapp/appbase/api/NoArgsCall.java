package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

// 無引数呼出：NoArgMethod呼出→Boolean.TRUE返却
public final class NoArgsCall implements Callable<Object> {
    public final ApiExecutor.MethodSpec spec;
    public final String requestId;

    public NoArgsCall(ApiExecutor.MethodSpec methodSpec, String requestId) {
        this.spec = methodSpec;
        this.requestId = requestId;
    }

    @Override
    public final Object call() {
        // Exceptions from the method propagate to the caller of call().
        this.spec.noArgMethod.invoke(this.requestId);
        return Boolean.TRUE;
    }
}
