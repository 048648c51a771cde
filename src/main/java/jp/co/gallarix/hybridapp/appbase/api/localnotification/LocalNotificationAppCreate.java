/*
 * At application start, re-arms every alarm stored in the notification database.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Context;
import android.os.Build;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;

/**
 * A callback for {@link android.app.Application#onCreate()} that reschedules the stored alarms.
 */
public final class LocalNotificationAppCreate implements ApiClassSpec.OnApplicationCreate {

    @Override
    public final void create(BaseApplication application) {
        // On API 24 and later, when the application runs in device-protected storage, the
        // device-protected context is used so the database path resolves there; otherwise the
        // application context is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            && application.isDeviceProtectedStorage()) {
            Context deviceContext = application.createDeviceProtectedStorageContext();
            LocalNotificationScheduler.rescheduleAll(deviceContext);
        } else {
            LocalNotificationScheduler.rescheduleAll(application);
        }
    }
}
