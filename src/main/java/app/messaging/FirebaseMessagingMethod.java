/*
 * Carries out one bridge call against the Firebase Messaging SDK, chosen by the kind fixed at
 * construction, and reports the outcome through the messaging executor under the caller's
 * callbackId. The no-argument invoke handles token fetch and delete and two setting reads, while
 * the JSON-argument invoke handles setting writes and topic changes; in each, any other kind falls
 * to default, which lists or deletes stored messages. Every branch checks that
 * FirebaseMessaging.getPlugin() is non-null before touching the SDK or the store; asynchronous SDK
 * tasks hand their outcome to a TokenCallback that reports later, and stored messages are read and
 * deleted only while holding the plugin's lock.
 */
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
 * caller's callbackId.
 */
public final class FirebaseMessagingMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    /**
     * The numbering differs between the two invoke methods: kind 2 is an auto-init write when
     * called with arguments but, without arguments, falls into the message-listing default.
     */
    public final int kind;
    /**
     * Receives every sendError and dispatchEvent and is also used as an ApiExecutor; its type
     * shares a simple name with the SDK class, which is why the SDK calls are fully qualified.
     */
    public final FirebaseMessaging messaging;

    public FirebaseMessagingMethod(FirebaseMessaging messaging, int kind) {
        this.kind = kind;
        this.messaging = messaging;
    }

    /**
     * The enable flag defaults to true when absent; arguments are parsed before the plugin check,
     * so malformed input reports error 1 even when no plugin is loaded.
     */
    private final void setAutoInitEnabled(String callbackId, JSONObject args) {
        Boolean enabled;
        boolean enabledValue;
        ApiExecutor executor;
        executor = messaging;
        try {
            // get() throws NoSuchElementException when the helper yields no value, so that failure
            // and a JSONException both map to the same argument error.
            enabled = (Boolean) JSONUtilities.getBooleanOrDefault(args, "enable", Boolean.TRUE).get();
            enabledValue = enabled.booleanValue();
        } catch (JSONException e) {
            executor.sendError(1, callbackId);
            return;
        } catch (NoSuchElementException e) {
            executor.sendError(1, callbackId);
            return;
        }
        if (FirebaseMessaging.getPlugin() == null) {
            executor.sendError(1000, callbackId);
            return;
        }
        com.google.firebase.messaging.FirebaseMessaging.getInstance().setAutoInitEnabled(enabledValue);
        executor.dispatchEvent(callbackId);
    }

    @Override
    public final void invoke(String callbackId) {
        // Kinds 0, 1, 3 and 5 have their own cases; every other kind, including 2 and 4, lists
        // stored messages here.
        switch (kind) {
            default: {
                ApiExecutor executor = messaging;
                FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
                if (plugin == null) {
                    executor.sendError(1000, callbackId);
                    return;
                } else {
                    ArrayList messages = new ArrayList();
                    HashMap storedMessages = new HashMap();
                    // Only the snapshot into storedMessages runs under plugin.lock; the response
                    // list is built after the lock is released, so the lock is held no longer than
                    // the store reads take.
                    synchronized (plugin.lock) {
                        LevelDB store = plugin.messageStore;
                        if (store != null) {
                            // Keys whose value is missing or whose JSON parses to null are
                            // skipped; a null store leaves the map empty, so an empty list is
                            // dispatched.
                            ArrayList keys = store.keyStrings();
                            int index = 0;
                            for (int size = keys.size(); index < size; index++) {
                                String uuid = (String) keys.get(index);
                                String json = plugin.messageStore.get(uuid);
                                if (json != null) {
                                    Object remoteMessage = JSONUtilities.parseValue(json);
                                    if (remoteMessage != null) {
                                        storedMessages.put(uuid, remoteMessage);
                                    }
                                }
                            }
                        }
                    }
                    // Each entry becomes an item holding uuid and remoteMessage; since
                    // storedMessages is a HashMap, list order need not follow the store's key
                    // order. Example: keys a and b where only a holds JSON give one item, for a.
                    for (Map.Entry entry : (Set<Map.Entry>) storedMessages.entrySet()) {
                        HashMap item = new HashMap();
                        item.put("uuid", entry.getKey());
                        item.put("remoteMessage", entry.getValue());
                        messages.add(item);
                    }
                    executor.dispatchEvent(callbackId, messages);
                }
                return;
            }

            case 0: {
                FirebaseMessaging executor = messaging;
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callbackId);
                } else {
                    // onGetToken is called directly from the listener. The result is read only for
                    // a successful task, because getResult throws for a failed one; on failure the
                    // token is null and the exception is reported instead.
                    TokenCallback callback = new TokenCallback(executor, callbackId, 2);
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(task -> callback.onGetToken(task.isSuccessful() ? task.getResult() : null, task.getException()));
                }
                break;
            }

            case 1: {
                FirebaseMessaging executor = messaging;
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callbackId);
                } else {
                    // deleteToken and both topic calls report through onComplete, which sends
                    // success with no payload or the converted exception, whatever kind the
                    // callback holds.
                    TokenCallback callback = new TokenCallback(executor, callbackId, 0);
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().deleteToken()
                            .addOnCompleteListener(task -> callback.onComplete(task.getException()));
                }
                break;
            }

            case 3: {
                ApiExecutor executor = messaging;
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callbackId);
                } else {
                    // Cases 3 and 5 read a setting synchronously and dispatch the boolean at once,
                    // with no callback.
                    executor.dispatchEvent(callbackId, com.google.firebase.messaging.FirebaseMessaging.getInstance().isAutoInitEnabled());
                }
                break;
            }

            case 5: {
                ApiExecutor executor = messaging;
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callbackId);
                } else {
                    executor.dispatchEvent(callbackId, com.google.firebase.messaging.FirebaseMessaging.getInstance().deliveryMetricsExportToBigQueryEnabled());
                }
                break;
            }
        }
    }

    @Override
    public final void invoke(String callbackId, JSONObject args) {
        // Kinds 2, 4, 6 and 7 have their own cases; every other kind deletes one stored message by
        // uuid here.
        switch (kind) {
            default: {
                ApiExecutor executor = messaging;
                FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
                // Unlike the other branches, the plugin is checked before the arguments are
                // parsed, so a missing plugin reports 1000 even for bad input.
                if (plugin == null) {
                    executor.sendError(1000, callbackId);
                    break;
                } else {
                    String uuid;
                    try {
                        uuid = (String) JSONUtilities.getOptionalStringOption("uuid", args).get();
                    } catch (JSONException e) {
                        executor.sendError(1, callbackId);
                        return;
                    } catch (NoSuchElementException e) {
                        executor.sendError(1, callbackId);
                        return;
                    }
                    // The delete runs under the same lock the listing uses; if the store is null
                    // nothing is deleted, yet success is still dispatched.
                    synchronized (plugin.lock) {
                        LevelDB store = plugin.messageStore;
                        if (store != null) {
                            store.delete(uuid);
                        }
                    }
                }
                executor.dispatchEvent(callbackId);
                break;
            }

            case 7: {
                FirebaseMessaging executor = messaging;
                String topic;
                try {
                    topic = (String) JSONUtilities.getOptionalStringOption("topic", args).get();
                } catch (JSONException e) {
                    executor.sendError(1, callbackId);
                    return;
                } catch (NoSuchElementException e) {
                    executor.sendError(1, callbackId);
                    return;
                }
                // Every path of this case returns or breaks, so control never falls through into
                // case 6.
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callbackId);
                    return;
                } else {
                    // The SDK task completes asynchronously, so its outcome reaches the caller
                    // through the callback, possibly after invoke has returned.
                    TokenCallback callback = new TokenCallback(executor, callbackId, 1);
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
                    executor.sendError(1, callbackId);
                    return;
                } catch (NoSuchElementException e) {
                    executor.sendError(1, callbackId);
                    return;
                }
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callbackId);
                    return;
                } else {
                    TokenCallback callback = new TokenCallback(executor, callbackId, 3);
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic(topic)
                            .addOnCompleteListener(task -> callback.onComplete(task.getException()));
                    break;
                }
            }
            case 2:
                setAutoInitEnabled(callbackId, args);
                break;

            case 4: {
                ApiExecutor executor = messaging;
                boolean enabled;
                try {
                    // Parsed the same way as in setAutoInitEnabled: a missing enable flag means
                    // true, and parsing comes before the plugin check.
                    enabled = ((Boolean) JSONUtilities.getBooleanOrDefault(args, "enable", Boolean.TRUE).get()).booleanValue();
                } catch (JSONException e) {
                    executor.sendError(1, callbackId);
                    return;
                } catch (NoSuchElementException e) {
                    executor.sendError(1, callbackId);
                    return;
                }
                if (FirebaseMessaging.getPlugin() == null) {
                    executor.sendError(1000, callbackId);
                } else {
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(enabled);
                    executor.dispatchEvent(callbackId);
                }
                break;
            }
        }
    }
}
