/*
 * Image view that also acts as its own kind of touch listener: a finger lift triggers the touched
 * view's click handling, and every touch is passed on unconsumed. It also holds a single-tap
 * listener set through setOnSingleTapUpListener.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 変更やジェスチャー操作可能なImageViewクラスです。
 */
public class GestureImageView extends AppCompatImageView implements View.OnTouchListener {
    /**
     * 単一タップ(touchDown, touchMove, touchUpの後に発生)を処理するリスナです。
     */
    public interface OnSingleTapUpListener {
    }

    public OnSingleTapUpListener singleTapUpListener;

    /**
     * GestureImageViewクラスの新しいインスタンスを初期化します。
     */
    protected GestureImageView() {
        super(null);
    }

    /**
     * 単一タップ(touchDown, touchMove, touchUpの後に発生)を処理するリスナを設定します。
     * @param listener 単一タップを処理するリスナ。
     */
    public void setOnSingleTapUpListener(OnSingleTapUpListener listener) {
        singleTapUpListener = listener;
    }


    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // performClick runs the view's click listener and the matching accessibility event,
            // once for each ACTION_UP.
            v.performClick();
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still runs
        // after this listener.
        return false;
    }
}
