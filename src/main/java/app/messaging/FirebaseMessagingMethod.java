package app.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import org.json.JSONException;
import org.json.JSONObject;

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
            enabled = (Boolean) JSONUtilities.getBooleanOrDefault(args, "enable", Boolean.TRUE).get();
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
        com.google.firebase.messaging.FirebaseMessaging.getInstance().setAutoInitEnabled(enabledValue);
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
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(task -> callback.onGetToken(task.isSuccessful() ? task.getResult() : null, task.getException()));
                }
                break;
            }

            case 1: {
                FirebaseMessaging executor = messaging;
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callId);
                } else {
                    TokenCallback callback = new TokenCallback(executor, callId, 0);
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().deleteToken()
                            .addOnCompleteListener(task -> callback.onComplete(task.getException()));
                }
                break;
            }

            case 3: {
                ApiExecutor executor = messaging;
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callId);
                } else {
                    executor.dispatchEvent(callId, com.google.firebase.messaging.FirebaseMessaging.getInstance().isAutoInitEnabled());
                }
                break;
            }

            case 5: {
                ApiExecutor executor = messaging;
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callId);
                } else {
                    executor.dispatchEvent(callId, com.google.firebase.messaging.FirebaseMessaging.getInstance().deliveryMetricsExportToBigQueryEnabled());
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
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                            .addOnCompleteListener(task -> callback.onComplete(task.getException()));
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
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic(topic)
                            .addOnCompleteListener(task -> callback.onComplete(task.getException()));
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
                    enabled = ((Boolean) JSONUtilities.getBooleanOrDefault(args, "enable", Boolean.TRUE).get()).booleanValue();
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
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(enabled);
                    executor.dispatchEvent(callId);
                }
                break;
            }
        }
    }
}
