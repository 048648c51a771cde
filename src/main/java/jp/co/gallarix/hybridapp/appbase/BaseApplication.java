/*
 * Sets up process-wide state when the app starts. The native library loads when the class
 * initializes. onCreate initializes the bundled properties, fills the API and plugin tables in
 * ApiManager and PluginManager, and opens the local storage database before each API spec's
 * onCreate hook runs. The class also counts started activities across the whole app: listeners
 * hear foreground at the first start and background at the last stop. onTerminate runs the specs'
 * terminate hooks before the superclass.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import jp.co.gallarix.hybridapp.BundledProperties;
import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.console.Console;
import jp.co.gallarix.hybridapp.appbase.api.contents.Contents;
import jp.co.gallarix.hybridapp.appbase.api.event.Event;
import jp.co.gallarix.hybridapp.appbase.api.filesystem.FileSystem;
import jp.co.gallarix.hybridapp.appbase.api.device.Device;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.Geolocation;
import jp.co.gallarix.hybridapp.appbase.api.globalization.Globalization;
import jp.co.gallarix.hybridapp.appbase.api.image.Image;
import jp.co.gallarix.hybridapp.appbase.api.launcher.Launcher;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotification;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotificationAppCreate;
import jp.co.gallarix.hybridapp.appbase.api.localstorage.LocalStorage;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.api.platform.Platform;
import jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences;
import jp.co.gallarix.hybridapp.appbase.api.utilities.Utilities;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginClassSpec;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.NotificationPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.VibratorPlugin;

/**
 * The application: loads the native library, registers the APIs and tells its listeners when the
 * app comes to the foreground or goes to the background.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {
    static {
        // A static initializer runs once per process, before any instance exists. If the library
        // cannot be found, it throws UnsatisfiedLinkError and the application class fails to load.
        System.loadLibrary("hybridapp");
    }

    /**
     * Listeners are added and removed without locking, and notified from the lifecycle callbacks
     * below.
     */
    public final ArrayList<ApplicationLifecycleListener> lifecycleListeners = new ArrayList<>();
    /**
     * The number of activities between onStart and onStop.
     */
    public int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any API or plugin is registered and before any spec hook is created.
        BundledProperties.getInstance().initialize(this);
        // Registering this class for activity callbacks is what drives startedActivities.
        registerActivityLifecycleCallbacks(this);

        // API table: one spec per API folder, under the folder's name.
        register(new ApiClassSpec.Builder(Console.class, "console"));
        // Each registration builds the spec at once and stores it under its name, so a spec's
        // hooks must be set before register is called.
        register(new ApiClassSpec.Builder(Event.class, "event"));
        register(new ApiClassSpec.Builder(jp.co.gallarix.hybridapp.appbase.api.application.Application.class, "application"));
        register(new ApiClassSpec.Builder(Device.class, "device"));
        register(new ApiClassSpec.Builder(Platform.class, "platform"));
        register(new ApiClassSpec.Builder(Preferences.class, "preferences"));
        register(new ApiClassSpec.Builder(LocalStorage.class, "localstorage"));
        register(new ApiClassSpec.Builder(Globalization.class, "globalization"));
        register(new ApiClassSpec.Builder(FirebaseMessaging.class, "firebase_messaging"));
        register(new ApiClassSpec.Builder(FileSystem.class, "filesystem"));
        register(new ApiClassSpec.Builder(Image.class, "image"));
        register(new ApiClassSpec.Builder(Utilities.class, "utilities"));
        register(new ApiClassSpec.Builder(Contents.class, "contents"));
        register(new ApiClassSpec.Builder(Geolocation.class, "geolocation"));
        register(new ApiClassSpec.Builder(Notification.class, "notification"));
        // The localnotification spec gets its onCreate hook on the builder before register builds
        // it; the loop at the end of onCreate runs that hook.
        ApiClassSpec.Builder localNotification = new ApiClassSpec.Builder(LocalNotification.class, "localnotification");
        localNotification.onCreate = new LocalNotificationAppCreate();
        register(localNotification);
        register(new ApiClassSpec.Builder(Launcher.class, "launcher"));
        register(new ApiClassSpec.Builder(WebView.class, "webview"));

        // Plugin table: one spec per plugin, under the name that the contents config's "plugin" uses.
        register(new PluginClassSpec("vibrator", VibratorPlugin.class));
        register(new PluginClassSpec("notification", NotificationPlugin.class));
        register(new PluginClassSpec("firebase_messaging", FirebaseMessagingPlugin.class));

        // The database is opened before the spec hooks below run. Its files live in the app's
        // files directory under "localstorage".
        LocalStorage.database = LevelDB.open(new File(getFilesDir(), "localstorage").getPath(), new LevelDB.Options(true));

        // Hooks run in the iteration order of ApiManager.specs, which is not necessarily the order
        // of the register calls above. Specs without a hook are skipped.
        for (ApiClassSpec spec : ApiManager.specs.values()) {
            if (null != spec.onCreate) {
                spec.onCreate.create(this);
            }
        }
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, never on production
        // devices, so these terminate hooks do not run on a real device.
        for (ApiClassSpec spec : ApiManager.specs.values()) {
            if (null != spec.onTerminate) {
                spec.onTerminate.terminate();
            }
        }
        super.onTerminate();
    }

    /**
     * Putting a spec under an existing name replaces the earlier spec, as Map.put does.
     */
    public static void register(ApiClassSpec.Builder builder) {
        ApiClassSpec spec = builder.build();
        ApiManager.specs.put(spec.name, spec);
    }

    public static void register(PluginClassSpec spec) {
        // Like API specs, a later plugin spec with the same name replaces the earlier one.
        PluginManager.pluginSpecs.put(spec.name, spec);
    }

    public void addLifecycleListener(ApplicationLifecycleListener listener) {
        // The same listener can be added twice and would then be notified twice.
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(ApplicationLifecycleListener listener) {
        // Removes only the first occurrence of the listener.
        lifecycleListeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The first started activity brings the app to the foreground.
        if (1 == ++startedActivities) {
            // Iterates over a copy, so a listener can remove itself while being notified without a
            // ConcurrentModificationException.
            for (ApplicationLifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
                listener.foreground(this);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The last stopped activity sends the app to the background.
        if (0 == --startedActivities) {
            // Moving between two activities does not trigger background. B starts first, raising
            // the count to 2; A then stops and the count falls to 1. Background is sent only when
            // the count reaches 0.
            for (ApplicationLifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
                listener.onBackground();
            }
        }
    }

    /**
     * The remaining lifecycle callbacks are empty; only start and stop affect the count.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
