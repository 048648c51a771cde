package app.notification;

import Z0.h_2;
import Z0.o_2;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.geolocation.Geolocation;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;

import n.u_2;

import s0.l_2;

import v0.c_2;
import v0.d_2;
import v0.e_2;
import v0.f_2;

import v1.k_2;
import v1.v_2;
import v1.w_2;

import z0.g_2;
import z0.i;

/**
 * One object serves several callback interfaces. kind selects the branch, and the meaning of
 * target, argument and extra depends on it. For permission results, 0 is notifications and any
 * other kind is geolocation. For apply, 4 reads events, 5 stores one event, and any other kind
 * builds metrics.
 */
public final class PermissionRequestCallback implements ApiExecutor.RequestPermissionResultCallback, h_2, A0.b_2, g_2 {
    public final int kind;
    public final Object target;
    public final Object extra;
    public final Object argument;

    public PermissionRequestCallback(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
        this.extra = obj3;
    }

    @Override
    public void onPermissionResult(Map map) {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
                Notification notification = (Notification) obj;
                String[] permissions = (String[]) this.argument;
                String str = (String) this.extra;
                notification.getClass();
                boolean allGranted = true;
                // Permissions absent from the result map are skipped rather than counted as
                // denied. An empty map therefore leaves allGranted true and dispatches the event.
                // A denial with hasPermissions true gives 1000, otherwise 1001.
                for (String permission : permissions) {
                    Boolean granted = (Boolean) map.get(permission);
                    if (granted != null) {
                        allGranted = allGranted && granted.booleanValue();
                    }
                }
                if (allGranted) {
                    notification.dispatchEvent(str);
                    return;
                } else if (notification.hasPermissions(permissions)) {
                    notification.sendError(1000, str);
                    return;
                } else {
                    notification.sendError(1001, str);
                    return;
                }
            default:
                Geolocation geolocation = (Geolocation) obj;
                String permission = (String) this.extra;
                String callbackId = (String) this.argument;
                geolocation.getClass();
                // A permission missing from the map is treated as denied.
                Boolean permissionGranted = (Boolean) map.get(permission);
                if (permissionGranted == null || !permissionGranted.booleanValue()) {
                    geolocation.sendError(1000, callbackId);
                    return;
                } else {
                    geolocation.dispatchEvent(callbackId);
                    return;
                }
        }
    }

    @Override
    public Object apply(Object obj) {
        int kind = this.kind;
        c_2 cacheFull = c_2.CACHE_FULL;
        Object extra = this.extra;
        Object argument = this.argument;
        i store = (i) this.target;
        switch (kind) {
            case 4:
                // Reads the queried events; payloads that are not inline are joined from event_payloads
                ArrayList events = (ArrayList) argument;
                s0.i transportContext = (s0.i) extra;
                Cursor cursor = (Cursor) obj;
                // Expected column order: 0 event id, 1 transport name, 2 and 3 the two longs, 4
                // encoding, 5 inline payload, 6 nullable code, 7 inline flag.
                while (cursor.moveToNext()) {
                    long eventId = cursor.getLong(0);
                    boolean inline = cursor.getInt(7) != 0;
                    u_2 builder = new u_2();
                    builder.f = new HashMap<>();
                    String transportName = cursor.getString(1);
                    if (transportName == null) {
                        throw new NullPointerException("Null transportName");
                    }
                    builder.a = transportName;
                    builder.d = cursor.getLong(2);
                    builder.e = cursor.getLong(3);
                    if (inline) {
                        String encodingName = cursor.getString(4);
                        // A null encoding name falls back to i.g.
                        p0.c_2 encoding = encodingName == null ? i.g : new p0.c_2(encodingName);
                        builder.c = new l_2(encoding, cursor.getBlob(5));
                    } else {
                        String encodingName = cursor.getString(4);
                        p0.c_2 encoding = encodingName == null ? i.g : new p0.c_2(encodingName);
                        // Chunks come back ordered by sequence_num, so joining them in read order
                        // rebuilds the stored payload. Chunks of 100, 100 and 50 bytes give a
                        // 250-byte array.
                        Cursor query = store.a().query("event_payloads", new String[]{"bytes"}, "event_id = ?", new String[]{String.valueOf(eventId)}, null, null, "sequence_num");
                        try {
                            ArrayList chunks = new ArrayList();
                            int size = 0;
                            while (query.moveToNext()) {
                                byte[] blob = query.getBlob(0);
                                chunks.add(blob);
                                size += blob.length;
                            }
                            byte[] payload = new byte[size];
                            int offset = 0;
                            for (int index = 0; index < chunks.size(); index++) {
                                byte[] chunk = (byte[]) chunks.get(index);
                                System.arraycopy(chunk, 0, payload, offset, chunk.length);
                                offset += chunk.length;
                            }
                            query.close();
                            builder.c = new l_2(encoding, payload);
                        } catch (Throwable th) {
                            query.close();
                            throw th;
                        }
                    }
                    if (!cursor.isNull(6)) {
                        builder.b = cursor.getInt(6);
                    }
                    events.add(new z0.b_2(eventId, transportContext, builder.c()));
                }
                return null;
            case 5:
                // Stores the event unless the database is full; payloads larger than the limit go to event_payloads in chunks
                s0.h_2 event = (s0.h_2) argument;
                l_2 payloadData = event.c;
                String eventName = event.a;
                s0.i destination = (s0.i) extra;
                SQLiteDatabase database = (SQLiteDatabase) obj;
                Integer zero = 0;
                long pageCount = store.a().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long pageSize = store.a().compileStatement("PRAGMA page_size").simpleQueryForLong();
                z0.a_2 config = store.e;
                // The size check runs before anything is written. With 4096-byte pages and 2560
                // pages the file holds 10485760 bytes. Once that reaches config.a, the event is
                // dropped, counted once as CACHE_FULL, and -1 is returned.
                if (pageCount * pageSize >= config.a) {
                    store.e(1L, cacheFull, eventName);
                    return -1L;
                }
                // An existing transport context row is reused. A new one starts with
                // next_request_ms 0 and gets Base64 extras only when extras are present.
                Long existingContextId = i.b(database, destination);
                long contextId;
                if (existingContextId != null) {
                    contextId = existingContextId.longValue();
                } else {
                    ContentValues contextValues = new ContentValues();
                    contextValues.put("backend_name", destination.a);
                    contextValues.put("priority", Integer.valueOf(C0.a_2.a(destination.c)));
                    contextValues.put("next_request_ms", zero);
                    byte[] extras = destination.b;
                    if (extras != null) {
                        contextValues.put("extras", Base64.encodeToString(extras, 0));
                    }
                    contextId = database.insert("transport_contexts", null, contextValues);
                }
                int maxBlobSize = config.e;
                byte[] bytes = payloadData.b;
                // Payloads up to config.e bytes stay inline. Larger ones leave an empty payload in
                // events and are stored in event_payloads instead.
                boolean storeInline = bytes.length <= maxBlobSize;
                ContentValues contentValues = new ContentValues();
                contentValues.put("context_id", Long.valueOf(contextId));
                contentValues.put("transport_name", eventName);
                contentValues.put("timestamp_ms", Long.valueOf(event.d));
                contentValues.put("uptime_ms", Long.valueOf(event.e));
                contentValues.put("payload_encoding", payloadData.a.a);
                contentValues.put("code", event.b);
                contentValues.put("num_attempts", zero);
                contentValues.put("inline", Boolean.valueOf(storeInline));
                contentValues.put("payload", storeInline ? bytes : new byte[0]);
                long insert = database.insert("events", null, contentValues);
                if (!storeInline) {
                    // Chunks are numbered from 1 to match the read order in kind 4. With 250 bytes
                    // and a limit of 100 this writes three chunks: bytes 0 to 100, 100 to 200 and
                    // 200 to 250.
                    int chunkCount = (int) Math.ceil(((double) bytes.length) / ((double) maxBlobSize));
                    for (int sequence = 1; sequence <= chunkCount; sequence++) {
                        byte[] copyOfRange = Arrays.copyOfRange(bytes, (sequence - 1) * maxBlobSize, Math.min(sequence * maxBlobSize, bytes.length));
                        ContentValues chunkValues = new ContentValues();
                        chunkValues.put("event_id", Long.valueOf(insert));
                        chunkValues.put("sequence_num", Integer.valueOf(sequence));
                        chunkValues.put("bytes", copyOfRange);
                        database.insert("event_payloads", null, chunkValues);
                    }
                }
                // Each metadata entry becomes one event_metadata row tied to the new event id.
                for (Iterator iterator = DesugarCollections.unmodifiableMap(event.f).entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ContentValues metadataValues = new ContentValues();
                    metadataValues.put("event_id", Long.valueOf(insert));
                    metadataValues.put("name", (String) entry.getKey());
                    metadataValues.put("value", (String) entry.getValue());
                    database.insert("event_metadata", null, metadataValues);
                }
                return Long.valueOf(insert);
            default:
                // Groups dropped-event counts by log source and adds the time window and storage metrics
                HashMap droppedByLogSource = (HashMap) argument;
                v_2 metricsBuilder = (v_2) extra;
                Cursor droppedCursor = (Cursor) obj;
                store.getClass();
                while (droppedCursor.moveToNext()) {
                    String logSource = droppedCursor.getString(0);
                    int reasonCode = droppedCursor.getInt(1);
                    c_2 reason = c_2.REASON_UNKNOWN;
                    // Stored codes 0 to 6 map to drop reasons. Any other code is logged and kept
                    // as REASON_UNKNOWN.
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            reason = c_2.MESSAGE_TOO_OLD;
                        } else if (reasonCode == 2) {
                            reason = cacheFull;
                        } else if (reasonCode == 3) {
                            reason = c_2.PAYLOAD_TOO_BIG;
                        } else if (reasonCode == 4) {
                            reason = c_2.MAX_RETRIES_REACHED;
                        } else if (reasonCode == 5) {
                            reason = c_2.INVALID_PAYLOD;
                        } else if (reasonCode == 6) {
                            reason = c_2.SERVER_ERROR;
                        } else {
                            P0.g_2.l("SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", reasonCode);
                        }
                    }
                    long count = droppedCursor.getLong(2);
                    // Counts for the same log source are collected in one list, in cursor order.
                    if (!droppedByLogSource.containsKey(logSource)) {
                        droppedByLogSource.put(logSource, new ArrayList());
                    }
                    ((List) droppedByLogSource.get(logSource)).add(new d_2(count, reason));
                }
                for (Map.Entry sourceEntry : (Set<Map.Entry>) droppedByLogSource.entrySet()) {
                    e_2 logSourceMetrics = new e_2((String) sourceEntry.getKey(), DesugarCollections.unmodifiableList((List) sourceEntry.getValue()));
                    ((ArrayList) metricsBuilder.d).add(logSourceMetrics);
                }
                long now = store.c.d();
                SQLiteDatabase db = store.a();
                // The time window runs from the last metrics upload to now, and the state is read
                // inside its own transaction.
                db.beginTransaction();
                v0.g_2 timeWindow;
                try {
                    Cursor stateCursor = db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]);
                    try {
                        stateCursor.moveToNext();
                        timeWindow = new v0.g_2(stateCursor.getLong(0), now);
                    } finally {
                        stateCursor.close();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                metricsBuilder.c = timeWindow;
                // Current storage use is page_count times page_size, reported against z0.a_2.f.a.
                long currentPageCount = store.a().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long currentPageSize = store.a().compileStatement("PRAGMA page_size").simpleQueryForLong();
                long maxCacheSize = z0.a_2.f.a;
                f_2 storageMetrics = new f_2(currentPageCount * currentPageSize, maxCacheSize);
                metricsBuilder.e = new v0.b_2(storageMetrics);
                metricsBuilder.b = (String) store.f.get();
                return new v0.a_2((v0.g_2) metricsBuilder.c, DesugarCollections.unmodifiableList((ArrayList) metricsBuilder.d), (v0.b_2) metricsBuilder.e, (String) metricsBuilder.b);
        }
    }

    @Override
    public o_2 b(Object obj) {
        FirebaseMessaging firebaseMessaging = (FirebaseMessaging) this.target;
        String scope = (String) this.extra;
        w_2 cachedToken = (w_2) this.argument;
        String token = (String) obj;
        m.f_2 tokenStore = FirebaseMessaging.d(firebaseMessaging.b);
        String subtype = firebaseMessaging.e();
        String appVersion = firebaseMessaging.i.b();
        // The write is synchronized on the token store so concurrent updates do not interleave,
        // and commit writes synchronously. The entry is keyed by subtype and scope and is skipped
        // when encoding returns null.
        synchronized (tokenStore) {
            String encoded = w_2.a(token, appVersion, System.currentTimeMillis());
            if (encoded != null) {
                SharedPreferences.Editor edit = ((SharedPreferences) tokenStore.b).edit();
                edit.putString(m.f_2.i(subtype, scope), encoded);
                edit.commit();
            }
        }
        // A new or changed token is broadcast for the default app only
        if (cachedToken == null || !token.equals(cachedToken.a)) {
            a1.g_2 app = firebaseMessaging.a_3;
            app.a();
            if ("[DEFAULT]".equals(app.b)) {
                // The debug line is logged only when the tag allows DEBUG, which is level 3.
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    app.a();
                    Log.d("FirebaseMessaging", "Invoking onNewToken for app: " + app.b);
                }
                Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN");
                intent.putExtra("token", token);
                new k_2(firebaseMessaging.b).b(intent);
            }
        }
        return N0.a_2.r(token);
    }

    /**
     * Logs at DEBUG, stores the event through kind 5 inside store.c, then calls scheduler.a.a for
     * the destination.
     */
    @Override
    public Object e() {
        x0.a_2 scheduler = (x0.a_2) this.target;
        s0.i destination = (s0.i) this.argument;
        s0.h_2 event = (s0.h_2) this.extra;
        i store = (i) scheduler.d;
        store.getClass();
        p0.d_2 priority = destination.c;
        String name = event.a;
        String backendName = destination.a;
        String tag = P0.g_2.t("SQLiteEventStore");
        if (Log.isLoggable(tag, 3)) {
            Log.d(tag, "Storing event with priority=" + priority + ", name=" + name + " for destination " + backendName);
        }
        ((Long) store.c(new PermissionRequestCallback(store, event, destination, 5))).longValue();
        scheduler.a.a(destination, 1, false);
        return null;
    }

    /**
     * Here the String parameter lands in extra, while the first constructor puts its second
     * argument in argument. The static type of the second argument picks the constructor, so a
     * String[] or an event reaches the first one.
     */
    public PermissionRequestCallback(Object obj, String str, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.extra = str;
        this.argument = obj2;
    }
}
