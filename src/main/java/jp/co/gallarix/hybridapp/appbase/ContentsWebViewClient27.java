/*
 * Adds no behaviour of its own; the constructor hands the context and API bridge straight to
 * ContentsWebViewClient26.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

class ContentsWebViewClient27 extends ContentsWebViewClient26 {

    public ContentsWebViewClient27(final Context context, final ApiBridge apiBridge) {
        super(context, apiBridge);
    }
}
