package jp.co.gallarix.hybridapp.appbase.plugin;

/**
 * The base type of every plugin that {@link PluginManager#getPlugin(String)} returns.
 */
public interface IPluginBase {
}
