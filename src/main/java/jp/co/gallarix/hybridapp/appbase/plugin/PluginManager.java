package jp.co.gallarix.hybridapp.appbase.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of plugins: the specs the application knows, and the plugins that the
 * contents config has made.
 */
public class PluginManager {
    /**
     * Specs by plugin name; a plain map, so register them before the contents config is read.
     */
    public static final Map<String, PluginClassSpec> pluginSpecs = new HashMap<>();
    /**
     * The plugins made, by name; also the lock for making them.
     */
    public final Map<String, IPluginBase> pluginInstances = new HashMap<>();

    /**
     * Created on first access through class loading, without locking.
     */
    public static final class InstanceHolder {
        public static final PluginManager INSTANCE = new PluginManager();
    }

    public static PluginManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the plugin made under this name, or null when the contents use none.
     */
    public final IPluginBase getPlugin(String name) {
        // Locked on the map itself, the same lock used to make plugins, so a plugin being made is
        // not read half-registered.
        synchronized (this.pluginInstances) {
            // Null for a name never made; a null name also gives null unless a null key was
            // stored.
            return this.pluginInstances.get(name);
        }
    }
}
