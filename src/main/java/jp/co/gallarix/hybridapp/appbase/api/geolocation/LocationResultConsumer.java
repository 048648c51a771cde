/*
 * Receives the result of an API 31+ getCurrentLocation request and answers the waiting JavaScript
 * callback. GeolocationMethod posts its timeout task on timeoutHandler, so accept removes that
 * task first. It then dispatches the position map, or error 1001 for a null location.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class LocationResultConsumer implements Consumer {
    /**
     * ジオロケーション
     */
    public final Geolocation geolocation;
    /**
     * コールバックID
     */
    public final String callbackId;
    /**
     * タイムアウトを通知するハンドラ
     */
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * 現在位置の取得結果を受け取るコンシューマー
     * @param geolocation ジオロケーション
     * @param callbackId コールバックID
     */
    public LocationResultConsumer(Geolocation geolocation, String callbackId) {
        this.geolocation = geolocation;
        this.callbackId = callbackId;
    }

    @Override
    public final void accept(Object object) {
        timeoutHandler.removeCallbacksAndMessages(null);
        final Location location = (Location) object;

        if (location != null) {
            geolocation.dispatchEvent(callbackId, Geolocation.toPositionMap(location));
        } else {
            geolocation.sendError(1001, callbackId);
        }
    }
}
