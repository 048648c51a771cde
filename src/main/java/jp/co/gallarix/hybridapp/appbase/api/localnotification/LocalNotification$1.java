package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Turns an activity result into a single boolean event for alertId: true on a result, false on
 * cancel.
 */
class LocalNotification$1 implements ApiExecutor.ActivityResultCallback {
    public final LocalNotification localNotification;
    public final String alertId;

    public LocalNotification$1(LocalNotification localNotification, String alertId) {
        this.localNotification = localNotification;
        this.alertId = alertId;
    }

    @Override
    public final void onResult(Intent intent) {
        Object[] result = {Boolean.TRUE};
        localNotification.dispatchEvent(alertId, result);
    }

    @Override
    public final void onCancel() {
        Object[] result = {Boolean.FALSE};
        localNotification.dispatchEvent(alertId, result);
    }

    @Override
    public final void onComplete() {
        // do nothing
    }
}
