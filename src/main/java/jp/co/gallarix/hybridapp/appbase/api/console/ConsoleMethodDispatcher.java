package jp.co.gallarix.hybridapp.appbase.api.console;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONObject;

public final class ConsoleMethodDispatcher implements ApiExecutor.ObjectArgsMethod {
    /**
     * Index 0 through 4 map to VERBOSE through ERROR; any other value maps to LOG.
     */
    public final int index;
    public final Console console;

    public ConsoleMethodDispatcher(Console console, int index) {
        this.index = index;
        this.console = console;
    }

    @Override
    public final void invoke(String str, JSONObject params) {
        switch (this.index) {
            case 0:
                this.console.printLog(Console.MethodName.VERBOSE, str, params);
                return;
            case 1:
                this.console.printLog(Console.MethodName.DEBUG, str, params);
                return;
            case 2:
                this.console.printLog(Console.MethodName.INFO, str, params);
                return;
            case 3:
                this.console.printLog(Console.MethodName.WARN, str, params);
                return;
            case 4:
                this.console.printLog(Console.MethodName.ERROR, str, params);
                return;
            default:
                this.console.printLog(Console.MethodName.LOG, str, params);
                return;
        }
    }
}
