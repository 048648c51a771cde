/*
 * Computes alarm times and registers them with AlarmManager as exact wake-up alarms aimed at
 * LocalNotificationReceiver. A PendingIntent is identified by the receiver class, the alertId's
 * hash as request code and the "alert_id" extra. Because of that, one rebuilt in cancelAlarm
 * matches the one set in scheduleAlarm. rescheduleAll walks the stored rows and re-arms each one.
 * RepeatInterval maps the stored interval labels to periods, and ScheduleInfo carries one row's
 * values.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.Calendar;

final class LocalNotificationScheduler {

    /**
     * Does nothing if no AlarmManager is available; otherwise it removes the alarm and also
     * cancels the PendingIntent itself.
     */
    public static void cancelAlarm(Context context, String alertId) {
        Object service = context.getSystemService(Context.ALARM_SERVICE);
        if (!(service instanceof AlarmManager)) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) service;
        PendingIntent pendingIntent = buildPendingIntent(context, alertId);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * An equal intent and request code give an equal PendingIntent, which is what lets cancel find
     * the alarm set earlier; the flags are FLAG_IMMUTABLE from Android 12 and 0 below it.
     */
    public static PendingIntent buildPendingIntent(Context context, String alertId) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("alert_id", alertId);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_IMMUTABLE
            : 0;
        return PendingIntent.getBroadcast(context, alertId.hashCode(), intent, flags);
    }

    public static void scheduleAlarm(Context context, String alertId, long fireDate,
                                     RepeatInterval repeatInterval) {
        long nextFireDate;
        long currentTimeMillis = System.currentTimeMillis();

        // A one-shot alarm, or a repeating one whose fireDate is still ahead, keeps fireDate as
        // is; a past one-shot time is handed to AlarmManager unchanged.
        if ((RepeatInterval.NONE != repeatInterval) && (currentTimeMillis >= fireDate)) {
            if (RepeatInterval.MONTH == repeatInterval) {
                Calendar setCalendar = Calendar.getInstance();
                setCalendar.setTimeInMillis(fireDate);

                Calendar nextCalendar = Calendar.getInstance();
                nextCalendar.setTimeInMillis(currentTimeMillis);
                // MONTH keeps the original day and time of day within the current month. If that
                // moment has already passed, it moves one month on.
                // A month without that day, such as April for the 31st, takes its last day instead
                // of rolling into the next.
                nextCalendar.set(Calendar.DAY_OF_MONTH,
                    Math.min(setCalendar.get(Calendar.DAY_OF_MONTH),
                        nextCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                nextCalendar.set(Calendar.HOUR_OF_DAY,
                    setCalendar.get(Calendar.HOUR_OF_DAY));
                nextCalendar.set(Calendar.MINUTE,
                    setCalendar.get(Calendar.MINUTE));
                nextCalendar.set(Calendar.SECOND,
                    setCalendar.get(Calendar.SECOND));
                nextCalendar.set(Calendar.MILLISECOND,
                    setCalendar.get(Calendar.MILLISECOND));

                // Example: with fireDate on Jan 31 at 10:00 and now at Apr 15, the result is Apr
                // 30 at 10:00, which is still ahead and is used.
                nextFireDate = nextCalendar.getTime().getTime();

                // Strictly earlier than now moves on one month; a time exactly equal to now is
                // kept.
                if (nextFireDate < currentTimeMillis) {
                    int month = nextCalendar.get(Calendar.MONTH);
                    int year = nextCalendar.get(Calendar.YEAR);
                    month++;
                    if (month > Calendar.DECEMBER) {
                        month = Calendar.JANUARY;
                        year++;
                    }
                    // The day is set to 1 before the month changes so that a day like 31 cannot
                    // push the new month forward. Example: a fireDate of Jan 31 10:00 and a now of
                    // Apr 30 11:00 give May, and min(31, 31) gives May 31 10:00.
                    nextCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    nextCalendar.set(Calendar.MONTH, month);
                    nextCalendar.set(Calendar.YEAR, year);
                    nextCalendar.set(Calendar.DAY_OF_MONTH,
                        Math.min(setCalendar.get(Calendar.DAY_OF_MONTH),
                            nextCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));

                    nextFireDate = nextCalendar.getTime().getTime();
                }
            } else {
                // Finds the first multiple of the interval after fireDate that lies strictly after
                // now. Example: with HOUR, fireDate 10:00 and now 12:20, the offset is 140
                // minutes, over is 20 and shift is 40, giving 13:00; at exactly 12:00, over is 0
                // and the result is 13:00, not 12:00.
                long interval = repeatInterval.intervalMillis;
                long offset = currentTimeMillis - fireDate;
                long over = offset % interval;
                long shift = (interval - over);
                nextFireDate = currentTimeMillis + shift;
            }
        } else {
            nextFireDate = fireDate;
        }

        Object service = context.getSystemService(Context.ALARM_SERVICE);
        if (service instanceof AlarmManager) {
            AlarmManager alarmManager = (AlarmManager) service;
            // From Android 12 the alarm is set only when exact alarms are allowed; otherwise
            // nothing is registered and the row stays stored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                // RTC_WAKEUP with setExactAndAllowWhileIdle fires at wall-clock time even while
                // the device is idle.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextFireDate,
                    buildPendingIntent(context, alertId));
            }
        }
    }

    public static void rescheduleAll(Context context) {
        boolean databaseExists;
        // The file is checked first so that no empty database is created when nothing was ever
        // scheduled.
        File databaseFile = context.getDatabasePath("api_local_notification.db");
        databaseExists = (databaseFile != null) && databaseFile.exists();

        if (databaseExists) {
            LocalNotificationDatabase database = new LocalNotificationDatabase(context);
            String[] alertIds = database.listAlertIds();
            if (alertIds != null) {
                for (String alertId : alertIds) {
                    ScheduleInfo info = database.getSchedule(alertId);
                    if (info != null) {
                        // Each alarm is cancelled before it is set again, so a rescheduled alert
                        // keeps a single alarm.
                        cancelAlarm(context, alertId);
                        scheduleAlarm(context, alertId, info.fireDate, info.repeatInterval);
                    }
                }
            }
        }
    }

    /**
     * The labels are the strings stored in the interval column; intervalMillis is 0 for NONE,
     * which never repeats, and for MONTH, which is computed by calendar instead.
     */
    public enum RepeatInterval {
        NONE("none", 0),
        MINUTE("minute", 60 * 1000),
        HOUR("HOUR", 60 * 60 * 1000),
        DAY("day", 24 * 60 * 60 * 1000),
        /**
         * 604,800,000 ms still fits in an int before it is widened to long.
         */
        WEEK("week", 7 * 24 * 60 * 60 * 1000),
        MONTH("month", 0);

        public final String label;
        public final long intervalMillis;

        RepeatInterval(String label, long interval) {
            this.label = label;
            this.intervalMillis = interval;
        }

        /**
         * Matching is exact and case-sensitive, so the hour label must be "HOUR"; an unknown label
         * throws IllegalArgumentException, and a null label throws NullPointerException from the
         * switch.
         */
        public static RepeatInterval fromLabel(String label) {
            switch (label) {
                case "none":
                    return NONE;
                case "minute":
                    return MINUTE;
                case "HOUR":
                    return HOUR;
                case "day":
                    return DAY;
                case "week":
                    return WEEK;
                case "month":
                    return MONTH;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * An immutable carrier for one Schedule row, built by getSchedule.
     */
    public static class ScheduleInfo {
        public final String title;
        public final String subtitle;
        public final String body;
        public final Uri uri;
        public final long fireDate;
        public final RepeatInterval repeatInterval;
        public final String channelId;

        public ScheduleInfo(String title, String subtitle, String body, Uri uri, long fireDate,
                            RepeatInterval repeatInterval, String channelId) {
            this.title = title;
            this.subtitle = subtitle;
            this.body = body;
            this.uri = uri;
            this.fireDate = fireDate;
            this.repeatInterval = repeatInterval;
            this.channelId = channelId;
        }
    }
}
