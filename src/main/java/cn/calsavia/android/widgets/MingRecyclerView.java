package cn.calsavia.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that remembers where the previous touch event was, so a touch listener can
 * compute how far the finger moved since the last event.
 */
public class MingRecyclerView extends RecyclerView {

    private int touchPointY;

    public MingRecyclerView(Context context) {
        super(context);
    }

    public MingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchPointY = (int) ev.getY();
        }
        boolean handled = super.dispatchTouchEvent(ev);
        touchPointY = (int) ev.getY();
        return handled;
    }

    /** Y of the touch event before the one being delivered (the down point during ACTION_DOWN). */
    public int getTouchPointY() {
        return touchPointY;
    }
}
