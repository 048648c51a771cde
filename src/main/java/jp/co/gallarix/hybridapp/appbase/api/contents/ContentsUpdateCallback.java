package jp.co.gallarix.hybridapp.appbase.api.contents;

/**
 * Answers a "load" call once BaseActivity.updateContents has installed the archive, or failed to.
 */
public final class ContentsUpdateCallback {
    /**
     * Held until the install ends, so the answer goes to the call that asked.
     */
    public final Contents contents;
    public final String callbackId;

    public ContentsUpdateCallback(Contents contents, String callbackId) {
        this.contents = contents;
        this.callbackId = callbackId;
    }

    /**
     * Success answers with no value; a failed install is reported as the I/O error 1001.
     */
    public final void onComplete(boolean success) {
        if (success) {
            contents.dispatchEvent(callbackId);
        } else {
            // 1001 is the code the page sees for a failed install.
            contents.sendError(1001, callbackId);
        }
    }
}
