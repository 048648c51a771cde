/*
 * Subclass for API 26 and up that adds nothing, inheriting all URL, page-start and error handling
 * from ContentsWebViewClient24.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

@TargetApi(Build.VERSION_CODES.O)
class ContentsWebViewClient26 extends ContentsWebViewClient24 {
	public ContentsWebViewClient26(Context context, ApiBridge bridge) {
		super(context, bridge);
	}
}
