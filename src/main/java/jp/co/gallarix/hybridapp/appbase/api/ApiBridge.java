/*
 * Connects one page's web view to the native APIs. The page first calls register with a key and
 * the names of its reply functions; a script checks that all four are functions, and
 * FunctionRegistrationCallback receives the result. call runs page requests on a shared thread
 * pool, each finding or creating an executor in ApiManager. A call that arrives before
 * registration is held in a single pending slot, and each page start clears the registered flag
 * again. Answers and events go back as scripts posted to the main thread, and release drops the
 * keys this bridge owns from ApiManager.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.DeferredFragmentUpdate;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.PermissionGrantTask;
import jp.co.gallarix.hybridapp.appbase.api.event.Event;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The object the page sees as "Bridge": the page registers its reply functions, then calls native
 * APIs by name; answers and events go back as scripts evaluated in the page.
 */
public class ApiBridge {
    /**
     * Bridge key to owner id, shared by every bridge, so an owner's older keys can be dropped.
     */
    public static final Map<String, String> functionOwners = new HashMap<>();
    /**
     * Page calls run here, since execute() waits for the method to finish.
     */
    public static final ExecutorService callExecutor = Executors.newCachedThreadPool();

    /**
     * The fragment also serves as the lifecycle owner, and it receives loadUrl and activity-result
     * requests.
     */
    public final ContentsFragment host;
    public final WebView webView;
    public final LifecycleOwner lifecycleOwner;
    public final MutableLiveData<String> titleData = new MutableLiveData<>();
    /**
     * ContentsManager.notifyUrlChanged posts page URLs here.
     */
    public final MutableLiveData<String> urlData = new MutableLiveData<>();
    /**
     * Bridge keys mapped to the page's reply function names. The map is synchronized because
     * sendResponse reads it from pool threads.
     */
    public final Map<String, FunctionNames> functionNames = Collections.synchronizedMap(new HashMap<>());
    /**
     * Random for each bridge; release matches it against functionOwners values to find this
     * bridge's keys.
     */
    public final String ownerId = UUID.randomUUID().toString();
    /**
     * Every script evaluation and permission request is posted through this handler to the main
     * thread, whatever thread asked for it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile boolean isAttached = true;
    /**
     * Stays null until set. While it is null, sendResponse and dispatchEvent do nothing.
     */
    public volatile String bridgeKey = null;
    public volatile boolean registered = false;
    /**
     * A single slot guarded by this in call: a second early call replaces the first.
     */
    public boolean hasPendingCall = false;
    public Call pendingCall = null;

    /**
     * The names of the page's global functions that take the answers.
     */
    public static class FunctionNames {
        public final String resolveFunction;
        public final String rejectFunction;
        public final String eventFunction;
        public final String callbackFunction;

        public FunctionNames(String resolveFunction, String rejectFunction, String eventFunction, String callbackFunction) {
            this.resolveFunction = resolveFunction;
            this.rejectFunction = rejectFunction;
            this.eventFunction = eventFunction;
            this.callbackFunction = callbackFunction;
        }
    }

    public interface CallbackResult<T> {
    }

    /**
     * One page call, as it came through call().
     */
    public static final class Call {
        public final String bridgeKey;
        public final String apiName;
        public final String apiId;
        public final String args;
        public final String method;
        public final String callbackId;
        public final String params;

        public Call(String bridgeKey, String apiName, String apiId, String args, String method, String callbackId, String params) {
            this.bridgeKey = bridgeKey;
            this.apiName = apiName;
            this.apiId = apiId;
            this.args = args;
            this.method = method;
            this.callbackId = callbackId;
            this.params = params;
        }
    }

    /**
     * lifecycleOwner is the host fragment itself.
     */
    public ApiBridge(ContentsFragment host, WebView webView) {
        this.host = host;
        this.webView = webView;
        this.lifecycleOwner = host;
    }

    /**
     * Registers the page's reply functions under a bridge key, once a check finds them defined.
     */
    @JavascriptInterface
    public void register(String key, String resolveFunction, String rejectFunction, String eventFunction, String callbackFunction) {
        // The script is true only when all four names are functions on window. For example, names
        // r, j, e and c give ['r', 'j', 'e', 'c'].every(...).
        String script = String.format("['%1$s', '%2$s', '%3$s', '%4$s'].every(function (name) { return typeof window[name] === 'function'; });",
                resolveFunction, rejectFunction, eventFunction, callbackFunction);
        // The check runs on the main thread, and its result string goes to the registration
        // callback.
        evaluateJavascript(script, new FunctionRegistrationCallback(this, null, resolveFunction, rejectFunction, eventFunction, callbackFunction, key, null, 0));
    }

