/*
 * Adapts one Console log level to the ObjectArgsMethod interface, so every registered log name
 * shares printLog.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONObject;

public final class ConsoleMethodDispatcher implements ApiExecutor.ObjectArgsMethod {
    /**
     * Set by the Console constructor: 0 verbose, 1 debug, 2 info, 3 warn, 4 error. Any other
     * value, such as 5, falls to the default branch and logs as LOG.
     */
    public final int index;
    public final Console console;

    public ConsoleMethodDispatcher(Console console, int index) {
        this.index = index;
        this.console = console;
    }

    @Override
    public final void invoke(String callbackId, JSONObject params) {
        // Each branch forwards the callback id and parameters unchanged; all validation happens in
        // printLog.
        switch (this.index) {
            case 0:
                this.console.printLog(Console.MethodName.VERBOSE, callbackId, params);
                return;
            case 1:
                this.console.printLog(Console.MethodName.DEBUG, callbackId, params);
                return;
            case 2:
                this.console.printLog(Console.MethodName.INFO, callbackId, params);
                return;
            case 3:
                this.console.printLog(Console.MethodName.WARN, callbackId, params);
                return;
            case 4:
                this.console.printLog(Console.MethodName.ERROR, callbackId, params);
                return;
            default:
                this.console.printLog(Console.MethodName.LOG, callbackId, params);
                return;
        }
    }
}
