/*
 * On API 24 and up, routes the request-based shouldOverrideUrlLoading straight to handleUri, so
 * its result decides whether the WebView loads the URL.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

@TargetApi(Build.VERSION_CODES.N)
class ContentsWebViewClient24 extends ContentsWebViewClient23 {
	public ContentsWebViewClient24(Context context, ApiBridge bridge) {
		super(context, bridge);
	}
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// The request's Uri is used directly, with no string parsing as in the API 23 override.
		Uri uri = request.getUrl();

		return this.handleUri(uri);
	}
}
