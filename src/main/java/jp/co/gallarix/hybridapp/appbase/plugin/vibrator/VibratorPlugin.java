/*
 * Implements the vibrator plugin on the system Vibrator service. Each call looks up the service
 * from the given context. From API 26 it passes a VibrationEffect, and on older releases it uses
 * the older overloads that take a duration or a pattern.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The plugin "vibrator": vibrates through the system Vibrator; needs the VIBRATE permission.
 */
public final class VibratorPlugin implements IVibratorPlugin {

    public VibratorPlugin(Context context) {
    }

    @Override
    public final void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect exists only from API 26 (O), so older devices take the legacy branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // DEFAULT_AMPLITUDE leaves the strength to the device.
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * Plays the pattern once; it does not repeat.
     */
    @Override
    public final void vibratePattern(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 is what tells the waveform not to loop.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }
}
