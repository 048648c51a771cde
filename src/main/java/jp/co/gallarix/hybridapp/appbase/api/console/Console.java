/*
 * Logging API: six registered names each go through ConsoleMethodDispatcher to a MethodName, and
 * printLog writes the message to the Android log at the matching priority. Parameters come from a
 * JSON object that must contain message and may contain tag. Success is reported with
 * dispatchEvent. A parameter error or a failed package-label lookup sends a response with a null
 * value instead.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class Console extends ApiExecutor {

    /**
     * printLog switches on ordinal(), so reordering these constants changes which log priority
     * each name uses.
     */
    public enum MethodName {
        VERBOSE, DEBUG, INFO, WARN, ERROR, LOG
    }

    public Console(Context context) {
        super(context);
        registerObjectArgs("verbose", new ConsoleMethodDispatcher(this, 0));
        registerObjectArgs("debug", new ConsoleMethodDispatcher(this, 1));
        registerObjectArgs("info", new ConsoleMethodDispatcher(this, 2));
        registerObjectArgs("warn", new ConsoleMethodDispatcher(this, 3));
        registerObjectArgs("error", new ConsoleMethodDispatcher(this, 4));
        registerObjectArgs("log", new ConsoleMethodDispatcher(this, 5));
    }

    public final void printLog(MethodName methodName, String callbackId, JSONObject params) {
        String tag;
        try {
            tag = (String) JSONUtilities.getOptionalStringOption("tag", params).getOrNull();
            // タグ未指定時はアプリ名を使う
            if (tag == null) {
                Context applicationContext = context.getApplicationContext();
                PackageManager packageManager = applicationContext.getPackageManager();
                // The label lookup uses flags 0; a NameNotFoundException thrown here ends in the
                // null response below, and nothing is logged.
                tag = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(applicationContext.getPackageName(), 0));
            }
            // get() throws NoSuchElementException when message is absent, so a call without a
            // message logs nothing and gets the null response.
            String message = (String) JSONUtilities.getOptionalStringOption("message", params).get();
            int ordinal = methodName.ordinal();
            // LOG (ordinal 5) is written at verbose priority, the same as VERBOSE.
            if (ordinal == 5) {
                Log.v(tag, message);
            } else if (ordinal == 0) {
                Log.v(tag, message);
            } else if (ordinal == 1) {
                Log.d(tag, message);
            } else if (ordinal == 2) {
                Log.i(tag, message);
            } else if (ordinal == 3) {
                Log.w(tag, message);
            } else if (ordinal == 4) {
                Log.e(tag, message);
            }
            dispatchEvent(callbackId);
        } catch (JSONException e) {
            sendResponse(callbackId, null);
        } catch (NoSuchElementException e) {
            sendResponse(callbackId, null);
        } catch (PackageManager.NameNotFoundException e) {
            sendResponse(callbackId, null);
        }
    }
}
