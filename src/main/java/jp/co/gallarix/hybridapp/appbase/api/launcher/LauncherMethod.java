/*
 * Handles the launcher API calls, with methodIndex choosing what invoke does with the JSON
 * arguments. Index 3 opens a URL in an external viewer, optionally with HTTP headers. Index 0
 * launches an intent built by launcher.parseIntent, optionally waiting for its result. Index 1
 * opens a URL in the app's own WebViewActivity. Index 2 and every other index only report whether
 * something could handle the URL or intent. Each branch casts launcher.context to Activity
 * (BaseActivity for index 1), so the launcher must be built with an activity context.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsWebViewOption;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.WebViewActivity;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.DispatchTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.webapi.DeferredTask;

/**
 * Launcher API method, selected by its index.
 */
public final class LauncherMethod implements ApiExecutor.ObjectArgsMethod {
    /**
     * Set at registration and fixed for the object's lifetime; it alone decides which switch
     * branch invoke runs.
     */
    public final int methodIndex;
    public final Launcher launcher;

    public LauncherMethod(Launcher launcher, int methodIndex) {
        this.methodIndex = methodIndex;
        this.launcher = launcher;
    }

    @Override
    public final void invoke(final String callbackId, JSONObject args) {
        // Shared with the launcher; every branch casts it to Activity or BaseActivity, so any
        // other Context type ends in a ClassCastException.
        final Context context = launcher.context;

        // Every branch reports exactly once to callbackId, either through dispatchEvent or sendError;
        // error code 1 means unusable arguments.
        switch (methodIndex) {
            case 3: {
                String url;
                JSONObject headersObj;

                try {
                    // Reading the url (get) and the headers (getOrNull), and both casts, sit
                    // inside the try, so a JSONException or NoSuchElementException from either
                    // option becomes error 1.
                    url = (String) JSONUtilities.getOptionalStringOption("url", args).get();
                    headersObj = (JSONObject) JSONUtilities.getObjectOption("headers", args).getOrNull();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.sendError(1, callbackId);
                    return;
                }

                // A null parse result is treated like bad input, with error 1.
                final Uri uri = Uri.parse(url);
                if (uri == null) {
                    launcher.sendError(1, callbackId);
                    return;
                }

                final Bundle headers;
                if (headersObj != null) {
                    try {
                        headers = JSONUtilities.toBundle(headersObj);
                    } catch (JSONException e) {
                        launcher.sendError(1, callbackId);
                        return;
                    }
                } else {
                    headers = null;
                }

                final Activity activity = (Activity) context;

                // ACTION_VIEW with only a URI lets the system choose the handler by scheme;
                // Browser.EXTRA_HEADERS lets a browser that honours it send the headers with the
                // request.
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (headers != null) {
                    intent.putExtra(Browser.EXTRA_HEADERS, headers);
                }

                try {
                    activity.startActivity(intent);
                    // Success is reported only after startActivity returns without throwing, so it
                    // means a handler was found, not that the page loaded.
                    launcher.dispatchEvent(callbackId);
                } catch (ActivityNotFoundException e) {
                    // no activity can handle the URL
                    launcher.sendError(1000, callbackId);
                }
                break;
            }
            case 0: {
                boolean requestForResult;

                try {
                    // When the key is absent the flag is false, so the plain launch path below is
                    // used.
                    requestForResult = (Boolean) JSONUtilities
                        .getBooleanOrDefault(args, "requestForResult", Boolean.FALSE).get();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.sendError(1, callbackId);
                    return;
                }

                // A null here means the arguments could not be turned into an Intent; break has
                // the same effect as return because nothing follows the switch.
                Intent intent = launcher.parseIntent(args);
                if (intent == null) {
                    launcher.sendError(1, callbackId);
                    break;
                }

                // With a result requested, the caller later gets the result's data and extras.
                // Without one, DeferredTask reports on its own.
                if (requestForResult) {
                    // Both tasks are posted with runOnUiThread, so the launch runs on the
                    // activity's UI thread whatever thread invoke is called on; request code 1
                    // identifies the result for ActivityResultHandler.
                    DispatchTask task = new DispatchTask(launcher, intent,
                        new Launcher.ActivityResultHandler(launcher, callbackId), 1);
                    ((Activity) context).runOnUiThread(task);
                } else {
                    DeferredTask task = new DeferredTask(launcher, intent, callbackId);
                    ((Activity) context).runOnUiThread(task);
                }
                break;
            }
            case 1: {
                String url;

                try {
                    url = (String) JSONUtilities.getOptionalStringOption("url", args).get();
                } catch (JSONException | NoSuchElementException | IllegalArgumentException e) {
                    launcher.sendError(1, callbackId);
                    return;
                }

                // The builder turns the remaining arguments into the "webview_options" extra
                // attached below.
                final ContentsWebViewOption.Builder webViewOptionBuilder
                    = new ContentsWebViewOption.Builder();

                final BaseActivity activity = (BaseActivity) context;

                Uri uri = Uri.parse(url);
                if (uri == null) {
                    launcher.sendError(1, callbackId);
                    return;
                }

                // The current activity's launch mode is checked before anything is started;
                // INTERNAL and LAUNCHER_API both end in error 1003 and nothing opens.
                BaseActivity.LaunchMode launchMode = activity.launchMode;
                if (launchMode == BaseActivity.LaunchMode.INTERNAL ||
                    launchMode == BaseActivity.LaunchMode.LAUNCHER_API) {
                    // not available in the current launch mode
                    launcher.sendError(1003, callbackId);
                    return;
                }

                Intent intent = new Intent(activity, WebViewActivity.class);
                // WebViewActivity receives the custom action and the URL as intent data, and
                // WebViewResultHandler reports back to callbackId when that activity returns.
                intent.setAction("action.VIEW_LAUNCHER");
                intent.setData(uri);
                intent.putExtra("webview_options",
                    webViewOptionBuilder.parse(context, args));

                DispatchTask task = new DispatchTask(launcher, intent,
                    new Launcher.WebViewResultHandler(launcher, callbackId), 1);
                ((Activity) context).runOnUiThread(task);
                break;
            }
            case 2: {
                String url;
                try {
                    url = (String) JSONUtilities.getOptionalStringOption("url", args).get();
                } catch (JSONException | NoSuchElementException e) {
                    launcher.sendError(1, callbackId);
                    return;
                }

                final Uri uri = Uri.parse(url);
                if (uri == null) {
                    launcher.sendError(1, callbackId);
                    return;
                }

                final Activity activity = (Activity) context;

                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // resolveActivity only looks up the default handler without starting it, and the
                // answer goes back as a boolean rather than an error.
                ComponentName component = intent.resolveActivity(activity.getPackageManager());
                final String fallbackId = "{com.android.fallback/com.android.fallback.Fallback}";
                // If no app handles the scheme, component is null and the result is false; a
                // resolution to the fallback component also counts as false.
                final boolean isAvailable = component != null && !fallbackId.equals(component.toShortString());
                launcher.dispatchEvent(callbackId, isAvailable);
                break;
            }
            default: {
                // Reached for every index other than 0 to 3; it answers whether the parsed intent
                // could be started.
                Intent intent = launcher.parseIntent(args);
                if (intent == null) {
                    launcher.sendError(1, callbackId);
                    return;
                }

                final Activity activity = (Activity) context;

                final PackageManager packageManager = activity.getPackageManager();
                boolean isAvailable;

                // An explicit component is checked by asking whether that activity exists; an
                // implicit intent gets the same fallback test as index 2.
                if (intent.getComponent() != null) {
                    ActivityInfo activityInfo = intent.resolveActivityInfo(packageManager, 0);
                    isAvailable = (activityInfo != null);
                } else {
                    ComponentName component = intent.resolveActivity(packageManager);
                    final String fallbackId = "{com.android.fallback/com.android.fallback.Fallback}";
                    isAvailable = (component != null && !fallbackId.equals(component.toShortString()));
                }
                launcher.dispatchEvent(callbackId, isAvailable);
                break;
            }
        }
    }
}
