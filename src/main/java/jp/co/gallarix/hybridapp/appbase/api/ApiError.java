package jp.co.gallarix.hybridapp.appbase.api;

/**
 * Error code and optional message sent back for a call.
 */
public class ApiError {

    public final int code;

    public final String message;

    public ApiError(int i, String str) {
        this.code = i;
        this.message = str;
    }
}
