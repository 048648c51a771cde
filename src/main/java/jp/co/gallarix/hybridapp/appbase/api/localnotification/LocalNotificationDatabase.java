/*
 * Stores scheduled notifications in SQLite, in the file "api_local_notification.db" at version 1,
 * in one table, Schedule, keyed by a unique alert_id. The receiver and the scheduler read rows
 * back through getSchedule as ScheduleInfo, list them with listAlertIds, and remove one-shot rows
 * with deleteSchedule. Each method opens the database through the helper. listAlertIds and
 * getSchedule close it in finally, while deleteSchedule leaves it open. SQLiteException is
 * swallowed and turned into false or null.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

final class LocalNotificationDatabase {

    /**
     * SQLiteOpenHelper creates or opens the file only on the first getReadableDatabase or
     * getWritableDatabase call, running onCreate when the file is new.
     */
    public final OpenHelper openHelper;

    public LocalNotificationDatabase(Context context) {
        // A null cursor factory gives the default cursors; version 1 must match what
        // checkUpgradeVersion accepts.
        openHelper = new OpenHelper(context, "api_local_notification.db", null, 1);
    }

    /**
     * Delete schedule information.
     *
     * @param alertId An alert id
     * @return {@code true} if success, {@code false} otherwise
     */
    public final boolean deleteSchedule(String alertId) {
        SQLiteDatabase database = openHelper.getWritableDatabase();
        // The delete runs in a transaction; if it throws, setTransactionSuccessful is skipped,
        // endTransaction rolls back, and deleted stays -1.
        database.beginTransaction();
        int deleted = -1;
        try {
            deleted = database.delete("Schedule", "alert_id = ?", new String[] {alertId});
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // do nothing
        } finally {
            database.endTransaction();
        }
        // An unknown alertId deletes 0 rows, so false covers both "not found" and "failed".
        return (deleted > 0);
    }

    /**
     * Get schedule Alert id list.
     *
     * @return Alert ID list, or {@code null} if no record
     */
    public final String[] listAlertIds() {
        // The database is closed in finally on every path, including the early null return.
        SQLiteDatabase database = openHelper.getReadableDatabase();
        try {
            Cursor cursor = database.query("Schedule",
                new String[] {"alert_id"}, null, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            ArrayList<String> alertIdList = new ArrayList<>();
            while (cursor.moveToNext()) {
                String alertId = cursor.getString(cursor.getColumnIndex("alert_id"));
                alertIdList.add(alertId);
            }
            cursor.close();
            // An empty table yields null rather than an empty array; rescheduleAll relies on its
            // null check for this case.
            if (alertIdList.isEmpty()) {
                return null;
            }
            int count = alertIdList.size();
            String[] idArray = new String[count];
            for (int i = 0; i < count; i++) {
                idArray[i] = alertIdList.get(i);
            }
            return idArray;
        } catch (SQLiteException e) {
            // do nothing
            return null;
        } finally {
            database.close();
        }
    }

    /**
     * Get schedule info.
     *
     * @param alertId An alert id
     * @return {@link LocalNotificationScheduler.ScheduleInfo} or {@code null}
     */
    public final LocalNotificationScheduler.ScheduleInfo getSchedule(String alertId) {
        final SQLiteDatabase database = openHelper.getReadableDatabase();
        try {
            Cursor cursor = database.query("Schedule",
                new String[] {
                    "_id",
                    "alert_id",
                    "alert_title",
                    "alert_subtitle",
                    "alert_body",
                    "alert_action",
                    "uri",
                    "fire_date",
                    "badge",
                    "interval",
                    "channel_id",
                    "created",
                    "updated",
                }, "alert_id = ?", new String[] {alertId}, null, null, null);
            // Only the first row is read; alert_id is UNIQUE, so at most one row matches.
            if (cursor == null) {
                return null;
            }
            LocalNotificationScheduler.ScheduleInfo info = null;
            if (cursor.moveToNext()) {
                cursor.getLong(cursor.getColumnIndex("_id"));
                String title = cursor.getString(cursor.getColumnIndex("alert_title"));
                String subtitle = cursor.getString(cursor.getColumnIndex("alert_subtitle"));
                String body = cursor.getString(cursor.getColumnIndex("alert_body"));
                cursor.getString(cursor.getColumnIndex("alert_action"));
                String uri = cursor.getString(cursor.getColumnIndex("uri"));
                long fireDate = cursor.getLong(cursor.getColumnIndex("fire_date"));
                cursor.getInt(cursor.getColumnIndex("badge"));
                String interval = cursor.getString(cursor.getColumnIndex("interval"));
                String channelId = cursor.getString(cursor.getColumnIndex("channel_id"));
                cursor.getLong(cursor.getColumnIndex("created"));
                cursor.getLong(cursor.getColumnIndex("updated"));
                // The uri text is parsed only when present. fromLabel throws
                // IllegalArgumentException for an unknown label and NullPointerException for a
                // null interval. Neither is an SQLiteException, so either propagates to the caller
                // after finally closes the database.
                info = new LocalNotificationScheduler.ScheduleInfo(title, subtitle, body,
                    (uri != null) ? Uri.parse(uri) : null, fireDate,
                    LocalNotificationScheduler.RepeatInterval.fromLabel(interval), channelId);
            }
            cursor.close();
            return info;
        } catch (SQLiteException e) {
            // do nothing
            return null;
        } finally {
            database.close();
        }
    }

    /**
     * Owns the schema; onCreate runs only when the database file does not yet exist.
     */
    public final class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory,
                          int version) {
            super(context, name, cursorFactory, version);
        }

        @Override
        public final void onCreate(SQLiteDatabase database) {
            // alert_id, alert_body, fire_date, channel_id, created and updated are NOT NULL.
            // fire_date holds epoch milliseconds, because the scheduler compares it with
            // System.currentTimeMillis.
            database.execSQL("CREATE TABLE IF NOT EXISTS Schedule ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "alert_id TEXT NOT NULL UNIQUE, "
                + "alert_title TEXT, "
                + "alert_subtitle TEXT, "
                + "alert_body TEXT NOT NULL, "
                + "alert_action TEXT, "
                + "uri TEXT, "
                + "fire_date INTEGER NOT NULL, "
                + "badge INTEGER, "
                + "interval TEXT, "
                + "channel_id TEXT NOT NULL, "
                + "created INTEGER NOT NULL, "
                + "updated INTEGER NOT NULL"
                + ");");
            // Checks the schema version constant right after creation; (0, 1) passes.
            checkUpgradeVersion(0, 1);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            checkUpgradeVersion(oldVersion, newVersion);
        }

        /**
         * Accepts only a target version of 1 and never a lower target than the old version: (0, 1)
         * passes, while (1, 2) throws because the target is not 1.
         */
        public static void checkUpgradeVersion(int oldVersion, int newVersion) {
            if (newVersion != 1) {
                String message = String.format(
                    "Illegal upgrade request. got %d, expected %d", newVersion, 1);
                throw new IllegalArgumentException(message);
            }
            if (oldVersion > newVersion) {
                String message = String.format(
                    "Illegal upgrade request. cannot downgrade from %d to %d.",
                    oldVersion, newVersion);
                throw new IllegalArgumentException(message);
            }
        }
    }
}
