/*
 * Exposes the local notification API. The constructor looks up the AlarmManager from the context
 * and stores null if the service is not one. It then registers seven call names, each bound to a
 * LocalNotificationMethod whose index selects the behaviour.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Local notification API.
 */
public final class LocalNotification extends ApiExecutor {
    /**
     * Null when the context returns no AlarmManager, so code using this field has to check for
     * null.
     */
    public final AlarmManager alarmManager;

    public LocalNotification(Context context) {
        super(context);

        Object service = this.context.getSystemService(Context.ALARM_SERVICE);
        if (service instanceof AlarmManager) {
            alarmManager = (AlarmManager) service;
        } else {
            alarmManager = null;
        }
        // The indices do not follow registration order; this table is the only mapping from call
        // name to index.
        registerNoArg("canScheduleExactAlarms", new LocalNotificationMethod(this, 4));
        registerNoArg("showAlarmAndReminderSettings", new LocalNotificationMethod(this, 0));
        registerObjectArgs("schedule", new LocalNotificationMethod(this, 1));
        registerObjectArgs("cancel", new LocalNotificationMethod(this, 2));
        registerNoArg("cancelAll", new LocalNotificationMethod(this, 3));
        registerNoArg("getBadgeNumber", new LocalNotificationMethod(this, 5));
        registerObjectArgs("setBadgeNumber", new LocalNotificationMethod(this, 6));
    }
}
