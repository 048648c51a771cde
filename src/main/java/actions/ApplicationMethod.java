package actions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.application.Application;

/**
 * Index 0 ends the application's task; any other index opens the system settings of this app.
 */
public final class ApplicationMethod implements ApiExecutor.NoArgMethod {
    public final int index;
    public final Application application;

    public ApplicationMethod(Application application, int index) {
        this.index = index;
        this.application = application;
    }

    @Override
    public final void invoke(String callbackId) {
        // The cast needs the application's context to be an Activity; any other context throws
        // ClassCastException here.
        Activity activity = (Activity) application.context;
        switch (this.index) {
            case 0:
                // The answer goes first, while the page is still there to receive it.
                application.dispatchEvent(callbackId);
                // Answered before the task ends; finishAndRemoveTask also drops the task from the
                // recent apps list.
                activity.finishAndRemoveTask();
                return;
            default:
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                // When no activity handles the intent, the caller gets a null response as the
                // notification settings do.
                try {
                    activity.startActivity(intent);
                    // Answered only after startActivity returns, so a failed launch gets the null
                    // response instead.
                    application.dispatchEvent(callbackId);
                    return;
                } catch (ActivityNotFoundException e) {
                    application.sendResponse(callbackId, null);
                    return;
                }
        }
    }
}
