package jp.co.gallarix.hybridapp.appbase.plugin;

/**
 * Describes a plugin: its name and the class made for it.
 */
public final class PluginClassSpec {
    public final String name;
    /**
     * Raw Class: nothing here checks that it implements IPluginBase.
     */
    public final Class pluginClass;

    public PluginClassSpec(String name, Class pluginClass) {
        this.name = name;
        this.pluginClass = pluginClass;
    }
}
