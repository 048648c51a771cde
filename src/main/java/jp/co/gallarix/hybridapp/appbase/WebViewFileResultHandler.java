package jp.co.gallarix.hybridapp.appbase;

import android.content.Intent;
import android.net.Uri;

import e.a_2;

/**
 * Like the chooser handler, but every outcome reports, with null for cancel or missing data.
 */
public final class WebViewFileResultHandler implements ContentsFragment.OnActivityResultHandler {
    public final int kind;
    public final ContentsWebViewClient client;

    public WebViewFileResultHandler(ContentsWebViewClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void onActivityResult(a_2 activityResult) {
        switch (kind) {
            case 0:
                String str = null;
                String[] strArr = ContentsWebViewClient.sharedValues;
                // Only an OK result (-1) with a data address yields a value.
                if (-1 == activityResult.b) {
                    Intent intent = activityResult.c;
                    if (intent != null) {
                        Uri data = intent.getData();
                        if (data != null) {
                            str = data.toString();
                        }
                    }
                }
                this.client.callback.onResult(str);
                break;
            default:
                this.client.callback.onResult(null);
                break;
        }
    }
}
