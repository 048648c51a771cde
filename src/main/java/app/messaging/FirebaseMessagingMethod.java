package app.messaging;

import executors.CallbackExecutor;

import autoinit.AutoInitState;

import tasks.ContinuationListener;
import tasks.ExecutorHolder;
import tasks.ResultTask;
import tasks.TaskSource;

import appcore.AppInstance;

import android.content.SharedPreferences;

import events.EventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Executors;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import jobs.MessagingJob;
import jobs.TopicJob;

import handlers.ApplicationTerminator;
import relays.ActivityResultRelay;
import arrays.FloatArrays;
import settings.MessagingSettings;
import subscription.EventSubscriber;
import threads.NamingThreadFactory;

/**
 * The kind field selects the operation. Error code 1 means the arguments could not be read, and
 * 1000 means FirebaseMessaging.getPlugin() returned null. Every outcome is reported against the
 * caller's callId.
 */
public final class FirebaseMessagingMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final int kind;
    public final FirebaseMessaging messaging;

    public FirebaseMessagingMethod(FirebaseMessaging messaging, int kind) {
        this.kind = kind;
        this.messaging = messaging;
    }

    /**
     * "enable" defaults to true when absent. Arguments are read before the plugin check, so a bad
     * argument yields 1 even when there is no plugin.
     */
    private final void setAutoInitEnabled(String callId, JSONObject args) {
        Boolean enabled;
        boolean enabledValue;
        ApiExecutor executor;
        executor = messaging;
        try {
            enabled = (Boolean) JSONUtilities.getBooleanOrDefault(args, "enable", Boolean.valueOf(true)).get();
            enabledValue = enabled.booleanValue();
        } catch (JSONException e) {
            executor.sendError(1, callId);
            return;
        } catch (NoSuchElementException e) {
            executor.sendError(1, callId);
            return;
        }
        if (FirebaseMessaging.getPlugin() == null) {
            executor.sendError(1000, callId);
            return;
        }
        AutoInitState autoInit = com.google.firebase.messaging.FirebaseMessaging.getInstance().e;
        // These steps run in order under the auto-init state's monitor: initialize, detach the
        // change handler, persist the flag, then record enabledOverride.
        synchronized (autoInit) {
            autoInit.ensureInitialized();
            // The handler is unsubscribed and cleared so it no longer receives events from the
            // subscriber after an explicit value is set.
            ApplicationTerminator changeHandler = (ApplicationTerminator) autoInit.changeHandler;
            if (changeHandler != null) {
                ((EventDispatcher) (EventSubscriber) autoInit.subscriber).unsubscribe(changeHandler);
                autoInit.changeHandler = null;
            }
            AppInstance app = ((com.google.firebase.messaging.FirebaseMessaging) autoInit.messaging).a_3;
            app.ensureActive();
            // Stored under "auto_init" in the "com.google.firebase.messaging" preferences. apply()
            // updates memory at once and writes to disk in the background.
            SharedPreferences.Editor editor = app.context.getSharedPreferences("com.google.firebase.messaging", 0).edit();
            editor.putBoolean("auto_init", enabledValue);
            editor.apply();
            if (enabledValue) {
                ((com.google.firebase.messaging.FirebaseMessaging) autoInit.messaging).j();
            }
            autoInit.enabledOverride = enabled;
        }
        // The reply is sent only after the monitor is released.
        executor.dispatchEvent(callId);
    }

    /**
     * Operations without arguments. Every branch checks for the plugin first and answers 1000 when
     * it is missing.
     */
    @Override
    public final void invoke(String callId) {
        switch (kind) {
            default: {
                ApiExecutor executor = messaging;
                FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
                if (plugin == null) {
                    executor.sendError(1000, callId);
                    return;
                } else {
                    ArrayList messages = new ArrayList();
                    HashMap storedMessages = new HashMap();
                    // Only the reads from the store happen under plugin.lock, and the reply is
                    // built after the lock is released. A null store yields an empty list.
                    synchronized (plugin.lock) {
                        LevelDB store = plugin.messageStore;
                        if (store != null) {
                            ArrayList keys = store.keyStrings();
                            int index = 0;
                            for (int size = keys.size(); index < size; index++) {
                                String uuid = (String) keys.get(index);
                                String json = plugin.messageStore.get(uuid);
                                // Entries whose JSON is gone or does not parse are skipped rather
                                // than failing the whole call.
                                if (json != null) {
                                    Object remoteMessage = JSONUtilities.parseValue(json);
                                    if (remoteMessage != null) {
                                        storedMessages.put(uuid, remoteMessage);
                                    }
                                }
                            }
                        }
                    }
                    // The order follows HashMap iteration, not the store's key order. Each item
                    // carries "uuid" and "remoteMessage".
                    for (Map.Entry entry : (Set<Map.Entry>) storedMessages.entrySet()) {
                        HashMap item = new HashMap();
                        item.put("uuid", entry.getKey());
                        item.put("remoteMessage", entry.getValue());
                        messages.add(item);
                    }
                    executor.dispatchEvent(callId, messages);
                }
                return;
            }

            case 0: {
                FirebaseMessaging executor = messaging;
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callId);
                } else {
                    TokenCallback callback = new TokenCallback(executor, callId, 2);
                    com.google.firebase.messaging.FirebaseMessaging firebase = com.google.firebase.messaging.FirebaseMessaging.getInstance();
                    TaskSource source = new TaskSource();
                    firebase.f.execute(new MessagingJob(firebase, source, 0));
                    source.task.addListener(new ActivityResultRelay(2, callback));
                }
                break;
            }

            case 1: {
                FirebaseMessaging executor = messaging;
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callId);
                } else {
                    TokenCallback callback = new TokenCallback(executor, callId, 0);
                    com.google.firebase.messaging.FirebaseMessaging firebase = com.google.firebase.messaging.FirebaseMessaging.getInstance();
                    ResultTask task;
                    // When f() returns null, no job runs. A completed task with a null result
                    // still drives the callback.
                    if (firebase.f() == null) {
                        task = FloatArrays.completedTask(null);
                    } else {
                        TaskSource source = new TaskSource();
                        // Each call creates a new single-thread executor whose thread is named
                        // "Firebase-Messaging-Network-Io".
                        Executors.newSingleThreadExecutor(new NamingThreadFactory("Firebase-Messaging-Network-Io")).execute(new MessagingJob(firebase, source, 1));
                        task = source.task;
                    }
                    task.addListener(new ActivityResultRelay(0, callback));
                }
                break;
            }

            case 3: {
                ApiExecutor executor = messaging;
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callId);
                } else {
                    // Replies with the boolean from the auto-init state's isEnabled().
                    executor.dispatchEvent(callId, com.google.firebase.messaging.FirebaseMessaging.getInstance().e.isEnabled());
                }
                break;
            }

            case 5: {
                ApiExecutor executor = messaging;
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callId);
                } else {
                    // getInstance() runs before the setting is read, and its result is not kept.
                    com.google.firebase.messaging.FirebaseMessaging.getInstance();
                    executor.dispatchEvent(callId, MessagingSettings.currentValue());
                }
                break;
            }
        }
    }

    /**
     * Operations that take a JSON argument object. Apart from the default branch, arguments are
     * parsed before the plugin check.
     */
    @Override
    public final void invoke(String callId, JSONObject args) {
        switch (kind) {
            default: {
                // Deletes one saved message by "uuid". A missing or unreadable "uuid" gives error
                // 1. A null store or an unknown uuid still reports success.
                ApiExecutor executor = messaging;
                FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
                if (plugin == null) {
                    executor.sendError(1000, callId);
                    break;
                } else {
                    String uuid;
                    try {
                        uuid = (String) JSONUtilities.getOptionalStringOption("uuid", args).get();
                    } catch (JSONException e) {
                        executor.sendError(1, callId);
                        return;
                    } catch (NoSuchElementException e) {
                        executor.sendError(1, callId);
                        return;
                    }
                    // plugin.lock orders this delete against the listing in invoke(String).
                    synchronized (plugin.lock) {
                        LevelDB store = plugin.messageStore;
                        if (store != null) {
                            store.delete(uuid);
                        }
                    }
                }
                executor.dispatchEvent(callId);
                break;
            }

            case 7: {
                FirebaseMessaging executor = messaging;
                String topic;
                try {
                    // "topic" is required. Absent or malformed input gives error 1 before the
                    // plugin is checked.
                    topic = (String) JSONUtilities.getOptionalStringOption("topic", args).get();
                } catch (JSONException e) {
                    executor.sendError(1, callId);
                    return;
                } catch (NoSuchElementException e) {
                    executor.sendError(1, callId);
                    return;
                }
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callId);
                    return;
                } else {
                    TokenCallback callback = new TokenCallback(executor, callId, 1);
                    ResultTask subscriberTask = com.google.firebase.messaging.FirebaseMessaging.getInstance().h;
                    TopicJob job = new TopicJob(1, topic);
                    CallbackExecutor callbackExecutor = ExecutorHolder.callbackExecutor;
                    ResultTask result = new ResultTask();
                    ContinuationListener listener = new ContinuationListener(callbackExecutor, job, result);
                    // The listener is enqueued before flushIfComplete() is called, so a subscriber
                    // task that has already finished still runs the job on
                    // ExecutorHolder.callbackExecutor.
                    subscriberTask.listeners.enqueue(listener);
                    subscriberTask.flushIfComplete();
                    result.addListener(new ActivityResultRelay(3, callback));
                    break;
                }
            }
            case 6: {
                FirebaseMessaging executor = messaging;
                String topic;
                try {
                    topic = (String) JSONUtilities.getOptionalStringOption("topic", args).get();
                } catch (JSONException e) {
                    executor.sendError(1, callId);
                    return;
                } catch (NoSuchElementException e) {
                    executor.sendError(1, callId);
                    return;
                }
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callId);
                    return;
                } else {
                    TokenCallback callback = new TokenCallback(executor, callId, 3);
                    ResultTask subscriberTask = com.google.firebase.messaging.FirebaseMessaging.getInstance().h;
                    TopicJob job = new TopicJob(0, topic);
                    CallbackExecutor callbackExecutor = ExecutorHolder.callbackExecutor;
                    ResultTask result = new ResultTask();
                    ContinuationListener listener = new ContinuationListener(callbackExecutor, job, result);
                    // Same enqueue-then-flush order as the other topic branch, with TopicJob kind
                    // 0 instead of 1.
                    subscriberTask.listeners.enqueue(listener);
                    subscriberTask.flushIfComplete();
                    result.addListener(new ActivityResultRelay(1, callback));
                    break;
                }
            }
            case 2:
                setAutoInitEnabled(callId, args);
                break;

            case 4: {
                ApiExecutor executor = messaging;
                boolean enabled;
                try {
                    // "enable" defaults to true when absent.
                    enabled = ((Boolean) JSONUtilities.getBooleanOrDefault(args, "enable", Boolean.valueOf(true)).get()).booleanValue();
                } catch (JSONException e) {
                    executor.sendError(1, callId);
                    return;
                } catch (NoSuchElementException e) {
                    executor.sendError(1, callId);
                    return;
                }
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callId);
                } else {
                    com.google.firebase.messaging.FirebaseMessaging firebase = com.google.firebase.messaging.FirebaseMessaging.getInstance();
                    AppInstance app = AppInstance.getDefault();
                    app.ensureActive();
                    // Saved as "export_to_big_query" in the same preferences file used for
                    // "auto_init".
                    SharedPreferences.Editor editor = app.context.getSharedPreferences("com.google.firebase.messaging", 0).edit();
                    editor.putBoolean("export_to_big_query", enabled);
                    editor.apply();
                    FloatArrays.update(firebase.b, firebase.c, firebase.i());
                    executor.dispatchEvent(callId);
                }
                break;
            }
        }
    }
}
