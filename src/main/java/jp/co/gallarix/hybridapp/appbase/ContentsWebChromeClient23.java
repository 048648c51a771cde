/*
 * Concrete subclass that adds nothing of its own and passes the context and bridge straight up.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

class ContentsWebChromeClient23 extends ContentsWebChromeClient {
	public ContentsWebChromeClient23(Context context, ApiBridge bridge) {
		super(context, bridge);
	}
}
