/*
 * On each global layout pass, judges whether the soft keyboard is shown from how far the visible
 * window frame falls short of the root view's height. The verdict goes to the activity's
 * keyboardObserver.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BaseActivity activity;

    public KeyboardVisibilityListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        View rootView = activity.findViewById(android.R.id.content);
        if (rootView != null) {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            // The difference counts the root height below the visible frame's bottom, which grows
            // when the keyboard covers the window.
            int heightDiff = rootView.getRootView().getHeight() - r.bottom;

            // 表示領域の高さの差が画面の15%を超える場合、ソフトキーボードが表示されているとみなします。
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // No call is made at all unless an input method is active and accepting text.
            if (inputMethodManager != null
                    && inputMethodManager.isActive()
                    && inputMethodManager.isAcceptingText()) {
                float threshold = 0.15f;
                // With a 2000-pixel root the threshold is 300, so a frame ending at 1200
                // (difference 800) reports true and one ending at 1900 (difference 100) reports
                // false.
                activity.keyboardObserver.onKeyboardVisibilityChanged(heightDiff > rootView.getRootView().getHeight() * threshold);
            }
        }
    }
}
