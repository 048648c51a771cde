/*
 * An immutable pair of error code and message that is sent back for an API request.
 */
package jp.co.gallarix.hybridapp.appbase.api;

public class ApiError {

    public final int code;

    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
