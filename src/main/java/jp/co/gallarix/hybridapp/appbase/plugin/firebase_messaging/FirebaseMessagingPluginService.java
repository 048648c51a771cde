/*
 * Bridges the push service's three callbacks to the listener sets of the plugin returned by
 * FirebaseMessaging.getPlugin(). A received message is flattened into a map, saved as JSON under a
 * fresh uuid, and then passed with that uuid to each message listener. New tokens and
 * deleted-message notices are only forwarded, never stored.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;

/**
 * Hands the push service's callbacks to the "firebase_messaging" plugin; without the plugin they are
 * dropped.
 */
public class FirebaseMessagingPluginService extends FirebaseMessagingService {
    /**
     * Stores the message under a new uuid, then tells the listeners.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The plugin is fetched again on every callback rather than kept, so a plugin made after
        // the service starts is still found.
        final FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (plugin == null) {
            return;
        }
        final HashMap<String, Object> remoteMessage = new HashMap<>();
        remoteMessage.put("messageId", message.getMessageId());
        remoteMessage.put("from", message.getFrom());
        // sentTime is stored as a long, as RemoteMessage returns it.
        remoteMessage.put("sentTime", message.getSentTime());
        // The data payload is copied into a new HashMap so the stored and dispatched map does not
        // share the RemoteMessage's own map.
        remoteMessage.put("data", new HashMap<>(message.getData()));

        // A random uuid is the store key, so two messages with the same messageId never overwrite
        // each other.
        final String uuid = UUID.randomUUID().toString();
        // The write happens under plugin.lock, and messageStore is checked inside the lock because
        // it is a plain public field.
        synchronized (plugin.lock) {
            if (plugin.messageStore != null) {
                plugin.messageStore.put(uuid, JSONUtilities.toJsonString(remoteMessage));
            }
        }
        // Listeners run after the write and outside the lock, on the service's callback thread, so
        // a listener can already read the message from the store by its uuid.
        for (FirebaseMessagingPlugin.OnMessageReceivedListener listener : plugin.messageListeners) {
            listener.onMessageReceived(uuid, remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        final FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (plugin != null) {
            for (FirebaseMessagingPlugin.OnNewTokenListener listener : plugin.newTokenListeners) {
                listener.onNewToken(token);
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        final FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();
        if (plugin != null) {
            for (FirebaseMessagingPlugin.OnDeletedMessagesListener listener : plugin.deletedMessagesListeners) {
                listener.onDeletedMessages();
            }
        }
    }
}
