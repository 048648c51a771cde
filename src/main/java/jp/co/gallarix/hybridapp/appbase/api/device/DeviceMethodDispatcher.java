/*
 * Carries out every Device API call: there is one instance per registered name, and mode chooses
 * the branch in whichever invoke the executor calls. Queries read window or display state and
 * answer at once through dispatchEvent. Changes to the window or orientation are posted to the UI
 * thread. Argument problems get error 1; error 3 means no brightness has been set, and error 5
 * means no vibrator plugin is present.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import app.webapi.SettingsApplyTask;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.WindowFlagRunnable;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.IVibratorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceMethodDispatcher implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {
    /**
     * Device registers modes 1, 3 and 5 as no-argument methods and 0, 2, 4, 6 and 7 as object
     * methods. In each invoke, a mode without its own case takes the default branch.
     */
    public final int mode;
    public final Device device;

    public DeviceMethodDispatcher(Device device, int mode) {
        this.mode = mode;
        this.device = device;
    }

    // 無引数ディスパッチ：getDisplayInfo→orientation/width/height/density/preferredOrientation
    // getScreenBrightnessLevel→Window.Attributes.screenBrightness 0.0-1.0→Math.round(brightness*100)、負値ならエラー
    // resetScreenBrightnessLevel→screenBrightness=-1.0f 端末既定値復帰
    @Override
    public void invoke(String callbackId) {
        switch (this.mode) {
            case 1:
                String orientation;
                HashMap displayInfo = new HashMap();
                Activity activity = (Activity) device.context;
                Resources resources = activity.getResources();
                // Activity.getDisplay is available from API 30 (R); older versions fall back to
                // the window manager's default display.
                Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? activity.getDisplay() : activity.getWindowManager().getDefaultDisplay();
                if (display != null) {
                    // Rotation is relative to the device's natural orientation: ROTATION_0 and
                    // ROTATION_180 map to portrait, and ROTATION_90 and ROTATION_270 map to
                    // landscape.
                    switch (display.getRotation()) {
                        case 0:
                            orientation = "portrait";
                            break;
                        case 1:
                            orientation = "landscape";
                            break;
                        case 2:
                            orientation = "portrait";
                            break;
                        case 3:
                            orientation = "landscape";
                            break;
                        default:
                            orientation = "unspecified";
                            break;
                    }
                } else {
                    orientation = "unspecified";
                }
                displayInfo.put("orientation", orientation);
                // Width and height are pixels, and density is the scale factor, for example 2.0 on
                // a 320 dpi screen. preferredOrientation is always the same list, portrait then
                // landscape.
                DisplayMetrics metrics = resources.getDisplayMetrics();
                displayInfo.put("width", metrics.widthPixels);
                displayInfo.put("height", metrics.heightPixels);
                displayInfo.put("density", metrics.density);
                ArrayList preferredOrientations = new ArrayList();
                preferredOrientations.add("portrait");
                preferredOrientations.add("landscape");
                displayInfo.put("preferredOrientation", preferredOrientations);
                device.dispatchEvent(callbackId, displayInfo);
                return;
            case 3:
                float brightness = ((Activity) device.context).getWindow().getAttributes().screenBrightness;
                // The LayoutParams default is -1, so before any level has been set this answers
                // error 3. A set value of 0.375 reports 38, because Math.round(37.5f) rounds up.
                if (0.0f <= brightness) {
                    device.dispatchEvent(callbackId, Math.round(brightness * 100.0f));
                } else {
                    device.sendError(3, callbackId);
                }
                return;
            // Reached for mode 5 or any other mode without a case. Unlike the branches above,
            // nothing is sent from here; the callback id is handed to the posted task.
            default:
                Activity activity2 = (Activity) device.context;
                Window window = activity2.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.screenBrightness = -1.0f;
                activity2.runOnUiThread(new SettingsApplyTask(device, window, attributes, callbackId, 1));
                return;
        }
    }

    // 引数呼出ディスパッチ：beep→times回Ringtone再生(100ms間隔で再生終了を確認)
    // keepScreenOn→WindowFlagRunnable
    // setScreenBrightnessLevel→level(1-100に丸め)/100→DeviceUiTask
    // vibrate→数値→単発/配列→パターン(0以下の値を含むと1000ms単発)
    // setScreenOrientation→"unspecified"/"portrait"/"landscape"→ActivityInfo定数マッピング
    @Override
    public void invoke(String callbackId, JSONObject params) {
        // index starts at 2, so the landscape case of the orientation switch needs no assignment
        // and maps to the landscape constant.
        int index = 2;
        boolean on = false;
        String orientation;
        int requestedOrientation;
        switch (this.mode) {
            case 0:
                // Stopping the previous Beeper first means only the newest one keeps looping.
                Device.Beeper beeper = device.beeper;
                if (beeper != null) {
                    if (!beeper.executor.isShutdown()) {
                        beeper.executor.shutdown();
                    }
                    device.beeper = null;
                }
                try {
                    // getInt throws when times is missing or not numeric, which gives error 1.
                    // Values below 1, such as 0 or -3, are raised to 1.
                    int times = params.getInt("times");
                    if (1 > times) {
                        times = 1;
                    }
                    Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(device.context.getApplicationContext(), notificationUri);
                    Device.Beeper newBeeper = new Device.Beeper(ringtone, times);
                    device.beeper = newBeeper;
                    // The success event is sent as soon as the Beeper is submitted, before
                    // playback finishes.
                    newBeeper.executor.execute(newBeeper);
                } catch (JSONException e) {
                    device.sendError(1, callbackId);
                    return;
                }
                device.dispatchEvent(callbackId);
                return;
            case 2:
                try {
                    // on is required. The flag change is posted to the UI thread, and success is
                    // reported without waiting for it to run.
                    on = params.getBoolean("on");
                    Activity activity = (Activity) device.context;
                    activity.runOnUiThread(new WindowFlagRunnable(activity, on, 1));
                } catch (JSONException e) {
                    device.sendError(1, callbackId);
                    return;
                }
                device.dispatchEvent(callbackId);
                return;
            case 4:
                try {
                    // Clamped before scaling: 0 or -5 become 1 (0.01), 150 becomes 100 (1.0), and
                    // 40 becomes 0.4.
                    int level = Math.min(Math.max(params.getInt("level"), 1), 100);
                    Activity activity = (Activity) device.context;
                    Window window = activity.getWindow();
                    // These are the window's own LayoutParams. DeviceUiTask applies them on the UI
                    // thread, and only that task sends the reply with the clamped level.
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.screenBrightness = ((float) level) / 100.0f;
                    activity.runOnUiThread(new DeviceUiTask(device, window, attributes, callbackId, level));
                } catch (JSONException e) {
                    device.sendError(1, callbackId);
                }
                return;
            case 6:
                long millis = 1000;
                long[] pattern = null;
                try {
                    // A plain number is one duration: 250 vibrates once for 250 ms. A decimal such
                    // as 250.5 is neither Integer nor Long, so it takes the last branch and gets
                    // error 1.
                    Object milliseconds = params.get("milliseconds");
                    if (milliseconds instanceof Integer) {
                        millis = ((Integer) milliseconds).intValue();
                    } else if (milliseconds instanceof Long) {
                        millis = ((Long) milliseconds).longValue();
                    } else if (milliseconds instanceof JSONArray) {
                        JSONArray array = (JSONArray) milliseconds;
                        int length = array.length();
                        // One slot longer than the array: index 0 holds 0 and the values follow
                        // shifted by one, so [200, 100, 300] becomes {0, 200, 100, 300}.
                        long[] durations = new long[length + 1];
                        durations[0] = 0;
                        int position = 0;
                        while (position < length) {
                            long duration = array.getLong(position);
                            if (0 >= duration) {
                                break;
                            }
                            durations[position + 1] = duration;
                            position = position + 1;
                        }
                        // 0以下の値が途中にあればパターンは使わない
                        if (position >= length) {
                            pattern = durations;
                        }
                    } else {
                        device.sendError(1, callbackId);
                        return;
                    }
                    // The vibrator is reached only through a plugin looked up by name. If no
                    // plugin implementing IVibratorPlugin is found, the call gets error 5 after
                    // its arguments have already been validated.
                    IPluginBase plugin = PluginManager.getInstance().getPlugin("vibrator");
                    if (plugin instanceof IVibratorPlugin) {
                        IVibratorPlugin vibratorPlugin = (IVibratorPlugin) plugin;
                        Context context = device.context;
                        if (pattern == null) {
                            vibratorPlugin.vibrate(context, millis);
                        } else {
                            vibratorPlugin.vibratePattern(context, pattern);
                        }
                        device.dispatchEvent(callbackId);
                        return;
                    }
                    device.sendError(5, callbackId);
                    return;
                } catch (JSONException e) {
                    device.sendError(1, callbackId);
                    return;
                }
            default:
                try {
                    orientation = (String) JSONUtilities.getOptionalStringOption("orientation", params).get();
                } catch (JSONException | NoSuchElementException e) {
                    device.sendError(1, callbackId);
                    return;
                }
                // The string becomes a local index first and then an ActivityInfo constant.
                // Matching is case-sensitive, so "Portrait" or any other string reaches the
                // default and gets error 1.
                switch (orientation) {
                    case "unspecified":
                        index = 0;
                        break;
                    case "portrait":
                        index = 1;
                        break;
                    case "landscape":
                        break;
                    default:
                        index = -1;
                        break;
                }
                switch (index) {
                    case 0:
                        // "unspecified" maps to SENSOR, so the screen follows the orientation
                        // sensor; the portrait and landscape choices use sensor variants that
                        // allow both the normal and the reversed direction.
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                        break;
                    case 1:
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                        break;
                    case 2:
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                        break;
                    default:
                        device.sendError(1, callbackId);
                        return;
                }
                Activity activity = (Activity) device.context;
                // DeviceUiTask sets the constant and then passes the orientation string, not the
                // constant, to dispatchEvent.
                activity.runOnUiThread(new DeviceUiTask(device, activity, requestedOrientation, callbackId, orientation));
                return;
        }
    }
}
