/*
 * Creates an API's executor by reflection, attaches it to the bridge under its key, and then calls
 * the executor's onCreate.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;

class ApiCreator implements Runnable {
    public final Context context;
    public ApiExecutor executor;
    public final String key;
    public final ApiClassSpec spec;
    public final ApiBridge bridge;

    public ApiCreator(final Context context, final ApiBridge apiBridge, final String bridgeId, final String key, final JSONArray args, final ApiClassSpec spec) {
        this.context = context;
        this.bridge = apiBridge;
        this.key = key;
        this.spec = spec;
    }

    public final void create() {
        final Class executorClass = this.spec.executorClass;
        // Reflection failures are swallowed. When construction fails, executor stays null, and
        // ApiManager then stores nothing.
        try {
            (this.executor = (ApiExecutor) executorClass.getConstructor(Context.class).newInstance(this.context)).attach(this.bridge, this.key);
            // An exception thrown here is not caught and leaves executor assigned.
            this.executor.onCreate();
        }
        catch (NoSuchMethodException | IllegalAccessException | InstantiationException ex) {}
        catch (InvocationTargetException ex2) {}
    }

    @Override
    public final void run() {
        create();
        throw null;
    }

}
