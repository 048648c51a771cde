/*
 * Gesture callback for single taps that reports each tap as unhandled by returning false.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * GestureImageViewのタップを処理するジェスチャーリスナです。
 */
class GestureTapListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
