package jp.co.gallarix.hybridapp.appbase.plugin.screenshot_detector;

/**
 * Marks a receiver of screenshot detection.
 */
public interface OnScreenshotDetectedListener {
}