    /**
     * Calls method of the API instance apiId (an apiName executor) with params as JSON text; the
     * answer goes to the page's reply functions with callbackId.
     */
    @JavascriptInterface
    public void call(String key, String apiName, String apiId, String args, String method, String callbackId, String params) {
        Call call = new Call(key, apiName, apiId, args, method, callbackId, params);
        // The check and the store happen under one lock, so setRegistered cannot change the flag
        // between them.
        synchronized (this) {
            if (!registered) {
                hasPendingCall = true;
                pendingCall = call;
                return;
            }
        }
        // Dispatching happens outside the lock, so a slow call never blocks registration.
        dispatchCall(call);
    }

    public void dispatchCall(Call call) {
        // Each call gets a pool thread, and the cached pool adds threads while earlier calls are
        // still running.
        callExecutor.execute(() -> {
            JSONArray args;
            try {
                // Missing or malformed args become an empty array rather than an error.
                args = null != call.args ? new JSONArray(call.args) : new JSONArray();
            } catch (JSONException e) {
                args = new JSONArray();
            }
            ApiExecutor executor = ApiManager.getInstance().getOrCreateExecutor(host.getActivity(), this, call.bridgeKey, call.apiName, call.apiId, args);
            if (null == executor) {
                // When no executor can be found or made, the page's reject function gets error
                // code 4, with the raw apiId as the instance key.
                sendResponse(call.apiId, call.callbackId, new ApiError(4, null));
                return;
            }
            // Params are parsed as one JSON value, or null when absent. The executor answers later
            // through sendResponse.
            executor.execute(call.method, call.callbackId, null != call.params ? JSONUtilities.parseValue(call.params) : null);
        });
    }

    public synchronized void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Posting lets callers on any thread evaluate scripts, because the web view is driven from
        // the main looper.
        mainHandler.post(new DispatchTask(this, script, callback, 0));
    }

    public void sendResponse(ApiExecutor executor, String callbackId, ApiError error) {
        sendResponse(executor.instanceKey, callbackId, error);
    }

    private void sendResponse(String instanceKey, String callbackId, ApiError error) {
        String key = bridgeKey;
        FunctionNames names = null != key ? functionNames.get(key) : null;
        // An answer is dropped when the bridge has no key or the key has no registered names.
        if (null == names) {
            return;
        }
        String script;
        if (null != error) {
            // The window[...] && guard skips the call when the page no longer defines the
            // function. Rejections add the error code and the message as JSON after the key,
            // instance key and callback id.
            script = String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s', %5$d, %6$s);",
                    names.rejectFunction, key, instanceKey, callbackId, error.code, JSONUtilities.toJsonString(error.message));
        } else {
            script = String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s');",
                    names.resolveFunction, key, instanceKey, callbackId);
        }
        evaluateJavascript(script, null);
    }

    /**
     * Sends an app-wide event through this page's event API instances.
     */
    public void dispatchEvent(String name, Object payload) {
        String key = bridgeKey;
        if (null == key) {
            return;
        }
        // Only Event executors under this page's bridge key get the event; other executors are
        // passed over.
        ApiManager.getInstance().forEachExecutor(key, executor -> {
            if (executor instanceof Event) {
                executor.dispatchEvent(name, payload);
            }
        });
    }

    public void startActivityForResult(Intent intent, ContentsFragment.OnActivityResultHandler handler) {
        // The fragment launches the intent and later hands the result to the handler.
        host.startActivityForResultHandled(intent, handler);
    }

    public void requestPermissions(String[] permissions, ContentsFragment.OnRequestPermissionsResultHandler handler) {
        // The request is posted to the main thread and run by PermissionGrantTask with the host
        // fragment.
        mainHandler.post(new PermissionGrantTask(host, permissions, handler));
    }

    public boolean arePermissionsGranted(String[] permissions) {
        // An empty array counts as all granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(webView.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void loadUrl(String url) {
        // The URL is stored on the fragment first, and the posted DeferredFragmentUpdate then acts
        // on it on the main thread.
        host.loadUrl = url;
        mainHandler.post(new DeferredFragmentUpdate(host, 0));
    }

    /**
     * A new document must register again; calls wait for it.
     */
    public void notifyPageStarted(WebView view, String url) {
        // Clearing the flag makes calls from the new document wait in the pending slot until it
        // registers again.
        setRegistered(false);
    }

    /**
     * Pause and resume are empty hooks.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void release() {
        // Marks the bridge detached before dropping its keys.
        isAttached = false;
        synchronized (functionOwners) {
            // Iterates over a copy, so entries can be removed during the loop. Only keys owned by
            // this bridge are removed, both from ApiManager and from the shared map.
            for (Map.Entry<String, String> entry : new HashMap<>(functionOwners).entrySet()) {
                if (ownerId.equals(entry.getValue())) {
                    ApiManager.getInstance().removeBridge(entry.getKey());
                    functionOwners.remove(entry.getKey());
                }
            }
        }
        // A held call is discarded without being dispatched.
        hasPendingCall = false;
        pendingCall = null;
    }
}
