package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Ends a script dialog on click: kinds 0 and 1 confirm, 2 cancels, any other cancels a prompt.
 */
public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final JsResult result;
    public final int kind;

    public JsResultClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                int i2 = ContentsWebChromeClient.classMarker;
                result.confirm();
                break;
            case 1:
                int i3 = ContentsWebChromeClient.classMarker;
                result.confirm();
                break;
            case 2:
                int i4 = ContentsWebChromeClient.classMarker;
                result.cancel();
                break;
            default:
                int i5 = ContentsWebChromeClient.classMarker;
                ((JsPromptResult) result).cancel();
                break;
        }
    }
}
