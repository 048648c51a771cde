/*
 * Receives the broadcasts that the scheduler's alarms fire for a stored alert_id. It shows the
 * notification from the stored row, cancels the alarm that fired, and then either deletes a
 * one-shot row or re-arms a repeating one. The next time is computed from the row's original
 * fireDate, which is never updated. A broadcast without "alert_id" is ignored.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

public final class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String alertId = intent.getStringExtra("alert_id");
        if (alertId != null) {
            showNotification(context, alertId);
            // Rescheduling starts from the stored fireDate and picks the next time after now. For
            // example, with DAY, a fireDate of 9:00 yesterday and a now of 9:00:00.050 today, the
            // next alarm is 9:00 tomorrow.
            LocalNotificationScheduler.cancelAlarm(context, alertId);

            LocalNotificationDatabase database = new LocalNotificationDatabase(context);
            LocalNotificationScheduler.ScheduleInfo info = database.getSchedule(alertId);
            if (info != null) {
                // Deleting a one-shot row keeps rescheduleAll from re-arming it at the next
                // application start.
                if (LocalNotificationScheduler.RepeatInterval.NONE == info.repeatInterval) {
                    database.deleteSchedule(alertId);
                } else {
                    LocalNotificationScheduler.scheduleAlarm(context, alertId,
                        info.fireDate, info.repeatInterval);
                }
            }
        }
    }

    private void showNotification(Context context, String alertId) {
        // The row is read again here; a missing row means no notification is shown.
        LocalNotificationScheduler.ScheduleInfo info =
            new LocalNotificationDatabase(context).getSchedule(alertId);
        if (info == null) {
            return;
        }

        // get a launcher activity
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }

        // set up a notification click intent
        Intent clickIntent = new Intent("NATIVE_NOTIFICATION_CLICK_ACTION");
        // CLEAR_TOP brings an existing instance of the launcher activity to the front instead of
        // stacking a new one; the activity receives the custom action and the optional
        // "native_notification_click_url" extra.
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Uri clickUrl = info.uri;
        if (clickUrl != null) {
            clickIntent.putExtra("native_notification_click_url", clickUrl);
        }
        clickIntent.setComponent(intent.getComponent());
        // From Android 12 a PendingIntent must state its mutability, so it is made immutable
        // there; UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
            : PendingIntent.FLAG_UPDATE_CURRENT;
        // alertId.hashCode() is both this request code and the notification id below, so showing
        // the same alert again replaces its earlier notification and click intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, alertId.hashCode(),
            clickIntent, flags);

        // The builder is created for the row's channel; a null builder means nothing is shown.
        NotificationCompat.Builder builder = BaseNotification.getInstance()
            .createNotification(context, info.channelId);
        if (builder == null) {
            return;
        }

        if (info.title != null) {
            builder.setContentTitle(info.title);
        } else {
            // Without a stored title, the application's label is used as the title.
            builder.setContentTitle(context.getApplicationInfo().loadLabel(
                context.getPackageManager()).toString());
        }

        if (info.subtitle != null) {
            builder.setSubText(info.subtitle);
        }

        String icon = "ic_notification";
        // The icon is looked up by name in mipmap; 0 means it was not found, and then no small
        // icon is set.
        int iconResId = context.getResources().getIdentifier(icon, "mipmap",
            context.getPackageName());

        builder.setContentText(info.body);
        builder.setContentIntent(contentIntent);
        long currentTimeMillis = System.currentTimeMillis();
        builder.setWhen(currentTimeMillis);
        if (iconResId != 0) {
            builder.setSmallIcon(iconResId);
        }
        builder.setAutoCancel(true);

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        final int id = alertId.hashCode();
        Notification notification = builder.build();
        notificationManager.notify(id, notification);
    }
}
