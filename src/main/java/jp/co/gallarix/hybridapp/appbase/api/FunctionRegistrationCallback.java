package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Map;

// 関数登録結果の受信：名前登録→bridge登録→保留中の呼出を処理→同じbridgeの旧登録を解除
public final class FunctionRegistrationCallback implements ValueCallback<String> {
    /**
     * Set only by the constructor and read once when the registration result arrives.
     */
    public final ApiBridge bridge;
    public final String resolveName;
    public final String rejectName;
    public final String eventName;
    public final String currentName;
    public final String functionName;

    public FunctionRegistrationCallback(ApiBridge apiBridge, String name, String resolveName, String rejectName, String eventName, String currentName, String functionName, String extra, int flags) {
        this.bridge = apiBridge;
        this.resolveName = resolveName;
        this.rejectName = rejectName;
        this.eventName = eventName;
        this.currentName = currentName;
        this.functionName = functionName;
    }

    @Override
    public final void onReceiveValue(String value) {
        ApiBridge bridge = this.bridge;
        String resolveName = this.resolveName;
        String rejectName = this.rejectName;
        String eventName = this.eventName;
        String currentName = this.currentName;
        String functionName = this.functionName;
        // Anything other than a case-insensitive "true" leaves the bridge unregistered and every
        // map untouched.
        if (Boolean.parseBoolean(value)) {
            ApiBridge.FunctionNames functionNames = new ApiBridge.FunctionNames(resolveName, rejectName, eventName, currentName);
            // The name map is shared, so the write runs under its own lock.
            synchronized (bridge.functionNames) {
                bridge.functionNames.put(functionName, functionNames);
            }
            bridge.bridgeKey = functionName;
            ApiManager.InstanceHolder.INSTANCE.registerBridge(functionName);
            // The bridge is marked registered before the pending call is dispatched, so that call
            // runs against a registered bridge.
            bridge.setRegistered(true);
            // Only one call is held while waiting; it is cleared after dispatch so it never runs
            // twice.
            if (bridge.hasPendingCall) {
                bridge.dispatchCall(bridge.pendingCall);
                bridge.hasPendingCall = false;
                bridge.pendingCall = null;
            }
            // Earlier names held by this owner, other than the one just registered, are removed, so
            // each owner keeps exactly one registered name.
            synchronized (bridge.functionOwners) {
                ArrayList arrayList = new ArrayList();
                for (Map.Entry entry : bridge.functionOwners.entrySet()) {
                    if (bridge.ownerId.equals(entry.getValue()) && !functionName.equals(entry.getKey())) {
                        arrayList.add((String) entry.getKey());
                    }
                }
                for (int i = 0; i < arrayList.size(); i++) {
                    String name = (String) arrayList.get(i);
                    ApiManager.InstanceHolder.INSTANCE.removeBridge(name);
                    bridge.functionOwners.remove(name);
                }
                bridge.functionOwners.put(functionName, bridge.ownerId);
            }
        }
    }
}
