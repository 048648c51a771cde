/*
 * Exposes Firebase Cloud Messaging calls to the bridge and forwards messaging callbacks to it as
 * events. The constructor maps ten API names to FirebaseMessagingMethod indexes 0 to 9. When the
 * plugin registered as 'firebase_messaging' exists, it also adds this object to the plugin's
 * token, message and deleted-messages listener lists. Each callback builds a payload and
 * dispatches it only while the bridge reference is set and not cleared. shutdown takes this object
 * out of those lists before the superclass shuts down.
 */
package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

import app.messaging.FirebaseMessagingMethod;

import android.content.Context;

import java.lang.ref.Reference;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

public class FirebaseMessaging  extends ApiExecutor  implements FirebaseMessagingPlugin.OnNewTokenListener, FirebaseMessagingPlugin.OnMessageReceivedListener, FirebaseMessagingPlugin.OnDeletedMessagesListener {
    public FirebaseMessaging(Context context) {
        super(context);
        registerNoArg("getFcmToken", new FirebaseMessagingMethod(this, 0));
        registerNoArg("deleteToken", new FirebaseMessagingMethod(this, 1));
        registerObjectArgs("setAutoInitEnabled", new FirebaseMessagingMethod(this, 2));
        registerNoArg("isAutoInitEnabled", new FirebaseMessagingMethod(this, 3));
        registerObjectArgs("setDeliveryMetricsExportToBigQuery", new FirebaseMessagingMethod(this, 4));
        registerNoArg("deliveryMetricsExportToBigQueryEnabled", new FirebaseMessagingMethod(this, 5));
        registerObjectArgs("subscribeToTopic", new FirebaseMessagingMethod(this, 6));
        registerObjectArgs("unsubscribeFromTopic", new FirebaseMessagingMethod(this, 7));
        registerNoArg("getMessages", new FirebaseMessagingMethod(this, 8));
        registerObjectArgs("deleteMessage", new FirebaseMessagingMethod(this, 9));

        // Without the plugin at construction time, this executor is not added to any listener list
        // here.
        final FirebaseMessagingPlugin plugin = getPlugin();

        if (null != plugin) {
            plugin.newTokenListeners.add(this);
            plugin.messageListeners.add(this);
            plugin.deletedMessagesListeners.add(this);
        }
    }

    /**
     * JVM上で発生した例外をAPIエラーに変換します。
     *
     * @param exception JVM上で発生した例外
     * @return APIエラー
     */
    public static ApiError toApiError(Exception exception) {
        // Every converted exception uses code 1001, and a null exception gives a null message
        // instead of throwing.
        return new ApiError(1001, exception != null ? exception.getMessage() : null);
    }

    /**
     * 名前が'firebase_messaging'であるプラグインを取得します。
     *
     * @return プラグイン
     */
    public static FirebaseMessagingPlugin getPlugin() {
        final IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        // Null is returned both when no plugin has that name and when the plugin found is not a
        // FirebaseMessagingPlugin, so callers must check for null.
        return plugin instanceof FirebaseMessagingPlugin ? (FirebaseMessagingPlugin) plugin : null;
    }

    @Override
    public final void onMessageReceived(String uuid, HashMap remoteMessage) {
        final HashMap<String, Object> payload = new HashMap();

        payload.put("uuid", uuid);
        payload.put("remoteMessage", remoteMessage);

        // The field is copied to a local so the null check and get() see the same Reference. get()
        // returns null once the referent has been cleared, and in that case the event is dropped.
        final Reference<ApiBridge> bridgeRef = this.bridgeRef;

        if (null != bridgeRef) {
            final ApiBridge bridge = bridgeRef.get();

            if (null != bridge) {
                bridge.dispatchEvent("firebase_messaging_message_received", payload);
            }
        }
    }

    @Override
    public final void onNewToken(String token) {
        final HashMap<String, Object> payload = new HashMap();
        payload.put("token", token);

        final Reference<ApiBridge> bridgeRef = this.bridgeRef;

        if (null != bridgeRef) {
            final ApiBridge bridge = bridgeRef.get();

            if (null != bridge) {
                bridge.dispatchEvent("firebase_messaging_new_token", payload);
            }
        }
    }

    @Override
    public final void onDeletedMessages() {
        final Reference<ApiBridge> bridgeRef = this.bridgeRef;

        if (null != bridgeRef) {
            final ApiBridge bridge = bridgeRef.get();

            if (null != bridge) {
                // This event carries no payload, so the bridge receives null as its data.
                bridge.dispatchEvent("firebase_messaging_deleted_messages", null);
            }
        }
    }

    /**
     * プラグインのOnMessageReceivedListenerなどへの参照を解除します。
     */
    @Override
    public final void shutdown() {
        final FirebaseMessagingPlugin plugin = getPlugin();

        if (null != plugin) {
            // Removal mirrors the three additions in the constructor, so the plugin no longer
            // holds or calls this executor after shutdown.
            plugin.newTokenListeners.remove(this);
            plugin.messageListeners.remove(this);
            plugin.deletedMessagesListeners.remove(this);
        }
        super.shutdown();
    }
}
