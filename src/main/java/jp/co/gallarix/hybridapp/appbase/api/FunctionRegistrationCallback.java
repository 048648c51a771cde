/*
 * Handles the WebView's answer to a function-registration script, and only a value that parses as
 * true commits anything. On success it records the four function names under the bridge key and
 * registers that key with the shared ApiManager. It then marks the bridge registered, replays a
 * call that was queued before registration finished, and updates the static owner map for this
 * bridge's owner.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Map;

// 関数登録結果の受信：名前登録→bridge登録→保留中の呼出を処理→同じbridgeの旧登録を解除
public final class FunctionRegistrationCallback implements ValueCallback<String> {
    public final ApiBridge bridge;
    public final String resolveName;
    public final String rejectName;
    public final String eventName;
    public final String callbackName;
    public final String bridgeKey;

    public FunctionRegistrationCallback(ApiBridge apiBridge, String name, String resolveName, String rejectName, String eventName, String callbackName, String bridgeKey, String extra, int flags) {
        this.bridge = apiBridge;
        this.resolveName = resolveName;
        this.rejectName = rejectName;
        this.eventName = eventName;
        this.callbackName = callbackName;
        this.bridgeKey = bridgeKey;
    }

    @Override
    public final void onReceiveValue(String value) {
        // Boolean.parseBoolean returns false for anything but a case-insensitive "true", including
        // null, so a failed or empty answer leaves all state untouched.
        if (Boolean.parseBoolean(value)) {
            ApiBridge.FunctionNames functionNames = new ApiBridge.FunctionNames(resolveName, rejectName, eventName, callbackName);
            // Putting under an existing key replaces the names stored earlier for that key.
            synchronized (bridge.functionNames) {
                bridge.functionNames.put(bridgeKey, functionNames);
            }
            bridge.bridgeKey = bridgeKey;
            ApiManager.InstanceHolder.INSTANCE.registerBridge(bridgeKey);
            bridge.setRegistered(true);
            // The queued call is dispatched only after setRegistered(true), so it runs against a
            // registered bridge; the flag and the call are cleared once it has been dispatched.
            if (bridge.hasPendingCall) {
                bridge.dispatchCall(bridge.pendingCall);
                bridge.hasPendingCall = false;
                bridge.pendingCall = null;
            }
            // Earlier names held by this owner, other than the one just registered, are removed, so
            // each owner keeps exactly one registered name.
            synchronized (ApiBridge.functionOwners) {
                // Stale keys are collected first and removed in a second loop, because removing
                // entries while iterating the entry set could throw
                // ConcurrentModificationException.
                ArrayList staleKeys = new ArrayList();
                for (Map.Entry entry : ApiBridge.functionOwners.entrySet()) {
                    if (bridge.ownerId.equals(entry.getValue()) && !bridgeKey.equals(entry.getKey())) {
                        staleKeys.add((String) entry.getKey());
                    }
                }
                for (int i = 0; i < staleKeys.size(); i++) {
                    String name = (String) staleKeys.get(i);
                    ApiManager.InstanceHolder.INSTANCE.removeBridge(name);
                    ApiBridge.functionOwners.remove(name);
                }
                // Adds the new key for this owner, or refreshes it if the key was already present.
                ApiBridge.functionOwners.put(bridgeKey, bridge.ownerId);
            }
        }
    }
}
