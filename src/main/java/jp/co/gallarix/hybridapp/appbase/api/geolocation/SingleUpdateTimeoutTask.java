/*
 * Runs when a single position request below API 31 times out. It sends error 1002 to the callback
 * and unregisters the listener so a late fix is not also delivered.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

public final class SingleUpdateTimeoutTask implements Runnable {
    public final Geolocation.SingleUpdateListener listener;
    /**
     * コールバックID
     */
    public final String callbackId;

    /**
     * 現在地取得タイムアウトタスク
     * @param listener 位置取得リスナー
     * @param callbackId コールバックID
     */
    public SingleUpdateTimeoutTask(Geolocation.SingleUpdateListener listener, String callbackId) {
        this.listener = listener;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        final Geolocation geolocation = listener.getGeolocation();

        geolocation.sendError(1002, callbackId);
        geolocation.locationManager.removeUpdates(listener);
    }
}
