/*
 * Lays itself out as a vertical column of header, the inflated scrolling child and footer, with
 * header and footer at zero height and the child given the remaining space. track records the
 * start Y on ACTION_DOWN. It picks a pull direction only once the finger passes the touch slop
 * toward an edge the child can no longer scroll past, and from then on onInterceptTouchEvent takes
 * the gesture from the child. Each move sets the header or footer height from the finger travel
 * and reports the state. A direction stays blocked while its own state is LOADING, but the other
 * direction still works.
 */
package com.evdevan.xunsmart.gallery.swiplayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pull down to refresh and pull up to load more, around its one scrolling child. Pulling down
 * at the top opens a header with the refresh text; pulling up at the bottom opens the footer
 * view. The listener hears the pull states: 1 pull, 2 release (pulled far enough), 3 refreshing
 * or loading, which lasts until finishRefresh or finishLoadmore.
 */
public class SHSwipeRefreshLayout extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();

        void onRefreshPullStateChanged(float percent, int state);

        void onLoadMorePullStateChanged(float percent, int state);
    }

    private static final int PULL = 1;
    private static final int RELEASE = 2;
    private static final int LOADING = 3;

    private TextView header;
    private FrameLayout footer;
    private View target;
    private OnRefreshListener listener;
    private boolean refreshEnable = true;
    private boolean loadmoreEnable = true;
    private int refreshState;
    private int loadmoreState;
    private int threshold;
    private int touchSlop;
    private float downY;
    /** 1 while pulling down, -1 while pulling up, 0 otherwise. */
    private int dragging;

    public SHSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SHSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 60dp in pixels. At density 2.0 it is 120, and since only half the finger travel counts,
        // the finger must move 240 px to reach RELEASE.
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        footer = new FrameLayout(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Needs the scrolling child at index 0 when inflation ends. The header inserted at index 0
        // then moves it to index 1, and zero height with weight 1 lets it fill what header and
        // footer leave.
        target = getChildAt(0);
        target.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addView(header, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setFooterView(View view) {
        footer.removeAllViews();
        footer.addView(view);
    }

    public void setRefreshViewText(String text) {
        header.setText(text);
    }

    public void setRefreshEnable(boolean enable) {
        refreshEnable = enable;
    }

    public void setLoadmoreEnable(boolean enable) {
        loadmoreEnable = enable;
    }

    public void finishRefresh() {
        refreshState = 0;
        setHeight(header, 0);
    }

    public void finishLoadmore() {
        loadmoreState = 0;
        setHeight(footer, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        // Once dragging is set this returns true, the child gets a cancel, and the later moves of
        // the gesture come to onTouchEvent.
        return dragging != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Half of the finger travel becomes the open height. Travel against the pull direction
            // is clamped to 0, so moving back past the start closes the view rather than pulling
            // the other way.
            int distance = (int) ((ev.getY() - downY) / 2);
            if (dragging == 1) {
                pull(true, Math.max(distance, 0));
            } else if (dragging == -1) {
                pull(false, Math.max(-distance, 0));
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (dragging != 0) {
                release(dragging == 1);
            }
            dragging = 0;
        }
        // Consuming every event keeps the rest of the gesture coming here, even when no pull
        // started.
        return true;
    }

    /** Starts a pull once the finger has moved past the touch slop where the child can't scroll. */
    private void track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && dragging == 0) {
            float dy = ev.getY() - downY;
            if (dy > touchSlop && refreshEnable && refreshState != LOADING && !target.canScrollVertically(-1)) {
                dragging = 1;
            } else if (dy < -touchSlop && loadmoreEnable && loadmoreState != LOADING && !target.canScrollVertically(1)) {
                dragging = -1;
            }
        }
    }

    private void pull(boolean down, int distance) {
        // percent keeps growing past 1: distance 180 with threshold 120 gives 1.5 and state
        // RELEASE.
        int state = distance >= threshold ? RELEASE : PULL;
        float percent = distance / (float) threshold;
        if (down) {
            setHeight(header, distance);
            refreshState = state;
            if (listener != null) listener.onRefreshPullStateChanged(percent, state);
        } else {
            setHeight(footer, distance);
            loadmoreState = state;
            if (listener != null) listener.onLoadMorePullStateChanged(percent, state);
        }
    }

    /** Let go: pulled far enough starts the refresh or load; otherwise the header or footer closes. */
    private void release(boolean down) {
        // A state below RELEASE closes the view and resets the state to 0 through the finish
        // methods.
        if ((down ? refreshState : loadmoreState) != RELEASE) {
            if (down) finishRefresh(); else finishLoadmore();
            return;
        }
        if (down) {
            // While loading, the header stays open at exactly threshold height, and the listener
            // hears percent 1 before onRefresh.
            setHeight(header, threshold);
            refreshState = LOADING;
            if (listener != null) {
                listener.onRefreshPullStateChanged(1, LOADING);
                listener.onRefresh();
            }
        } else {
            setHeight(footer, threshold);
            loadmoreState = LOADING;
            if (listener != null) {
                listener.onLoadMorePullStateChanged(1, LOADING);
                listener.onLoadMore();
            }
        }
    }

    /**
     * header and footer have layout params only after onFinishInflate has added them, so this
     * needs inflation done first.
     */
    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }
}
