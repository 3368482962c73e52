// Stand-in for the PullToRefresh library (cn.jwenfeng.library.pulltorefresh): only the members this app calls.
package cn.jwenfeng.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds one scrolling child. Pulling it down past its top asks the listener to refresh, pulling it
 * up past its end asks it to load more; the child follows the finger while pulled.
 */
public class PullToRefreshLayout extends FrameLayout {
    private BaseRefreshListener listener;
    private boolean refreshing, loadingMore;
    private float downY;
    private boolean atTop, atEnd;
    private final int pullDistance;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = (int) (64 * context.getResources().getDisplayMetrics().density);
    }

    public void setRefreshListener(BaseRefreshListener listener) {
        this.listener = listener;
    }

    public void finishRefresh() {
        refreshing = false;
    }

    public void finishLoadMore() {
        loadingMore = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null || listener == null) return super.dispatchTouchEvent(e);
        float dy = e.getY() - downY;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                atTop = !child.canScrollVertically(-1);
                atEnd = !child.canScrollVertically(1);
                break;
            case MotionEvent.ACTION_MOVE:
                if ((atTop && dy > 0) || (atEnd && dy < 0)) child.setTranslationY(dy / 2);
                break;
            case MotionEvent.ACTION_UP:
                child.setTranslationY(0);
                if (atTop && dy > pullDistance && !refreshing) {
                    refreshing = true;
                    listener.refresh();
                } else if (atEnd && -dy > pullDistance && !loadingMore) {
                    loadingMore = true;
                    listener.loadMore();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                child.setTranslationY(0);
                break;
        }
        return super.dispatchTouchEvent(e);
    }
}
