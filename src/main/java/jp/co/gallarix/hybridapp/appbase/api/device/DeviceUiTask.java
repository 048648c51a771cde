/*
 * UI-thread task whose form is fixed by the constructor used. The Activity form sets the requested
 * orientation and replies with the orientation string. The Window form applies LayoutParams and
 * replies with the integer value. target and extra are typed Object and cast according to mode,
 * and each run replies only after the change has been made.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public final class DeviceUiTask implements Runnable {
    public final int mode;
    public final Device device;
    public final Object target;
    /**
     * In mode 0 this holds the ActivityInfo orientation constant; in mode 1 it holds the
     * brightness level, 1 to 100, as DeviceMethodDispatcher passes it.
     */
    public final int value;
    public final String callbackId;
    public final Object extra;

    public DeviceUiTask(Device device, Activity target, int value, String callbackId, String extra) {
        this.mode = 0;
        this.device = device;
        this.target = target;
        this.value = value;
        this.callbackId = callbackId;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Activity activity = (Activity) this.target;
                String orientation = (String) this.extra;
                activity.setRequestedOrientation(this.value);
                this.device.dispatchEvent(this.callbackId, orientation);
                return;
            default:
                Window window = (Window) this.target;
                WindowManager.LayoutParams attr = (WindowManager.LayoutParams) this.extra;
                window.setAttributes(attr);
                this.device.dispatchEvent(this.callbackId, this.value);
                return;
        }
    }

    public DeviceUiTask(Device device, Window target, WindowManager.LayoutParams extra, String callbackId, int value) {
        this.mode = 1;
        this.device = device;
        this.target = target;
        this.extra = extra;
        this.callbackId = callbackId;
        this.value = value;
    }
}
