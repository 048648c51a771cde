package jp.co.gallarix.hybridapp.appbase;

import android.content.Intent;
import android.net.Uri;

import j$.util.Objects;

import e.a_2;

/**
 * Returns a picked item's address to the owner's callback; kind 0 reads the result, any other kind
 * reports null.
 */
public final class FileChooserResultHandler implements ContentsFragment.OnActivityResultHandler {
    public final int kind;
    public final ContentsWebChromeClient$1 owner;

    public FileChooserResultHandler(ContentsWebChromeClient$1 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onActivityResult(a_2 activityResult) {
        switch (kind) {
            case 0:
                int i = ContentsWebChromeClient$1.classMarker;
                String string = null;
                // Only an OK result (-1) reports; any other code leaves the callback unanswered.
                if (activityResult.b == -1) {
                    Intent intent = activityResult.c;
                    if (intent != null) {
                        Uri data = intent.getData();
                        // OK with data but no address throws rather than reporting null.
                        Objects.requireNonNull(data);
                        string = data.toString();
                    }
                    owner.parent.callback.onResult(string);
                }
                break;
            default:
                owner.parent.callback.onResult(null);
                break;
        }
    }
}
