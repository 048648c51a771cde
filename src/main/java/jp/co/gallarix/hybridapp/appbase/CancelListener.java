/*
 * Relays the cancellation of a Google Play services dialog to the BaseActivity given at
 * construction by calling its onGooglePlayServicesDialogCanceled. Both references are fixed when
 * the listener is built, and the dialog passed to onCancel is not looked at.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;

import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;

/**
 * Google Play開発者サービスのダイアログがキャンセルされた時にアクティビティへ通知するリスナです。
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final BaseActivity activity;
    public final IGooglePlayServicesPlugin plugin;

    public CancelListener(BaseActivity activity, IGooglePlayServicesPlugin plugin) {
        this.activity = activity;
        this.plugin = plugin;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.onGooglePlayServicesDialogCanceled();
    }
}
