package app.startup;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;
import androidx.tracing.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Creates each discovered Initializer at most once per instance. Dependencies are created before
 * the component that lists them.
 */
public final class AppInitializer {
    public static volatile AppInitializer instance;
    public static final Object LOCK = new Object();
    public final Context context;
    public final HashSet discovered;
    public final HashMap initialized;

    public AppInitializer(Context context) {
        this.context = context.getApplicationContext();
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    /**
     * Double-checked locking on a volatile field. Only the first caller's context is used;
     * contexts passed on later calls are ignored.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Collects metadata keys whose value equals the resource string and whose class implements
     * Initializer. Classes found by earlier calls stay in discovered and are walked again. A
     * missing class aborts the whole pass as StartupException.
     */
    public final void discoverAndInitialize(Bundle metadata) {
        String resourceValueName = this.context.getString(2131623963);
        if (metadata != null) {
            try {
                HashSet initializing = new HashSet();
                Iterator it = metadata.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (resourceValueName.equals(metadata.getString(key, null))) {
                        Class clazz = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            discovered.add(clazz);
                        }
                    }
                }
                Iterator it2 = this.discovered.iterator();
                while (it2.hasNext()) {
                    doInitialize((Class) it2.next(), initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    /**
     * initializing holds the classes currently being built on this call path. Meeting one again means a
     * cycle, e.g. A needs B and B needs A. A cycle found while building a dependency reaches the
     * caller wrapped in StartupException.
     */
    public final Object doInitialize(Class clazz, HashSet initializing) {
        // One lock serves every thread, so a component is built once and the maps stay whole.
        synchronized (LOCK) {
            boolean tracing = Trace.isEnabled();
            Object result;
            try {
                if (tracing) {
                    Trace.beginSection(clazz.getSimpleName());
                }
                if (initializing.contains(clazz)) {
                    throw new IllegalStateException("Cannot initialize " + clazz.getName() + ". Cycle detected.");
                }
                if (!initialized.containsKey(clazz)) {
                    initializing.add(clazz);
                    try {
                        Initializer component = (Initializer) clazz.getDeclaredConstructor(null).newInstance(null);
                        List dependencies = component.dependencies();
                        if (!dependencies.isEmpty()) {
                            Iterator it = dependencies.iterator();
                            while (it.hasNext()) {
                                Class dependency = (Class) it.next();
                                if (!initialized.containsKey(dependency)) {
                                    doInitialize(dependency, initializing);
                                }
                            }
                        }
                        result = component.create(this.context);
                        // The class leaves the in-progress set and enters the cache only after create
                        // succeeds. A failure leaves it in initializing.
                        initializing.remove(clazz);
                        initialized.put(clazz, result);
                    } catch (Throwable th) {
                        throw new StartupException(th);
                    }
                } else {
                    result = initialized.get(clazz);
                }
            } finally {
                Trace.endSection();
            }
            return result;
        }
    }
}
