package jp.co.gallarix.hybridapp.appbase.plugin.screenshot_detector;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * The plugin "screenshot_detector", started and stopped with the contents.
 */
public interface IScreenshotDetectorPlugin extends IPluginBase {
    void startScreenshotDetection();

    /**
     * Ends the detection begun by startScreenshotDetection.
     */
    void stopScreenshotDetection();
}
