package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * The plugin "vibrator".
 */
public interface IVibratorPlugin extends IPluginBase {
    /**
     * Vibrates once for the given length in milliseconds.
     */
    void vibrate(Context context, long milliseconds);

    /**
     * The pattern's first element is the delay before the first vibration.
     */
    void vibratePattern(Context context, long[] pattern);
}
