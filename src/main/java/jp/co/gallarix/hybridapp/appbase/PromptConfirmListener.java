/*
 * Confirms a JavaScript prompt with the current text of the dialog's input field when the button
 * is clicked.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final JsPromptResult promptResult;
    public final EditText input;

    public PromptConfirmListener(JsPromptResult promptResult, EditText input) {
        this.promptResult = promptResult;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The text is read at click time, so it includes edits made while the dialog was open. An
        // empty field confirms an empty string.
        String text = this.input.getText().toString();
        this.promptResult.confirm(text);
    }
}
