/*
 * Handles browser-level events of the content WebView. New-window requests become a throwaway
 * popup view, and the first URL that view tries to load is routed by the config's target=_blank
 * rules. Geolocation, camera and microphone requests go through the bridge's permission flow.
 * JavaScript alert, confirm and prompt are shown as dialogs, and file choosers are handed to the
 * bridge's activity-result flow. Several paths cast the context, so it must be an Activity, and a
 * BaseActivity for popups. Results of started activities and permission requests come back through
 * handler objects given to the bridge.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

abstract class ContentsWebChromeClient extends WebChromeClient {
	public static final int DEFAULT_INDEX = 0;

	public final Context context;
	public final ApiBridge bridge;
	public final ContentsWebViewClient.UrlCallback callback;

	public ContentsWebChromeClient(Context context, ApiBridge bridge) {
		super();
		this.context = context;
		this.bridge = bridge;
		this.callback = new ContentsWebViewClient.UrlCallback(bridge);
	}
	@Override
	public final boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
		// Without a loaded config there are no target=_blank rules, so returning false tells the
		// WebView that no window was created.
		final ContentsConfig config = ContentsManager.InstanceHolder.INSTANCE.getConfig(this.context);
		if (config == null) {
			return false;
		}

		// The new WebView is never shown; it exists only so its client can catch the first URL the
		// page tries to open in it.
		WebView newWebView = new WebView(view.getContext());
		newWebView.setWebViewClient(new PopupWebViewClient(view, config));
		((WebView.WebViewTransport)resultMsg.obj).setWebView(newWebView);
		// Sending the message with the new view attached makes the opener load the target URL into
		// it, which reaches shouldOverrideUrlLoading below.
		resultMsg.sendToTarget();

		return true;
	}
	/**
	 * Client of the popup WebView of a target=_blank link or window.open: it catches the target URL
	 * and opens it by the openTargetBlank rules.
	 */
	public final class PopupWebViewClient extends WebViewClient {
		public final ContentsWebChromeClient parent = ContentsWebChromeClient.this;
		/**
		 * view is the opener WebView, while config supplies the rules used to route the popup's
		 * URL.
		 */
		public final WebView view;
		public final ContentsConfig config;

		public PopupWebViewClient(WebView view, ContentsConfig config) {
			this.view = view;
			this.config = config;
		}
		@Override
		public final boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
			Uri uri = request.getUrl();

			String url = uri.toString();
			BaseActivity activity = (BaseActivity)ContentsWebChromeClient.this.context;
			ContentsConfig.OpenBlankTargetType type = null;
			// The first rule whose pattern matches the whole URL decides; no match leaves type
			// null, and the URL then loads in the opener.
			for (ContentsConfig.OpenTargetBlankRule rule : config.openTargetBlankRules) {
				if (rule.pattern.matcher(url).matches()) {
					type = rule.type;
					break;
				}
			}

			if (type != null) {
				switch (type) {
					case INTERNAL: {
						BaseActivity.LaunchMode launchMode = activity.launchMode;
						// When already inside an internal or launcher-API screen, nothing is
						// opened, but the popup is still destroyed and the navigation consumed.
						if ((launchMode != BaseActivity.LaunchMode.INTERNAL) && (launchMode != BaseActivity.LaunchMode.LAUNCHER_API)) {
							Intent intent = new Intent(activity, WebViewActivity.class);
							intent.setAction("action.VIEW_LAUNCHER");
							intent.setData(uri);

							ContentsWebViewOption option = null;
							// This scan stops at the same first matching rule that set type, so
							// option comes from that rule.
							for (ContentsConfig.OpenTargetBlankRule rule : config.openTargetBlankRules) {
								if (rule.pattern.matcher(url).matches()) {
									option = rule.option;
									break;
								}
							}

							if (option != null) {
								intent.putExtra("webview_options", option);
							}
							// The result of the new WebViewActivity comes back through
							// PopupResultHandler rather than through this method.
							bridge.startActivityForResult(intent, new PopupResultHandler(this, 0));
						}
					}
					break;
					case EMBEDDED: {
						ContentsConfig.OpenTargetBlankEmbeddedOptions options = null;
						for (ContentsConfig.OpenTargetBlankRule rule : config.openTargetBlankRules) {
							if (rule.pattern.matcher(url).matches()) {
								options = rule.embeddedOptions;
								break;
							}
						}

						// Without embedded options the Custom Tab keeps the builder's defaults.
						CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
						if (options != null) {
							builder.setUrlBarHidingEnabled(options.barCollapsing);
							builder.setShowTitle(options.showTitle);
						}
						Intent intent = builder.build().intent;
						intent.setData(uri);
						// If no app can show a Custom Tab, the link is dropped and the popup is
						// still destroyed.
						try {
							bridge.startActivityForResult(intent, new PopupResultHandler(this, 1));
						} catch (ActivityNotFoundException ignored) {
						}
					}
					break;
				}
			} else {
				// An unmatched URL loads in the opener WebView and replaces its current page.
				view.loadUrl(url);
			}
			// the popup WebView only serves to catch the target URL
			if (popupView != null) {
				popupView.destroy();
			}

			// Returning true stops the popup view from loading the URL itself.
			return true;
		}
	}
	/**
	 * A window.close() from the page is ignored; popup views are already destroyed once they catch
	 * their URL.
	 */
	@Override
	public final void onCloseWindow(WebView window) {
	}
	@Override
	public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
		Context context = this.context;
		// Either fine or coarse location suffices; the origin is allowed but the choice is not
		// retained, so WebView asks again on later requests.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			callback.invoke(origin, true, false);
		} else {
			// When Android reports that a rationale should be shown, the page is denied at once;
			// otherwise only fine location is requested, and the handler holds origin and callback
			// for the answer.
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, Manifest.permission.ACCESS_FINE_LOCATION)) {
				callback.invoke(origin, false, false);
			} else {
				this.bridge.requestPermissions(
					new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
					new GeolocationPermissionHandler(origin, callback)
				);
			}
		}
	}
	@Override
	public final boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		// title, message and OK button of the dialog; cancelling it answers the page too
		builder.setTitle(view.getTitle() != null ? view.getTitle() : "");
		builder.setMessage(message);
		// OK and dismissal share the same listener mode, so a dismissed alert answers result the
		// same way as OK.
		builder.setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 0));
		builder.setOnCancelListener(new JsResultClickListener(result, 0));
		builder.create().show();
		// Returning true tells WebView the dialog is handled here, so result must be answered by
		// one of the listeners.
		return true;
	}
	@Override
	public final boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		// title, message, OK and Cancel buttons of the dialog
		builder.setTitle(view.getTitle() != null ? view.getTitle() : "");
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new JsResultClickListener(result, 1));
		builder.setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 2));
		// Dismissal uses the same mode as the Cancel button, so a dismissed confirm is answered as
		// Cancel.
		builder.setOnCancelListener(new JsResultClickListener(result, 2));
		builder.create().show();
		return true;
	}
	@Override
	public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		// The field is pre-filled with defaultValue when present; OK hands it to
		// PromptConfirmListener, while Cancel and dismissal share mode 3.
		final EditText editText = new EditText(this.context);
		if (defaultValue != null) {
			editText.setText(defaultValue);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		// title, message, OK and Cancel buttons and the input field of the dialog
		builder.setTitle(view.getTitle() != null ? view.getTitle() : "");
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new PromptConfirmListener(result, editText));
		builder.setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 3));
		builder.setOnCancelListener(new JsResultClickListener(result, 3));
		builder.setView(editText);
		builder.create().show();
		return true;
	}
    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        String[] requestedResources = request.getResources();

        ArrayList<String> permissions = new ArrayList<>();
        // Only video and audio capture map to runtime permissions; other resource kinds are left
        // out, and when none map the array passed on is empty.
        for (String resource : requestedResources) {
            switch (resource) {
                case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                    permissions.add(Manifest.permission.CAMERA);
                    break;
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                    break;
            }
        }

        String[] array = new String[permissions.size()];
        permissions.toArray(array);

        // The original request travels with the handler so it can be answered after the permission
        // result.
        this.bridge.requestPermissions(
            array,
            new WebChromeRequestHandler(request));
    }
	@Override
	public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// Returning true marks every console message as handled, so WebView does not log it
		// itself.
		return true;
	}
	@Override
	public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		boolean result = false;
		// Only a BaseActivity host starts the chooser; otherwise false tells WebView that no
		// chooser was shown.
		if (this.context instanceof BaseActivity) {
			try {
				this.bridge.startActivityForResult(
					fileChooserParams.createIntent(),
					new WebChromeRequestHandler(filePathCallback));

				// True tells WebView a chooser is open; filePathCallback travels with the handler
				// for the later result.
				result = true;
			} catch (ActivityNotFoundException ignored) {
			}
		}

		return result;
	}
}
