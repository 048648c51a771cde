/*
 * Shared state for the "firebase_messaging" plugin, used by the push service and by whatever code
 * registers listeners. FirebaseMessagingPluginService writes each incoming message into
 * messageStore while holding lock, then walks messageListeners. Token and deleted-messages events
 * go only to their listener sets and are never stored. The store is opened once, in the
 * constructor, under the app's files directory.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * The plugin "firebase_messaging": the received messages kept by uuid, and the listeners that
 * FirebaseMessagingPluginService tells.
 */
public class FirebaseMessagingPlugin implements IPluginBase {
    public interface OnNewTokenListener {
        void onNewToken(String token);
    }

    public interface OnMessageReceivedListener {
        /**
         * remoteMessage holds the keys messageId, from, sentTime and data, as
         * FirebaseMessagingPluginService builds it.
         */
        void onMessageReceived(String uuid, HashMap remoteMessage);
    }

    public interface OnDeletedMessagesListener {
        void onDeletedMessages();
    }

    /**
     * A null exception means success.
     */
    public interface OnCompleteListener {
        void onComplete(Exception exception);
    }

    public interface OnGetTokenListener {
        void onGetToken(String token, Exception exception);
    }

    /**
     * Copy-on-write sets let the service iterate a snapshot while other threads add or remove
     * listeners, and a listener added twice is kept once.
     */
    public final Set<OnNewTokenListener> newTokenListeners = new CopyOnWriteArraySet<>();
    public final Set<OnMessageReceivedListener> messageListeners = new CopyOnWriteArraySet<>();
    public final Set<OnDeletedMessagesListener> deletedMessagesListeners = new CopyOnWriteArraySet<>();
    /**
     * Guards messageStore.
     */
    public final Object lock = new Object();
    /**
     * Each received message as JSON, by uuid.
     */
    public LevelDB messageStore;

    public FirebaseMessagingPlugin(Context context) {
        // The store lives in the folder "firebase_messaging" under getFilesDir(), so messages
        // outlast the process.
        this.messageStore = LevelDB.open(new File(context.getFilesDir(), "firebase_messaging").getPath(), new LevelDB.Options(true));
    }
}
