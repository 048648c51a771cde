package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * The plugin for Google Play services.
 */
public interface IGooglePlayServicesPlugin extends IPluginBase {
}
