/*
 * Hands a URL from a finished activity back to the web view client's callback. Kind 0 reads the
 * URL from the result, and other kinds always report null.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

public final class WebViewFileResultHandler implements ContentsFragment.OnActivityResultHandler {
    public final int kind;
    public final ContentsWebViewClient client;

    public WebViewFileResultHandler(ContentsWebViewClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void onActivityResult(ActivityResult activityResult) {
        switch (kind) {
            case 0:
                String url = null;
                // A result other than RESULT_OK, a missing intent or a missing data URI each
                // leaves url null instead of failing.
                if (Activity.RESULT_OK == activityResult.getResultCode()) {
                    Intent intent = activityResult.getData();
                    if (intent != null) {
                        Uri data = intent.getData();
                        if (data != null) {
                            url = data.toString();
                        }
                    }
                }
                // The callback is answered even when no URL was found, so the waiting side always
                // gets a reply.
                this.client.callback.onResult(url);
                break;
            default:
                this.client.callback.onResult(null);
                break;
        }
    }
}
