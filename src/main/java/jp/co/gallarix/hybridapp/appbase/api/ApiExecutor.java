/*
 * Base class for a named native API that web pages call through a bridge. Subclasses register
 * handlers by method name. execute picks the handler that matches the shape of the arguments, runs
 * it on this executor's thread pool and waits for it. It sends an error response through the
 * bridge when no handler applies or the handler fails. evaluateCallback and dispatchEvent build
 * JavaScript calls to the page's callback function or event function for this instance. Because
 * the bridge is held weakly and set only by attach, bridge-facing calls do nothing before attach
 * or after the bridge is collected.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApiExecutor {
    public final Context context;
    /**
     * A cached pool that creates threads on demand and reuses idle ones. shutdown stops it from
     * accepting new tasks.
     */
    public final ExecutorService executor;
    /**
     * Maps method name to spec. Registration also locks the map explicitly.
     */
    public final Map<String, MethodSpec> methods = Collections.synchronizedMap(new HashMap<>());
    /**
     * Null until attach. The weak reference keeps this executor from holding the bridge alive.
     */
    public WeakReference<ApiBridge> bridgeRef = null;
    public String instanceKey = null;

    public interface ActivityResultCallback {
        void onResult(Intent intent);

        void onCancel();

        void onError();

        void onStarted();
    }

    /**
     * Answers the request once the exact alarm settings screen closes. The screen always returns
     * cancelled, so every outcome answers whether exact alarms can be scheduled now, through the
     * executor's canScheduleExactAlarms.
     */
    public static class ApiMethodTaskCallback implements ActivityResultCallback {
        public final ApiExecutor executor;
        public final String callbackId;

        public ApiMethodTaskCallback(ApiExecutor executor, String callbackId) {
            this.executor = executor;
            this.callbackId = callbackId;
        }

        @Override
        public final void onResult(Intent intent) {
            onCancel();
        }

        @Override
        public final void onCancel() {
            // Passing null params makes execute choose the registered no-arg handler.
            executor.execute("canScheduleExactAlarms", callbackId, null);
        }

        @Override
        public final void onError() {
            onCancel();
        }

        @Override
        public final void onStarted() {
            // do nothing
        }
    }

    public interface CallbackResult<T> extends ApiBridge.CallbackResult<T> {
    }

    public interface RequestPermissionResultCallback {
        void onRequestPermissionsResult(Map<String, Boolean> result);
    }

    /**
     * The register methods set only one of the two handler forms. permissions is non-null only
     * when registerPermissionedObjectArgs was used.
     */
    public static class MethodSpec {
        public final NoArgMethod noArgMethod;
        public final ObjectArgsMethod objectArgsMethod;
        public final String[] permissions;

        public MethodSpec(NoArgMethod noArgMethod, ObjectArgsMethod objectArgsMethod, String[] permissions) {
            this.noArgMethod = noArgMethod;
            this.objectArgsMethod = objectArgsMethod;
            this.permissions = permissions;
        }
    }

    @FunctionalInterface
    public interface NoArgMethod {
        void invoke(String callbackId);
    }

    @FunctionalInterface
    public interface ObjectArgsMethod {
        void invoke(String callbackId, JSONObject params);
    }

    /**
     * Has no members, and execute never runs a handler for array arguments.
     */
    public interface ArrayArgsMethod {
    }

    public ApiExecutor(Context context) {
        this.context = context;
        // Each executor owns its own pool.
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Must run before any bridge-facing call, and calling it again rebinds to the new bridge and
     * key.
     */
    public final void attach(ApiBridge apiBridge, String instanceKey) {
        this.bridgeRef = new WeakReference<>(apiBridge);
        this.instanceKey = instanceKey;
    }

    public void shutdown() {
        this.executor.shutdown();
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    /**
     * Returns true if any permission needs a rationale. For example, two permissions where only
     * the second needs one give true, and an empty array gives false. The context must be an
     * Activity for the cast to succeed.
     */
    public final boolean shouldShowRequestPermissionRationale(String[] permissions) {
        Activity activity = (Activity) this.context;
        boolean result = false;
        for (String permission : permissions) {
            result |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        return result;
    }

    /**
     * Registering the same name again replaces the earlier spec. The same holds for the other two
     * register methods.
     */
    public final void registerNoArg(String name, NoArgMethod noArgMethod) {
        synchronized (this.methods) {
            this.methods.put(name, new MethodSpec(noArgMethod, null, null));
        }
    }

    public final void registerObjectArgs(String name, ObjectArgsMethod objectArgsMethod) {
        synchronized (this.methods) {
            this.methods.put(name, new MethodSpec(null, objectArgsMethod, null));
        }
    }

    public final void registerPermissionedObjectArgs(String name, ObjectArgsMethod objectArgsMethod, String[] permissions) {
        synchronized (this.methods) {
            this.methods.put(name, new MethodSpec(null, objectArgsMethod, permissions));
        }
    }

    /**
     * Returns null once the bridge has been collected.
     */
    public final WebView getWebView() {
        ApiBridge apiBridge = this.bridgeRef.get();
        if (apiBridge != null) {
            return apiBridge.webView;
        }
        return null;
    }

    // Checks whether the app's manifest requests the given permission.
    public final boolean isPermissionDeclared(String permissionName) {
        try {
            // GET_PERMISSIONS fills requestedPermissions, which stays null for a package that
            // requests none.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                String[] requestedPermissions = packageInfo.requestedPermissions;
                if (requestedPermissions != null) {
                    for (String permission : requestedPermissions) {
                        if (permission.equals(permissionName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // An unknown package name also ends here and counts as undeclared.
        return false;
    }

    public final void evaluateCallback(String name, Object... args) {
        ApiBridge apiBridge;
        String bridgeKey;
        WeakReference<ApiBridge> weakReference = this.bridgeRef;
        // The call is dropped before attach, after the bridge is collected, or when the bridge has
        // no key or no function names.
        if (weakReference == null || (apiBridge = weakReference.get()) == null || (bridgeKey = apiBridge.bridgeKey) == null) {
            return;
        }
        ApiBridge.FunctionNames functionNames = apiBridge.functionNames.get(bridgeKey);
        if (functionNames == null) {
            return;
        }
        // With callback function cb, bridge key b1, instance key k and name c7 and no args, this
        // builds window['cb'] && window['cb']('b1', 'k', 'c7'); The guard skips the call when the
        // page has not defined the function.
        StringBuilder sb = new StringBuilder(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'", functionNames.callbackFunction, apiBridge.bridgeKey, this.instanceKey, name));
        for (Object arg : args) {
            // Each argument is appended in its JSONUtilities JSON form.
            sb.append(", " + JSONUtilities.toJsonString(arg));
        }
        sb.append(");");
        apiBridge.evaluateJavascript(sb.toString(), new VoidResultCallback());
    }

    /**
     * Returns null both for an unknown method and for a method registered without permissions.
     */
    public final String[] getRequiredPermissions(String method) {
        MethodSpec methodSpec = this.methods.get(method);
        if (methodSpec != null) {
            return methodSpec.permissions;
        }
        return null;
    }

    public final void dispatchEvent(String callbackId, Object... args) {
        ApiBridge apiBridge;
        String bridgeKey;
        WeakReference<ApiBridge> weakReference = this.bridgeRef;
        if (weakReference == null || (apiBridge = weakReference.get()) == null || (bridgeKey = apiBridge.bridgeKey) == null) {
            return;
        }
        ApiBridge.FunctionNames functionNames = apiBridge.functionNames.get(bridgeKey);
        if (functionNames == null) {
            return;
        }
        // Same form as evaluateCallback, but it calls the page's event function, and the fourth
        // value is the event id.
        StringBuilder sb = new StringBuilder(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'", functionNames.eventFunction, apiBridge.bridgeKey, this.instanceKey, callbackId));
        for (Object arg : args) {
            sb.append(", " + JSONUtilities.toJsonString(arg));
        }
        sb.append(");");
        // Unlike evaluateCallback, no result callback is passed.
        apiBridge.evaluateJavascript(sb.toString(), null);
    }

    public final void execute(String method, String callbackId, Object params) {
        Callable callable;
        MethodSpec methodSpec = this.methods.get(method);
        // 4 means there is no matching handler or the handler returned false, and 7 means the task
        // could not run or threw.
        int code = 4;
        String errorMessage = null;
        // Dispatch depends on the argument shape. A JSONObject needs the object-args form, a
        // JSONArray never matches, and anything else, null included, needs the no-arg form. For
        // example, a name registered with registerNoArg and called with a JSONObject answers code
        // 4.
        if (methodSpec == null) {
            callable = null;
        } else if (params instanceof JSONObject) {
            callable = methodSpec.objectArgsMethod != null ? new ObjectArgsCall(methodSpec, callbackId, params) : null;
        } else if (params instanceof JSONArray) {
            callable = null;
        } else {
            callable = methodSpec.noArgMethod != null ? new NoArgsCall(methodSpec, callbackId) : null;
        }
        if (callable != null) {
            try {
                // Blocks the caller until the handler finishes. A true result returns here without
                // this method sending any response.
                if ((Boolean) this.executor.submit(callable).get()) {
                    return;
                } else {
                    code = 4;
                }
            } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
                // ExecutionException wraps an exception thrown by the handler, and its text
                // becomes the error message.
                errorMessage = e.toString();
                code = 7;
            }
        }
        // Without a bridge, the request gets no error response.
        WeakReference<ApiBridge> weakReference = this.bridgeRef;
        if (weakReference == null) {
            return;
        }
        ApiBridge apiBridge = weakReference.get();
        if (apiBridge != null) {
            apiBridge.sendResponse(this, callbackId, new ApiError(code, errorMessage));
        }
    }

    /**
     * Sends an error with the given code and no message for the request.
     */
    public final void sendError(int code, String callbackId) {
        sendResponse(callbackId, new ApiError(code, null));
    }

    public final void sendResponse(String callbackId, ApiError apiError) {
        ApiBridge apiBridge;
        WeakReference<ApiBridge> weakReference = this.bridgeRef;
        // The response is dropped before attach or after the bridge is collected.
        if (weakReference == null || (apiBridge = weakReference.get()) == null) {
            return;
        }
        apiBridge.sendResponse(this, callbackId, apiError);
    }
}
