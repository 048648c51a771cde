package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import java.util.Objects;

/**
 * Returns the address that a target=_blank web view hands back to the owner's callback; kind 0
 * (WebViewActivity) reads the result, any other kind (a Custom Tab) reports null.
 */
public final class PopupResultHandler implements ContentsFragment.OnActivityResultHandler {
    public final int kind;
    public final ContentsWebChromeClient.PopupWebViewClient owner;

    public PopupResultHandler(ContentsWebChromeClient.PopupWebViewClient owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onActivityResult(ActivityResult activityResult) {
        // kind is fixed at construction and alone picks the branch.
        switch (kind) {
            case 0:
                String url = null;
                // Only an OK result (-1) reports; any other code leaves the callback unanswered.
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = activityResult.getData();
                    // An OK result without an intent answers null.
                    if (intent != null) {
                        Uri data = intent.getData();
                        // OK with data but no address throws rather than reporting null.
                        Objects.requireNonNull(data);
                        url = data.toString();
                    }
                    owner.parent.callback.onResult(url);
                }
                break;
            default:
                // A Custom Tab never hands back an address, so it answers null whatever the result
                // code.
                owner.parent.callback.onResult(null);
                break;
        }
    }
}
