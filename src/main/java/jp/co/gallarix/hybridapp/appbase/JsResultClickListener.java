package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Ends a script dialog on click: kinds 0 and 1 confirm, 2 cancels, any other cancels a prompt.
 * A dialog cancelled by back or an outside touch cancels the result of any kind.
 */
public final class JsResultClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    public final JsResult result;
    public final int kind;

    public JsResultClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                result.confirm();
                break;
            case 1:
                result.confirm();
                break;
            case 2:
                result.cancel();
                break;
            default:
                ((JsPromptResult) result).cancel();
                break;
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
