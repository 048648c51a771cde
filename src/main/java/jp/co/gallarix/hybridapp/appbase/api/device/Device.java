/*
 * Device API executor. The constructor registers eight names, each bound to a
 * DeviceMethodDispatcher whose index selects the behaviour. Device holds the running Beeper, if
 * there is one. Both shutdown and onDestroy stop that Beeper and return screen brightness to the
 * system default by setting screenBrightness to -1 and applying the attributes on the UI thread.
 * Only shutdown also runs the superclass shutdown.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import tasks.WindowUpdateTask;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.view.Window;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Device extends ApiExecutor {
    /**
     * Holds at most one Beeper. The beep handler stops and replaces it, and teardown clears it.
     */
    public Beeper beeper = null;

    public Device(Context context) {
        super(context);
        // The indices do not follow registration order: beep uses 0 and the other names use 1 to
        // 7. DeviceMethodDispatcher's switches depend on these exact values.
        DeviceMethodDispatcher displayInfoMethod = new DeviceMethodDispatcher(this, 1);
        registerNoArg("getDisplayInfo", displayInfoMethod);
        DeviceMethodDispatcher keepScreenOnMethod = new DeviceMethodDispatcher(this, 2);
        registerObjectArgs("keepScreenOn", keepScreenOnMethod);
        DeviceMethodDispatcher getBrightnessLevelMethod = new DeviceMethodDispatcher(this, 3);
        registerNoArg("getScreenBrightnessLevel", getBrightnessLevelMethod);
        DeviceMethodDispatcher setBrightnessLevelMethod = new DeviceMethodDispatcher(this, 4);
        registerObjectArgs("setScreenBrightnessLevel", setBrightnessLevelMethod);
        DeviceMethodDispatcher resetBrightnessLevelMethod = new DeviceMethodDispatcher(this, 5);
        registerNoArg("resetScreenBrightnessLevel", resetBrightnessLevelMethod);
        DeviceMethodDispatcher beepMethod = new DeviceMethodDispatcher(this, 0);
        registerObjectArgs("beep", beepMethod);
        DeviceMethodDispatcher vibrateMethod = new DeviceMethodDispatcher(this, 6);
        registerObjectArgs("vibrate", vibrateMethod);
        DeviceMethodDispatcher screenOrientationMethod = new DeviceMethodDispatcher(this, 7);
        registerObjectArgs("setScreenOrientation", screenOrientationMethod);
    }

    @Override
    public final void shutdown() {
        Beeper beeper = this.beeper;
        if (beeper != null) {
            // Shutting the executor down is the only stop signal. The tone currently playing is
            // not stopped, but Beeper's loops end within about one 100 ms sleep.
            if (!beeper.executor.isShutdown()) {
                beeper.executor.shutdown();
            }
            this.beeper = null;
        }
        Activity activity = (Activity) this.context;
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.screenBrightness = -1.0f;
        activity.runOnUiThread(new WindowUpdateTask(8, window, attributes));
        super.shutdown();
    }

    @Override
    public final void onDestroy() {
        Beeper beeper = this.beeper;
        if (beeper != null) {
            if (!beeper.executor.isShutdown()) {
                beeper.executor.shutdown();
            }
            this.beeper = null;
        }
        Activity activity = (Activity) this.context;
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.screenBrightness = -1.0f;
        activity.runOnUiThread(new WindowUpdateTask(8, window, attributes));
    }

    /**
     * Plays a ringtone repeatCount times on its own single-thread executor, and waits for each
     * play to finish before starting the next.
     */
    public static class Beeper implements Runnable {
        public final ExecutorService executor = Executors.newSingleThreadExecutor();
        public final Ringtone ringtone;
        public final int repeatCount;

        public Beeper(Ringtone ringtone, int repeatCount) {
            this.ringtone = ringtone;
            this.repeatCount = repeatCount;
        }

        @Override
        public final void run() {
            int i = 0;
            // Each outer pass is one play. With repeatCount 3 and no shutdown, the tone sounds
            // three times back to back.
            while (i < this.repeatCount && !this.executor.isShutdown()) {
                this.ringtone.play();
                while (this.ringtone.isPlaying() && !this.executor.isShutdown()) {
                    // Polls every 100 ms. An interrupt is swallowed, and the loop simply checks
                    // isPlaying and shutdown again.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                i++;
            }
            // Shuts its own executor down after the last play so the worker thread can end; this
            // is skipped when teardown has already shut it down.
            if (!this.executor.isShutdown()) {
                this.executor.shutdown();
            }
        }
    }
}
