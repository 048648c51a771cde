/*
 * Keeps the messaging client's token, topics and flags in a private preferences file, and runs
 * token and topic work on one background thread.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Stand-in for the Firebase Cloud Messaging client, whose push service can't be reached here: only
 * the members the app calls. It keeps its settings, token and topics in the app's preferences. A
 * token is made once and kept until deleted; each new token is handed, as the real client does, to
 * the app's service for "com.google.firebase.MESSAGING_EVENT" (FirebaseMessagingService.onNewToken).
 */
public class FirebaseMessaging {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private final Context context;
    private final SharedPreferences preferences;

    private FirebaseMessaging(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    /**
     * The real client gets the application from its init provider; this one asks the process for it.
     */
    public static FirebaseMessaging getInstance() {
        try {
            // Each call makes a new object, unlike Firebase, whose getInstance returns the single
            // instance tied to the default app.
            return new FirebaseMessaging((Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Task<String> getToken() {
        return Tasks.call(EXECUTOR, () -> {
            String token = preferences.getString("token", null);
            if (token == null) {
                // The token is a random UUID made here, unlike Firebase, which obtains its token
                // from its server.
                token = UUID.randomUUID().toString();
                preferences.edit().putString("token", token).commit();
                sendNewToken(token);
            }
            return token;
        });
    }

    public Task<Void> deleteToken() {
        return Tasks.call(EXECUTOR, () -> {
            preferences.edit().remove("token").commit();
            return null;
        });
    }

    public boolean isAutoInitEnabled() {
        return preferences.getBoolean("auto_init", true);
    }

    public void setAutoInitEnabled(boolean enable) {
        preferences.edit().putBoolean("auto_init", enable).apply();
        if (enable) {
            getToken();
        }
    }

    public boolean deliveryMetricsExportToBigQueryEnabled() {
        return preferences.getBoolean("export_to_big_query", false);
    }

    public void setDeliveryMetricsExportToBigQuery(boolean enable) {
        preferences.edit().putBoolean("export_to_big_query", enable).apply();
    }

    public Task<Void> subscribeToTopic(String topic) {
        return updateTopics(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return updateTopics(topic, false);
    }

    private Task<Void> updateTopics(String topic, boolean subscribe) {
        return Tasks.call(EXECUTOR, () -> {
            if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
                throw new IllegalArgumentException("Invalid topic name: " + topic);
            }
            Set<String> topics = new HashSet<>(preferences.getStringSet("topics", new HashSet<>()));
            if (subscribe) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
            preferences.edit().putStringSet("topics", topics).commit();
            return null;
        });
    }

    private void sendNewToken(String token) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (!services.isEmpty()) {
            context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setClassName(context, services.get(0).serviceInfo.name).putExtra("token", token));
        }
    }
}
