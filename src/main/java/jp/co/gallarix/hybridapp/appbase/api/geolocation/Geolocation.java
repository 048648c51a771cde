/*
 * Backs the JavaScript geolocation API with Android's LocationManager; GeolocationMethod reads
 * each request and calls into this class, which holds the state shared across calls. A
 * current-position request runs in one of two ways. From API 31 it uses getCurrentLocation with
 * cancellationSignal and LocationResultConsumer; below that it uses SingleUpdateListener with
 * SingleUpdateTimeoutTask. Watches are LocationUpdatesListener objects stored in watchListeners by
 * watch id. Both listener kinds arm a main-looper timeout when a finite timeout is given and
 * disarm it on the first fix.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Geolocation  extends ApiExecutor {
    /**
     * Maps each active watch id to its LocationUpdatesListener. GeolocationMethod puts entries
     * after registration succeeds, and LocationUpdatesListener.stop removes them.
     */
    public final SparseArray watchListeners;
    /**
     * 現在位置の取得をキャンセルするためのシグナル
     */
    public CancellationSignal cancellationSignal;

    /**
     * ロケーションマネージャー
     */
    public LocationManager locationManager;
    public Geolocation(Context context) {
        super(context);

        watchListeners = new SparseArray<>();

        // locationManager is set only when the system service is a LocationManager; otherwise it
        // keeps its default null.
        final Object locationServiceObject = context.getSystemService(Context.LOCATION_SERVICE);

        if (locationServiceObject instanceof LocationManager) {
            locationManager = (LocationManager) locationServiceObject;
        }

        // The permission is looked up once, here, so both permissioned methods require
        // ACCESS_FINE_LOCATION if it is declared, else ACCESS_COARSE_LOCATION. If neither is
        // declared, the array holds a single null.
        final String[] permission = {getLocationPermission()};
        // The second argument is the id GeolocationMethod switches on: 0 current position, 1
        // watch, 2 clear watch, 3 status and 4 request authorization.
        registerNoArg("getAuthorizationStatus", new GeolocationMethod(this, 3));
        registerNoArg("requestAuthorization", new GeolocationMethod(this, 4));
        registerPermissionedObjectArgs("getCurrentPosition", new GeolocationMethod(this, 0), permission);
        registerPermissionedObjectArgs("watchPosition", new GeolocationMethod(this, 1), permission);
        registerObjectArgs("clearWatch", new GeolocationMethod(this, 2));
    }

    /**
     * AndroidのLocationオブジェクトからJavaScriptのPositionに対応するマップを生成します。
     *
     * @param location Locationオブジェクト
     * @return マップ
     */
    public static HashMap toPositionMap(Location location) {
        final HashMap<String, Object> coords = new HashMap();

        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("altitude", location.getAltitude());
        coords.put("accuracy", location.getAccuracy());
        // The vertical accuracy exists from API 26; before it the horizontal accuracy stands in.
        coords.put("altitudeAccuracy", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? location.getVerticalAccuracyMeters() : location.getAccuracy());
        coords.put("heading", location.getBearing());
        coords.put("speed", location.getSpeed());

        final HashMap<String, Object> result = new HashMap();

        result.put("coords", coords);
        Date date = new Date(location.getTime());
        // The fix time, in epoch milliseconds, becomes a string through the shared
        // JSONUtilities.dateFormat.
        result.put("timestamp", JSONUtilities.dateFormat.format(date));

        return result;
    }

    /**
     * GPS機能の使用許可状態を返します。
     *
     * @return 許可状態
     */
    public final int getPermissionStatus() {
        // The context is cast to Activity, so this requires the executor to have been built with
        // an Activity.
        final Activity currentActivity = (Activity) context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isPermissionDeclared(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        // Traced results: no declared location permission gives 5, granted gives 0, and denied
        // with a rationale to show gives 1. Any other denial, including a permission never asked
        // for, gives 4, the only status GeolocationMethod answers with a system request.
        String permission = getLocationPermission();

        if (permission == null) {
            return 5;
        } else {
            final int grantResult = ContextCompat.checkSelfPermission(currentActivity, permission);

            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                return 0;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission)) {
                return 1;
            } else {
                return 4;
            }
        }
    }

    /**
     * ACCESS_FINE_LOCATIONが宣言されている場合はACCESS_FINE_LOCATION、ACCESS_COARSE_LOCATIONのみが宣言されている場合はACCESS_COARSE_LOCATION、どちらも宣言されていない場合はnullを返します。
     *
     * @return locationPermission
     */
    public final String getLocationPermission() {
        final boolean isACCESS_COARSE_LOCATIONPermissionDeclared = isPermissionDeclared(Manifest.permission.ACCESS_COARSE_LOCATION);
        final boolean isACCESS_FINE_LOCATIONPermissionDeclared = isPermissionDeclared(Manifest.permission.ACCESS_FINE_LOCATION);

        if (isACCESS_FINE_LOCATIONPermissionDeclared) {
            return Manifest.permission.ACCESS_FINE_LOCATION;
        } else if (isACCESS_COARSE_LOCATIONPermissionDeclared) {
            return Manifest.permission.ACCESS_COARSE_LOCATION;
        } else {
            return null;
        }
    }

    /**
     * 現在位置の取得と、位置情報更新を停止します。
     */
    @Override
    public final void shutdown() {
        super.shutdown();
        // Cancelling aborts an API 31+ getCurrentLocation call still in flight, and the field is
        // cleared so the next request starts from null.
        final CancellationSignal signal = cancellationSignal;

        if (signal != null) {
            signal.cancel();
            cancellationSignal = null;
        }

        SparseArray listenerArray = watchListeners;

        // stop() removes its entry from watchListeners, so the loop runs from the end.
        for (int index = listenerArray.size() - 1; index >= 0; index--) {
            Geolocation.LocationUpdatesListener listener = (Geolocation.LocationUpdatesListener) listenerArray.get(listenerArray.keyAt(index));

            if (listener != null) {
                listener.stop();
            }
        }

        // The final clear() leaves the map empty whatever the loop removed.
        listenerArray.clear();
    }

    /**
     * 位置情報更新を停止します。
     */
    @Override
    public final void onDestroy() {
        // Unlike shutdown, this neither calls the superclass nor cancels a pending
        // current-position request. It only stops watches, and each stop sends onWatchStop.
        SparseArray listenerArray = watchListeners;

        for (int index = listenerArray.size() - 1; index >= 0; index--) {
            Geolocation.LocationUpdatesListener listener = (Geolocation.LocationUpdatesListener) listenerArray.get(listenerArray.keyAt(index));

            if (listener != null) {
                listener.stop();
            }
        }

        listenerArray.clear();
    }

    /**
     * 現在位置を取得（単発）するリスナ
     */
    public class SingleUpdateListener implements LocationListener {
        /**
         * コールバックID
         */
        public final String callbackId;
        /**
         * タイムアウトを通知するハンドラ
         */
        public final Handler timeoutHandler;

        public SingleUpdateListener(String callbackId, Looper looper, long timeout) {
            this.callbackId = callbackId;

            // GeolocationMethod passes the main looper here, so the timeout task runs on the same
            // thread that receives location callbacks.
            timeoutHandler = new Handler(looper);

            // An omitted timeout (Long.MAX_VALUE) means no timeout; onLocationChanged removes the task.
            if (timeout != Long.MAX_VALUE) {
                timeoutHandler.postDelayed(new SingleUpdateTimeoutTask(this, callbackId), timeout);
            }
        }

        /**
         * このリスナを保持するGeolocationを返します。
         */
        final Geolocation getGeolocation() {
            return Geolocation.this;
        }

        @Override
        public final void onLocationChanged(Location location) {
            // Removing every pending callback cancels the SingleUpdateTimeoutTask, so a fix and a
            // timeout are not both reported for one callback id.
            timeoutHandler.removeCallbacksAndMessages(null);
            // The position map is wrapped in a one-element array, the argument form passed to
            // dispatchEvent here.
            final Object[] arguments = new Object[]{toPositionMap(location)};
            dispatchEvent(callbackId, arguments);

            // Unregistering after the first fix keeps this a single-shot request.
            locationManager.removeUpdates(this);
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onProviderDisabled(String provider) {
        }
    }

    public class LocationUpdatesListener implements LocationListener {
        /**
         * Key of this listener in watchListeners, and the id reported to onWatchPosition and
         * onWatchStop.
         */
        public final int watchId;

        /**
         * タイムアウトを通知するハンドラ
         */
        public final TimeoutHandler timeoutHandler;
        /**
         * コールバックID
         */
        public String callbackId;

        /**
         * 位置情報の更新を監視するリスナ
         * @param callbackId コールバックID
         * @param watchId ウォッチID
         * @param looper Looper
         * @param timeout タイムアウト
         */
        public LocationUpdatesListener(String callbackId, int watchId, Looper looper, long timeout) {
            this.callbackId = callbackId;
            this.watchId = watchId;
            // Message 100 on this handler is the watch timeout, handled in handleMessage.
            timeoutHandler = new TimeoutHandler(looper);

            // Message 100 is the timeout; stop() and onLocationChanged remove it. An omitted timeout
            // (Long.MAX_VALUE) means no timeout.
            if (timeout != Long.MAX_VALUE) {
                timeoutHandler.sendEmptyMessageDelayed(100, timeout);
            }
        }

        public final void stop() {
            // The timeout is disarmed first so none arrives after the watch ends. Then updates and
            // the map entry are removed, and JavaScript finally receives onWatchStop with
            // {watchId}. Clearing, replacing, timing out, shutdown and onDestroy all end a watch
            // through here.
            timeoutHandler.removeMessages(100);

            locationManager.removeUpdates(this);
            watchListeners.remove(watchId);

            HashMap<String, Object> argumentsToSend = new HashMap();
            argumentsToSend.put("watchId", watchId);

            evaluateCallback("onWatchStop", argumentsToSend);        }

        @Override
        public final void onLocationChanged(Location location) {
            timeoutHandler.removeMessages(100);

            // The timeout only covers the wait for the first position. After it, the timer is gone
            // and callbackId is null, and each further fix goes only to onWatchPosition.
            callbackId = null;

            final HashMap<String, Object> argumentsToSend = new HashMap<>();
            argumentsToSend.put("watchId", watchId);
            argumentsToSend.put("position", toPositionMap(location));

            final Object[] arguments = new Object[]{argumentsToSend};

            // Example argument list for onWatchPosition: [{watchId: 3, position: {coords: {...},
            // timestamp: ...}}].
            evaluateCallback("onWatchPosition", arguments);
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onProviderDisabled(String provider) {
        }

        /**
         * 位置情報の更新のタイムアウトを処理するハンドラ
         */
        public class TimeoutHandler extends Handler {
            /**
             * タイムアウトを処理するハンドラを生成します。
             * @param looper Looper
             */
            public TimeoutHandler(Looper looper) {
                super(looper);
            }

            @Override
            public final void handleMessage(Message message) {
                switch (message.what) {
                    case 100:
                        // Example: watchPosition with timeout 5000 and no fix within 5000 ms sends
                        // error 1002 to the original callback id. stop() then unregisters the
                        // watch and sends onWatchStop.
                        final String callbackId = LocationUpdatesListener.this.callbackId;

                        if (callbackId != null) {
                            sendError(1002, callbackId);
                            LocationUpdatesListener.this.callbackId = null;
                        }

                        stop();
                        break;
                }
            }
        }
    }
}
