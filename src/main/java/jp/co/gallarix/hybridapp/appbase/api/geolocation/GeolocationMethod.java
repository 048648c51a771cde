/*
 * Carries out each geolocation API call for Geolocation, one instance per registered name, with
 * methodId choosing the behaviour. The no-argument entry point reports the permission status (id
 * 3) or requests the location permission through the bridge (id 4). The object entry point gets
 * one position (id 0), starts a watch (id 1) or clears one (any other id). Those calls answer
 * error 1 for invalid parameters, 1000 without permission, 1001 when location or every provider is
 * off, and 1002 on timeout. From API 31 it uses LocationRequest with a named provider; below that,
 * Criteria-based LocationManager calls.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import app.notification.PermissionRequestCallback;

import android.Manifest;
import android.location.Criteria;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;
import android.util.SparseArray;

import androidx.core.location.LocationManagerCompat;

import java.lang.ref.Reference;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ActivityResultRelay;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeolocationMethod  implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {
    public GeolocationMethod(final Geolocation geolocation, final int methodId) {
        this.methodId = methodId;
        this.geolocation = geolocation;
    }

    /**
     * メソッドID
     */
    public final int methodId;
    /**
     * ジオロケーション
     */
    public final Geolocation geolocation;

    @Override
    public void invoke(final String callbackId) {
        final Geolocation geolocation = this.geolocation;

        switch (methodId) {
            case 3:
                // Id 3 only reports the status number from getPermissionStatus, for example 0 when
                // granted or 5 when no location permission is declared.
                final int status = geolocation.getPermissionStatus();
                geolocation.dispatchEvent(callbackId, status);
                break;
            default:
                // Any other no-arg id requests authorization. Only status 4 triggers a system
                // request; every other status is answered at once below.
                final int permissionStatus = geolocation.getPermissionStatus();

                if (4 == permissionStatus) {
                    final String locationPermission = geolocation.getLocationPermission();

                    if (locationPermission != null) {
                        final String[] permissions = new String[]{locationPermission};
                        // The callback receives the executor, the permission, the callback id and
                        // the number 1, and ActivityResultRelay wraps it with the number 8. This
                        // method itself sends no reply on this path.
                        final PermissionRequestCallback permissionRequestCallback = new PermissionRequestCallback(
                            geolocation, locationPermission, callbackId, 1
                        );
                        final Reference<ApiBridge> bridgeRef = geolocation.bridgeRef;

                        // If the bridge reference is missing or cleared, the method returns
                        // without any reply to callbackId.
                        if (null == bridgeRef) {
                            return;
                        } else {
                            final ApiBridge bridge = bridgeRef.get();

                            if (null == bridge) {
                                return;
                            } else {
                                bridge.requestPermissions(permissions,
                                        new ActivityResultRelay(8, permissionRequestCallback));
                                return;
                            }
                        }
                    }
                }

                // Example: status 0 dispatches success with no value. Status 1, or 5 when nothing
                // is declared, sends error 1000.
                if (permissionStatus == 0) {
                    geolocation.dispatchEvent(callbackId);
                } else {
                    geolocation.sendError(1000, callbackId);
                }
                break;
        }
    }

    @Override
    public void invoke(final String callbackId, final JSONObject parameters) {
        final Geolocation geolocation = this.geolocation;

        switch (methodId) {
            case 0:
                final LocationManager locationManager = geolocation.locationManager;
                final boolean enableHighAccuracy;
                final long timeout;
                final long maximumAge;

                try {
                    // Omitted options default to false and to Long.MAX_VALUE, which means no
                    // timeout. A JSONException or NoSuchElementException while reading them ends
                    // in error 1.
                    enableHighAccuracy = (Boolean) JSONUtilities.getBooleanOrDefault(parameters, "enableHighAccuracy", Boolean.FALSE).get();

                    timeout = (Long) JSONUtilities.getLongOrDefault(parameters, "timeout", Long.MAX_VALUE).get();

                    maximumAge = (Long) JSONUtilities.getLongOrDefault(parameters, "maximumAge", Long.MAX_VALUE).get();
                } catch (JSONException | NoSuchElementException exception) {
                    geolocation.sendError(1, callbackId);
                    return;
                }

                // Both values must be non-negative, so timeout 0 is accepted here while {timeout:
                // -1} reaches error 1 in the else branch. maximumAge is only range-checked.
                if (0 <= timeout && 0 <= maximumAge) {
                    // Permission is checked before location settings, so a device with location
                    // off and no permission reports 1000.
                    if (0 != geolocation.getPermissionStatus()) {
                        geolocation.sendError(1000, callbackId);
                        return;
                    }

                    if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
                        geolocation.sendError(1001, callbackId);
                        return;
                    } else {
                        // Fine accuracy needs both enableHighAccuracy and a declared
                        // ACCESS_FINE_LOCATION; otherwise the coarse or balanced setting is used.
                        final boolean isACCESS_FINE_LOCATIONDeclared = geolocation.isPermissionDeclared(Manifest.permission.ACCESS_FINE_LOCATION);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            final String providerName;

                            // Providers are tried in the order fused, gps, network. The first
                            // enabled one is used, and none enabled gives error 1001.
                            if (locationManager.isProviderEnabled("fused")) {
                                providerName = "fused";
                            } else if (locationManager.isProviderEnabled("gps")) {
                                providerName = "gps";
                            } else if (locationManager.isProviderEnabled("network")) {
                                providerName = "network";
                            } else {
                                geolocation.sendError(1001, callbackId);
                                return;
                            }

                            final LocationResultConsumer consumer = new LocationResultConsumer(geolocation, callbackId);
                            // A request still pending from an earlier call is cancelled, so at
                            // most one request runs through cancellationSignal at a time.
                            final CancellationSignal oldSignal = geolocation.cancellationSignal;

                            if (oldSignal != null) {
                                oldSignal.cancel();
                            }

                            geolocation.cancellationSignal = new CancellationSignal();

                            final LocationRequest params;
                            // The request interval; the timeout is not an interval.
                            final long intervalMillis = 0L;
                            final int quality;

                            try {
                                if (enableHighAccuracy && isACCESS_FINE_LOCATIONDeclared) {
                                    // 100 and 102 are the LocationRequest quality values for high
                                    // accuracy and for balanced power accuracy.
                                    quality = 100;
                                } else {
                                    quality = 102;
                                }

                                params = new LocationRequest.Builder(intervalMillis).setQuality(quality).build();
                                // The request has no timeout of its own: when the timeout runs
                                // out first, the request is cancelled and error 1002 is sent.
                                if (timeout != Long.MAX_VALUE) {
                                    // The current signal is captured in a local so the timer
                                    // cancels only this request, not one a later call stores in
                                    // the field.
                                    final CancellationSignal signal = geolocation.cancellationSignal;
                                    // The task runs on the consumer's main-looper handler, and
                                    // LocationResultConsumer.accept removes it when a result
                                    // arrives first.
                                    consumer.timeoutHandler.postDelayed(() -> {
                                        signal.cancel();
                                        geolocation.sendError(1002, callbackId);
                                    }, timeout);
                                }

                                // The result is delivered on the main executor to the consumer,
                                // which sends the position, or error 1001 for a null location.
                                locationManager.getCurrentLocation(
                                    providerName, params,
                                    geolocation.cancellationSignal, geolocation.context.getMainExecutor(),
                                    consumer
                                );

                            } catch (final SecurityException securityException) {
                                // The timer is removed so no 1002 follows the 1000 sent here.
                                consumer.timeoutHandler.removeCallbacksAndMessages(null);
                                geolocation.sendError(1000, callbackId);
                            }
                        } else {
                            final Criteria criteria = new Criteria();

                            if (enableHighAccuracy && isACCESS_FINE_LOCATIONDeclared) {
                                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                                criteria.setPowerRequirement(Criteria.POWER_HIGH);
                            } else {
                                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                            }

                            // The criteria ask for speed, bearing and altitude, the values
                            // toPositionMap reports.
                            criteria.setSpeedRequired(true);
                            criteria.setBearingRequired(true);
                            criteria.setAltitudeRequired(true);

                            criteria.setCostAllowed(true);

                            try {
                                final Looper mainLooper = Looper.getMainLooper();

                                // The listener posts its own timeout in its constructor and
                                // removes updates after one fix, so no signal is stored on this
                                // path.
                                locationManager.requestSingleUpdate(criteria, geolocation.new SingleUpdateListener(callbackId, mainLooper, timeout), mainLooper);
                            } catch (final SecurityException exception) {
                                geolocation.sendError(1000, callbackId);
                            }
                        }
                    }
                } else {
                    geolocation.sendError(1, callbackId);
                }
                break;
            case 1:
                final SparseArray listenerArray = geolocation.watchListeners;
                final LocationManager watchLocationManager = geolocation.locationManager;
                final Integer watchId;

                try {
                    // watchId is required, while the other options default to no timeout, an
                    // interval of 30000 ms and a minimum distance of 0.0.
                    watchId = (Integer) JSONUtilities.getOptionalIntOption("watchId", parameters).get();
                    final boolean watchHighAccuracy = (Boolean) JSONUtilities.getBooleanOrDefault(parameters, "enableHighAccuracy", Boolean.FALSE).get();

                    final long watchTimeout;

                    watchTimeout = (Long) JSONUtilities.getLongOrDefault(parameters, "timeout", Long.MAX_VALUE).get();

                    final long watchMaximumAge = (Long) JSONUtilities.getLongOrDefault(parameters, "maximumAge", Long.MAX_VALUE).get();

                    final long interval;

                    interval = (Long) JSONUtilities.getLongOrDefault(parameters, "interval", 30000L).get();

                    final double distance;

                    distance = (Double) JSONUtilities.getDoubleOrDefault(parameters, "distance", 0.0).get();

                    // Each empty branch leaves the try block without returning and reaches error 1
                    // below. Timeout must be above 0 here, unlike getCurrentPosition, and interval
                    // above 0. maximumAge, distance and watchId must be at least 0. Example:
                    // {watchId: 2, interval: 0} sends error 1.
                    if (0 >= watchTimeout) {
                    } else if (0 > watchMaximumAge) {
                    } else if (0 >= interval) {
                    } else if (0 > distance) {
                    } else if (0 > watchId) {
                        geolocation.sendError(1, callbackId);
                        return;
                    } else {
                        if (0 != geolocation.getPermissionStatus()) {
                            geolocation.sendError(1000, callbackId);
                            return;
                        }

                        if (!LocationManagerCompat.isLocationEnabled(watchLocationManager)) {
                            geolocation.sendError(1001, callbackId);
                            return;
                        } else {
                            final boolean isACCESS_FINE_LOCATIONDeclared = geolocation.isPermissionDeclared(Manifest.permission.ACCESS_FINE_LOCATION);
                            // A watch already under this watchId is stopped before its place is
                            // taken.
                            final Geolocation.LocationUpdatesListener previous = (Geolocation.LocationUpdatesListener) listenerArray.get(watchId);
                            if (previous != null) {
                                // stop() sends onWatchStop for the replaced watch before the new
                                // one is set up.
                                previous.stop();
                            }
                            Looper mainLooper = Looper.getMainLooper();
                            // The listener starts its timeout timer here, before any provider
                            // check, so an early error removes that message.
                            final Geolocation.LocationUpdatesListener listener = geolocation.new LocationUpdatesListener(callbackId, watchId, mainLooper, watchTimeout);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                final String providerName;

                                if (watchLocationManager.isProviderEnabled("fused")) {
                                    providerName = "fused";
                                } else if (watchLocationManager.isProviderEnabled("gps")) {
                                    providerName = "gps";
                                } else if (watchLocationManager.isProviderEnabled("network")) {
                                    providerName = "network";
                                } else {
                                    listener.timeoutHandler.removeMessages(100);
                                    geolocation.sendError(1001, callbackId);
                                    return;
                                }

                                final int quality;

                                // High accuracy (100) needs both the request and a declared
                                // ACCESS_FINE_LOCATION, as below API 31.
                                if (watchHighAccuracy && isACCESS_FINE_LOCATIONDeclared) {
                                    quality = 100;
                                } else {
                                    quality = 102;
                                }

                                // interval is the desired update period in milliseconds, and
                                // distance the minimum movement in meters before an update.
                                final LocationRequest params = new LocationRequest.Builder(interval).setQuality(quality)
                                        .setMinUpdateDistanceMeters((float) distance).build();
                                watchLocationManager.requestLocationUpdates(
                                        providerName,
                                        params,
                                        geolocation.context.getMainExecutor(),
                                        listener
                                );
                                // The listener is stored only after registration succeeds;
                                // a previous watch under its watchId was stopped above.
                                listenerArray.put(watchId, listener);

                                // The caller receives the watch id as success; later positions
                                // arrive through onWatchPosition rather than this callback id.
                                geolocation.dispatchEvent(callbackId, watchId);
                            } else {
                                final Criteria criteria = new Criteria();

                                if (watchHighAccuracy && isACCESS_FINE_LOCATIONDeclared) {
                                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                                    criteria.setPowerRequirement(Criteria.POWER_HIGH);
                                } else {
                                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                                    criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                                }

                                criteria.setSpeedRequired(true);
                                criteria.setBearingRequired(true);
                                criteria.setAltitudeRequired(true);

                                criteria.setCostAllowed(true);

                                try {
                                    // Below API 31, the same interval, distance and main looper
                                    // are passed with criteria in place of a named provider.
                                    geolocation.locationManager.requestLocationUpdates(interval, (float) distance, criteria, listener, mainLooper);
                                    listenerArray.put(watchId, listener);

                                    geolocation.dispatchEvent(callbackId, watchId);

                                } catch (final SecurityException exception) {
                                    // 権限がない場合に発生します。
                                    listener.timeoutHandler.removeMessages(100);
                                    geolocation.sendError(1000, callbackId);
                                }
                            }

                            // Returning here skips the shared error 1 after the catch, which only
                            // the validation fall-throughs and parse failures reach.
                            return;
                        }
                    }
                } catch (JSONException | NoSuchElementException exception) {
                    // 不正なパラメータは下のエラー通知で扱います。
                }
                geolocation.sendError(1, callbackId);
                break;
            default:
                final int watchIdToClear;

                try {
                    // Any id other than 0 or 1 is clearWatch. It needs a non-negative watchId
                    // present in watchListeners; otherwise it sends error 1.
                    watchIdToClear = (Integer) JSONUtilities.getOptionalIntOption("watchId", parameters).get();
                } catch (final JSONException | NoSuchElementException exception) {
                    geolocation.sendError(1, callbackId);
                    return;
                }

                if (watchIdToClear < 0) {
                    geolocation.sendError(1, callbackId);
                } else {
                    final Geolocation.LocationUpdatesListener listener = (Geolocation.LocationUpdatesListener) geolocation.watchListeners.get(watchIdToClear);

                    if (listener == null) {
                        geolocation.sendError(1, callbackId);
                    } else {
                        // stop() removes the entry and sends onWatchStop before the clearWatch
                        // call itself succeeds.
                        listener.stop();
                        geolocation.dispatchEvent(callbackId);
                    }
                }
                break;
        }
    }
}
