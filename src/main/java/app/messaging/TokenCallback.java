package app.messaging;

import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

/**
 * Relays a task outcome back to the bridge for one callbackId.
 */
public final class TokenCallback implements FirebaseMessagingPlugin.OnCompleteListener, FirebaseMessagingPlugin.OnGetTokenListener {
    public final int kind;
    public final String callbackId;
    public final FirebaseMessaging messaging;

    public TokenCallback(FirebaseMessaging messaging, String callbackId, int kind) {
        this.kind = kind;
        this.messaging = messaging;
        this.callbackId = callbackId;
    }

    /**
     * Every kind behaves alike. A null exception dispatches a success event with no payload.
     * Otherwise the exception is converted with toApiError and sent as the response.
     */
    public final void onComplete(Exception exception) {
        switch(this.kind) {
        case 0:
            if (exception == null) {
                messaging.dispatchEvent(callbackId);
            } else {
                messaging.sendResponse(callbackId, FirebaseMessaging.toApiError(exception));
            }
            return;
        case 1:
            if (exception == null) {
                messaging.dispatchEvent(callbackId);
            } else {
                messaging.sendResponse(callbackId, FirebaseMessaging.toApiError(exception));
            }
            return;
        default:
            if (exception == null) {
                messaging.dispatchEvent(callbackId);
            } else {
                messaging.sendResponse(callbackId, FirebaseMessaging.toApiError(exception));
            }
            return;
        }
    }

    /**
     * Kind 2: a null exception dispatches the token.
     */
    public final void onGetToken(String token, Exception exception) {
        if (exception == null) {
            messaging.dispatchEvent(callbackId, token);
        } else {
            messaging.sendResponse(callbackId, FirebaseMessaging.toApiError(exception));
        }
    }
}
