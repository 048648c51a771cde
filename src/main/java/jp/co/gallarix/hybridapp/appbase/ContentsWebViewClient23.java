/*
 * Implements the page-load callbacks for API 23 and up. String URL loads go through handleUri, SSL
 * errors and client-certificate requests are refused, and each committed page publishes its title
 * and URL to the bridge. On every page start it notifies the bridge and resolves the URL to a page
 * path. It then picks a screen orientation, a secure flag and a text zoom, each from the first
 * matching rule of its list in the current config. All three are applied together on the UI thread
 * through PageSettingsRunnable, and with no config or no resolvable path every setting keeps its
 * default.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

@TargetApi(Build.VERSION_CODES.M)
class ContentsWebViewClient23 extends ContentsWebViewClient {
	public ContentsWebViewClient23(Context context, ApiBridge bridge) {
		super(context, bridge);
	}
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public final boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		if (KeyEvent.ACTION_UP == event.getAction()) {
			event.getKeyCode();
		}
		return super.shouldOverrideKeyEvent(view, event);
	}
	@Override
	@TargetApi(Build.VERSION_CODES.N)
	public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		boolean isRedirect = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? request.isRedirect() : false;
		boolean isMainFrame = request.isForMainFrame();

		// Returning null lets the WebView fetch every request itself.
		return null;
	}
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returns handleUri's answer: true cancels the load, false lets the WebView continue.
		boolean handled = false;
	    Uri uri = Uri.parse(url);
		if (uri != null) {
			handled = this.handleUri(uri);
    	}

		return handled;
	}
	@Override
	public final void onLoadResource(WebView view, String url) {
	}
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    }
	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e) {
        // Any certificate error cancels the load rather than proceeding.
        handler.cancel();
	}
    @Override
    public final void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // Client-certificate requests are declined, so no certificate is ever presented.
        request.cancel();
    }

	@Override
	public final void onScaleChanged(WebView view, float oldScale, float newScale) {

	}
    @Override
    public final void onUnhandledKeyEvent(WebView view, KeyEvent event) {
    }
    @Override
    public final void onPageCommitVisible(WebView view, String url) {
    	// A null title is published as an empty string, and the URL is published as given.
    	String title = view.getTitle();
    	this.bridge.titleData.setValue(title == null ? "" : title);
    	this.bridge.urlData.setValue(url);
    }
    @Override
    public final void onPageFinished(WebView view, String url) {
    }
	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		this.bridge.notifyPageStarted(view, url);

        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        // Rules are matched against this resolved path, not the raw URL; a null path skips all
        // rules below.
        String pagePath = contentsManager.resolveUrl(url);

        // 向き設定
        ContentsConfig config = contentsManager.currentConfig;
        ContentsConfig.PreferredOrientation preferredOrientation = ContentsConfig.PreferredOrientation.UNSPECIFIED;
        if (config != null && pagePath != null) {
            // Orientation rules without a pattern are skipped, and a pattern may match anywhere in
            // the path because find is used.
            for (ContentsConfig.OrientationRule orientationRule : config.orientationRules) {
                if (orientationRule.urlPattern != null) {
                    boolean matched = orientationRule.urlPattern.matcher(pagePath).find();
                    if (matched) {
                        // bit 1: portrait, bit 2: landscape; the first matching rule decides
                        if ((orientationRule.orientation & 1) != 0) {
                            // So orientation 1 gives portrait and 2 landscape, while 3 (both bits)
                            // or 0 keeps UNSPECIFIED, which maps to the full sensor below.
                            if ((orientationRule.orientation & 2) == 0) {
                                preferredOrientation = ContentsConfig.PreferredOrientation.PORTRAIT;
                            }
                        } else {
                            if ((orientationRule.orientation & 2) != 0) {
                                preferredOrientation = ContentsConfig.PreferredOrientation.LANDSCAPE;
                            }
                        }
                        break;
                    }
                }
            }
        }

        // SENSOR is kept when no rule matched or the matching rule left the orientation
        // unspecified.
        int appOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        switch (preferredOrientation) {
            case PORTRAIT: {
                appOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            } break;

            case LANDSCAPE: {
                appOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } break;
        }

        // セキュア設定
        ContentsConfig secureConfig = contentsManager.currentConfig;
        boolean secure = false;
        if (secureConfig != null && pagePath != null) {
            for (ContentsConfig.SecureUrlRule secureUrlRule : secureConfig.secureUrlRules) {
                // Secure rules match anywhere in the path, unlike text zoom's whole-path matches;
                // any effect other than NONE turns secure on.
                boolean matched = secureUrlRule.pattern.matcher(pagePath).find();
                if (matched) {
                    secure = ContentsConfig.SecureUrlEffect.NONE != secureUrlRule.effect;
                    break;
                }
            }
        }

        // TEXT ZOOM設定
        ContentsConfig textZoomConfig = contentsManager.currentConfig;
        // Null means no text-zoom rule matched.
        Integer textZoom = null;
        if (textZoomConfig != null && pagePath != null) {
            for (ContentsConfig.TextZoomRule textZoomRule : textZoomConfig.textZoomRules) {
                boolean matched = textZoomRule.pattern.matcher(pagePath).matches();
                if (matched) {
                    textZoom = textZoomRule.zoom;
                    break;
                }
            }
        }

        // PageSettingsRunnableに共通UI設定納める

        BaseActivity activity = (BaseActivity)this.context;
        activity.runOnUiThread(new PageSettingsRunnable(textZoom, view, activity, pagePath, appOrientation, secure));
	}
}
