package jp.co.gallarix.hybridapp.appbase;

import G0.w_2;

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

import java.util.ArrayList;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

abstract class ContentsWebChromeClient extends WebChromeClient {
	public static final int DEFAULT_INDEX = 0;

	public final Context context;
	public final ApiBridge bridge;

	public ContentsWebChromeClient(Context context, ApiBridge bridge) {
		super();
		this.context = context;
		this.bridge = bridge;
	}
	@Override
	public final boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
		final ContentsConfig config = ContentsManager.InstanceHolder.INSTANCE.getConfig(this.context);
		if (config == null) {
			return false;
		}

		WebView newWebView = new WebView(view.getContext());
		newWebView.setWebViewClient(new WebViewClient() {
			@Override
			public final boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
				Uri uri = request.getUrl();

				String url = uri.toString();
				ApiBridge api = bridge;
				BaseActivity activity = (BaseActivity)ContentsWebChromeClient.this.context;
				ContentsConfig.OpenBlankTargetType type = null;
				for (ContentsConfig.OpenTargetBlankRule rule : config.openTargetBlankRules) {
					if (rule.pattern.matcher(url).matches()) {
						type = rule.type;
						break;
					}
				}

				if (type != null) {
					switch (type) {
						case WEB_VIEW: {
							BaseActivity.LaunchMode launchMode = activity.launchMode;
							if ((launchMode != BaseActivity.LaunchMode.INTERNAL) && (launchMode != BaseActivity.LaunchMode.LAUNCHER_API)) {
								Intent intent = new Intent(activity, WebViewActivity.class);
								intent.setAction("action.VIEW_LAUNCHER");
								intent.setData(uri);

								ContentsWebViewOption option = null;
								for (ContentsConfig.OpenTargetBlankRule rule : config.openTargetBlankRules) {
									if (rule.pattern.matcher(url).matches()) {
										option = rule.option;
										break;
									}
								}

								if (option != null) {
									intent.putExtra("webview_options", option);
								}
								api.startActivityForResult(intent, new PopupResultHandler(this, 0));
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

							q.d_2 builder = new q.d_2();
							if (options != null) {
								builder.a.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", options.barCollapsing);
								int titleVisibility = options.showTitle ? 1 : 0;
								builder.a.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", titleVisibility);
							}
							Intent intent = (Intent)builder.a().b;
							intent.setData(uri);
							try {
								api.startActivityForResult(intent, new PopupResultHandler(this, 1));
							} catch (ActivityNotFoundException ignored) {
							}
						}
						break;
					}
				} else {
					view.loadUrl(url);
				}
				// the popup WebView only serves to catch the target URL
				if (popupView != null) {
					popupView.destroy();
				}

				return false;
			}
		});
		((WebView.WebViewTransport)resultMsg.obj).setWebView(newWebView);
		resultMsg.sendToTarget();

		return true;
	}
	@Override
	public final void onCloseWindow(WebView window) {
	}
	@Override
	public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
		Context context = this.context;
		if (A.e_2.a(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
			A.e_2.a(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			callback.invoke(origin, true, false);
		} else {
			if (z.a_2.d((Activity)context, Manifest.permission.ACCESS_FINE_LOCATION)) {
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
		w_2 builder = new w_2(this.context);
		// title, message and OK button of the dialog
		h.c_2 params = (h.c_2)builder.b;
		params.d = view.getTitle() != null ? view.getTitle() : "";
		params.f = message;
		params.g = params.a.getText(android.R.string.ok);
		params.h = new JsResultClickListener(result, 0);
		builder.a().show();
		return true;
	}
	@Override
	public final boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		w_2 builder = new w_2(this.context);
		// title, message, OK and Cancel buttons of the dialog
		h.c_2 params = (h.c_2)builder.b;
		params.d = view.getTitle() != null ? view.getTitle() : "";
		params.f = message;
		params.g = params.a.getText(android.R.string.ok);
		params.h = new JsResultClickListener(result, 1);
		params.i = params.a.getText(android.R.string.cancel);
		params.j = new JsResultClickListener(result, 2);
		builder.a().show();
		return true;
	}
	@Override
	public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		final EditText editText = new EditText(this.context);
		if (defaultValue != null) {
			editText.setText(defaultValue);
		}

		w_2 builder = new w_2(this.context);
		// title, message, OK and Cancel buttons and the input field of the dialog
		h.c_2 params = (h.c_2)builder.b;
		params.d = view.getTitle() != null ? view.getTitle() : "";
		params.f = message;
		params.g = params.a.getText(android.R.string.ok);
		params.h = new PromptConfirmListener(result, editText);
		params.i = params.a.getText(android.R.string.cancel);
		params.j = new JsResultClickListener(result, 3);
		params.n = editText;
		builder.a().show();
		return true;
	}
    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        String[] requestedResources = request.getResources();

        ArrayList<String> permissions = new ArrayList<>();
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

        this.bridge.requestPermissions(
            array,
            new WebChromeRequestHandler(request));
    }
	@Override
	public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return true;
	}
	@Override
	public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		boolean result = false;
		if (this.context instanceof BaseActivity) {
			try {
				this.bridge.startActivityForResult(
					fileChooserParams.createIntent(),
					new WebChromeRequestHandler(filePathCallback));

				result = true;
			} catch (ActivityNotFoundException ignored) {
			}
		}

		return result;
	}
}
