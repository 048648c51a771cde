/*
 * Carries out the local notification API calls for one LocalNotification owner, with the mode
 * number choosing the branch. The no-argument invoke asks for or checks the exact-alarm
 * permission, or clears every stored schedule. The object-argument invoke checks and stores a new
 * schedule in the "Schedule" table and then sets its alarm, or cancels one schedule by alertId, or
 * echoes a badge value. Answers go back through the owner's dispatchEvent, sendError or
 * sendResponse, except for the Android 12+ permission request, which hands its callback to a
 * DispatchTask. The two invoke methods read the same mode field: modes 0, 3 and 4 have no-argument
 * branches, modes 1 and 2 have object branches, and any other value falls to each method's
 * default.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.OptionFactory;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.DispatchTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalNotificationMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {

    // Selects which API method of LocalNotification this instance handles.
    public final int mode;
    /**
     * Shared owner that supplies the Context, the AlarmManager and the methods that answer the
     * caller.
     */
    public final LocalNotification notification;

    public LocalNotificationMethod(final LocalNotification notification, final int mode) {
        super();
        this.mode = mode;
        this.notification = notification;
    }

    @Override
    public final void invoke(final String callbackId) {
        switch(this.mode) {

            case 0: {

                final Context context = this.notification.context;
                // From Android 12 (API 31) exact alarms need a grant the user gives on a settings
                // screen. On older versions no grant exists, so true is returned at once.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    final Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    // The "package:" URI points the settings screen at this app.
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    final ApiExecutor.ApiMethodTaskCallback callback = new ApiExecutor.ApiMethodTaskCallback(this.notification, callbackId);
                    // The task is posted to the UI thread because it starts a settings activity.
                    // The context must be an Activity here, or the cast below throws
                    // ClassCastException.
                    final DispatchTask task = new DispatchTask(this.notification, intent, callback, 1);
                    ((Activity) context).runOnUiThread(task);
                } else {
                    this.notification.dispatchEvent(callbackId, Boolean.TRUE);
                }
            } break;

            case 3: {

                final Context context = this.notification.context;
                // A null or different service falls through. Nothing is
                // cleared then, but the caller is still answered.
                if(context.getSystemService(Context.ALARM_SERVICE) instanceof AlarmManager) {

                    final LocalNotificationDatabase database = new LocalNotificationDatabase(context);
                    // Every stored alarm is cancelled before the database file is deleted, because
                    // the alert ids can only be read from that file.
                    final String[] alertIds = database.listAlertIds();
                    if(alertIds != null) {

                        for(final String alertId : alertIds) {

                            LocalNotificationScheduler.cancelAlarm(context, alertId);
                        }
                    }

                    final File databaseFile = context.getDatabasePath("api_local_notification.db");
                    if(databaseFile != null) {

                        // deleteDatabase also removes the file's journal and WAL side files, so
                        // nothing of the old schedules is left.
                        SQLiteDatabase.deleteDatabase(databaseFile);
                    }
                }
                this.notification.dispatchEvent(callbackId);
            } break;

            case 4: {

                // Starts as true so that versions before Android 12 report exact alarms as
                // allowed. On newer versions a missing AlarmManager counts as not allowed.
                boolean enabled = true;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    final AlarmManager alarmManager = this.notification.alarmManager;
                    enabled = alarmManager != null && alarmManager.canScheduleExactAlarms();
                }
                this.notification.dispatchEvent(callbackId, enabled);
            } break;

            default: {
                this.notification.dispatchEvent(callbackId, 0);
            } break;
        }
    }

    @Override
    public final void invoke(final String callbackId, final JSONObject args) {
        switch(this.mode) {

            case 1: {

                // now is read once and serves both as the default fireDate and as the lower bound
                // below. An omitted fireDate therefore equals now and passes the past-date check.
                final long now = System.currentTimeMillis();

                final String alertId;
                final String alertTitle;
                final String alertSubTitle;
                final String alertBody;
                final String alertAction;
                final Uri uri;
                final long fireDate;
                final int badge;
                final LocalNotificationScheduler.RepeatInterval repeatInterval;
                final String channelId;
                try {
                    // A random UUID with its four hyphens removed gives 32 lowercase hex
                    // characters. It is used only when args has no alertId key.
                    final String alertIdGenerated = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                    // Any failed lookup in this block throws JSONException or
                    // NoSuchElementException. Both are answered with error 1 before anything is
                    // stored.
                    alertId = (String) (args.has("alertId") ? JSONUtilities.getStringOption("alertId", args) : OptionFactory.of(alertIdGenerated)).get();
                    alertTitle = (String) JSONUtilities.getOptionalStringOption("alertTitle", args).getOrNull();
                    alertSubTitle = (String) JSONUtilities.getOptionalStringOption("alertSubTitle", args).getOrNull();
                    // alertBody and channelId are read with get() rather than getOrNull(), and
                    // both are put into values without a null check.
                    alertBody = (String) JSONUtilities.getOptionalStringOption("alertBody", args).get();
                    alertAction = (String) JSONUtilities.getOptionalStringOption("alertAction", args).getOrNull();
                    final String uriStr = (String) JSONUtilities.getOptionalStringOption("uri", args).getOrNull();
                    uri = uriStr != null ? Uri.parse(uriStr) : null;
                    fireDate = (Long) JSONUtilities.getLongOrDefault(args, "fireDate", now).get();
                    badge = (Integer) JSONUtilities.getIntOrDefault(args, "badge", 0).get();
                    final String interval = (String) JSONUtilities.getOptionalStringOption("repeatInterval", args).getOrNull();
                    // An absent repeatInterval means NONE. An unrecognised string, for example
                    // "year", sends error 1 and returns before any row or alarm is created.
                    if(interval != null) {

                        switch(interval) {

                            case "minute": {
                                repeatInterval = LocalNotificationScheduler.RepeatInterval.MINUTE;
                            } break;

                            case "hour": {
                                repeatInterval = LocalNotificationScheduler.RepeatInterval.HOUR;
                            } break;

                            case "day": {
                                repeatInterval = LocalNotificationScheduler.RepeatInterval.DAY;
                            } break;

                            case "week": {
                                repeatInterval = LocalNotificationScheduler.RepeatInterval.WEEK;
                            } break;

                            case "month": {
                                repeatInterval = LocalNotificationScheduler.RepeatInterval.MONTH;
                            } break;

                            default: {
                                this.notification.sendError(1, callbackId);
                                return;
                            }
                        }

                    } else {
                        repeatInterval = LocalNotificationScheduler.RepeatInterval.NONE;
                    }
                    channelId = (String) JSONUtilities.getOptionalStringOption("channelId", args).get();
                } catch(final JSONException e) {

                    this.notification.sendError(1, callbackId);
                    return;
                } catch(final NoSuchElementException e) {

                    this.notification.sendError(1, callbackId);
                    return;
                }

                // A date in the past is rejected. With now = 1000, a fireDate of 999 gives error
                // 1, while 1000 is accepted.
                if(fireDate < now) {

                    this.notification.sendError(1, callbackId);
                    return;
                }

                // Without the exact-alarm grant on Android 12+, the call fails with error 1000
                // before anything is written, so no row exists without an alarm.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    final AlarmManager alarmManager = this.notification.alarmManager;
                    if(alarmManager == null || !alarmManager.canScheduleExactAlarms()) {

                        this.notification.sendError(1000, callbackId);
                        return;
                    }
                }

                final Context context = this.notification.context;
                final LocalNotificationDatabase database = new LocalNotificationDatabase(context);
                // The same timestamp fills both created and updated, so a new row starts with the
                // two equal.
                final long timestamp = System.currentTimeMillis();
                final ContentValues values = new ContentValues();
                values.put("alert_id", alertId);
                // Null optional fields are left out of values, so those columns take their table
                // default on insert.
                if(alertTitle != null) {
                    values.put("alert_title", alertTitle);
                }
                if(alertSubTitle != null) {
                    values.put("alert_subtitle", alertSubTitle);
                }
                values.put("alert_body", alertBody);
                if(alertAction != null) {
                    values.put("alert_action", alertAction);
                }
                if(uri != null) {
                    values.put("uri", uri.toString());
                }
                values.put("fire_date", fireDate);
                values.put("badge", badge);
                values.put("interval", repeatInterval.label);
                values.put("channel_id", channelId);
                values.put("created", timestamp);
                values.put("updated", timestamp);

                final SQLiteDatabase writableDatabase = database.openHelper.getWritableDatabase();
                // setTransactionSuccessful runs only after insert returns, so if insert throws,
                // endTransaction rolls the row back.
                writableDatabase.beginTransaction();
                long id = -1L;
                try {
                    // insert returns the new row id, or -1 when the row could not be written.
                    id = writableDatabase.insert("Schedule", null, values);
                    writableDatabase.setTransactionSuccessful();
                } catch(final SQLiteException e) {
                    // A failed insert leaves id at -1 and is reported below.
                } finally {
                    writableDatabase.endTransaction();
                }

                // The alarm is set only for a stored row, so every scheduled alarm has a row that
                // the clear-all branch can find.
                if(0L < id) {

                    LocalNotificationScheduler.scheduleAlarm(context, alertId, fireDate, repeatInterval);
                }

                if(0L < id) {

                    // The caller gets the alertId, which is the generated one when none was given,
                    // so it can cancel the schedule later.
                    this.notification.dispatchEvent(callbackId, alertId);
                } else {
                    this.notification.sendResponse(callbackId, null);
                }
            } break;

            case 2: {

                final String alertId;
                try {
                    alertId = (String) JSONUtilities.getOptionalStringOption("alertId", args).get();
                } catch(final JSONException | NoSuchElementException e) {

                    this.notification.sendError(1, callbackId);
                    return;
                }

                // The alarm is cancelled before the row is deleted. The answer depends only on the
                // delete, so an unknown alertId gets error 1 even though cancelAlarm still ran.
                LocalNotificationScheduler.cancelAlarm(this.notification.context, alertId);

                final LocalNotificationDatabase db = new LocalNotificationDatabase(this.notification.context);
                final boolean deleted = db.deleteSchedule(alertId);
                if(deleted) {

                    this.notification.dispatchEvent(callbackId);
                } else {
                    this.notification.sendError(1, callbackId);
                }
            } break;

            default: {

                final int badge;
                try {
                    // Any other mode echoes the badge value back, and 0 when args has no badge.
                    badge = (Integer) JSONUtilities.getIntOrDefault(args, "badge", 0).get();
                } catch(final JSONException e) {

                    this.notification.sendError(1, callbackId);
                    return;
                }

                this.notification.dispatchEvent(callbackId, badge);
            } break;
        }
    }
}
