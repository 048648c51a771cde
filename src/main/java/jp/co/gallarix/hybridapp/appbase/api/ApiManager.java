/*
 * A process-wide registry of API executors, keyed first by bridge id and then by API instance id.
 * A bridge must be registered before its executors are kept. getOrCreateExecutor builds an
 * executor from the named spec, or a disabled one for an unknown name, and stores it only when the
 * bridge's map exists. removeBridge destroys and shuts down each executor of a bridge and then
 * forgets the bridge. The other methods look up or visit executors while holding the map's lock.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import androidx.core.util.Consumer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ApiManager {
    /**
     * The map is also locked explicitly, because iterating and check-then-act steps need the lock
     * held across several calls.
     */
    public final Map<String, Map<String, ApiExecutor>> executorsByBridge = Collections.synchronizedMap(new HashMap<>());
    public WeakReference bridgeRef;
    /**
     * Specs keyed by API name, read without locking.
     */
    public static final HashMap<String, ApiClassSpec> specs = new HashMap<>();

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first call to getInstance.
     */
    public static final class InstanceHolder {
        public static final ApiManager INSTANCE = new ApiManager();
    }


    public static ApiManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public final ApiExecutor getOrCreateExecutor(Context context, ApiBridge bridge, String bridgeId, String apiName, String apiId, JSONArray args) {
        synchronized (this.executorsByBridge) {
            Map<String, ApiExecutor> map = this.executorsByBridge.get(bridgeId);
            if (map != null && map.containsKey(apiId))
                return map.get(apiId);
        }
        ApiClassSpec spec = specs.get(apiName);
        if (spec == null)
            spec = new ApiClassSpec.Builder(DisabledApi.class, apiName).build();
        ApiCreator creator = new ApiCreator(context, bridge, bridgeId, apiId, args, spec);
        creator.create();
        ApiExecutor executor = creator.executor;
        if (executor != null) {
            synchronized (this.executorsByBridge) {
                Map<String, ApiExecutor> map = this.executorsByBridge.get(bridgeId);
                // For an unregistered bridge, the new executor is returned but not stored, so the
                // next request creates another one.
                if (map != null)
                    map.put(apiId, executor);
            }
        }
        return executor;
    }

    public final void removeBridge(String bridgeId) {
        synchronized (executorsByBridge) {
            Map<String, ApiExecutor> executors = executorsByBridge.get(bridgeId);
            if (executors != null) {
                for (ApiExecutor executor : executors.values()) {
                    // Each executor gets onDestroy first, and its thread pool is shut down
                    // afterwards.
                    executor.onDestroy();
                    executor.shutdown();
                }
                // After removal, lookups return null and new executors are not stored until the
                // bridge is registered again.
                executorsByBridge.remove(bridgeId);
            }
        }
    }

    public final void forEachExecutor(String bridgeId, Consumer<ApiExecutor> action) {
        synchronized (executorsByBridge) {
            // Walks every executor registered for the bridge.
            Map<String, ApiExecutor> executors = executorsByBridge.get(bridgeId);
            if (executors != null) {
                for (ApiExecutor executor : executors.values()) {
                    // The action runs while the lock is held, so it must not wait on another
                    // thread that needs this registry.
                    action.accept(executor);
                }
            }
        }
    }

    public final ApiExecutor findExecutor(String bridgeId, String apiId) {
        synchronized (executorsByBridge) {
            Map<String, ApiExecutor> map = executorsByBridge.get(bridgeId);

            if (map != null) {
                return map.get(apiId);
            }
            return null;
        }
    }


    public final void registerBridge(String bridgeId) {
        synchronized (executorsByBridge) {
            // Registering again keeps the existing executors instead of replacing the map.
            if (!executorsByBridge.containsKey(bridgeId)) {
                executorsByBridge.put(bridgeId, new HashMap<>());
            }
        }
    }
}
