/*
 * Extends the support SwipeRefreshLayout with a delayed stop: finishRefresh posts
 * setRefreshing(false) to this view's message queue.
 */
package com.evdevan.xunsmart.gallery.cutomLayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull to refresh whose spinner stays for the refresh-complete timeout after finishRefresh.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Delay in milliseconds given to postDelayed and read each time finishRefresh posts; until it
     * is set it is 0, so the spinner stops on the next pass of the queue.
     */
    private int refreshCompleteTimeout;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshCompleteTimeout(int timeout) {
        refreshCompleteTimeout = timeout;
    }

    public void finishRefresh() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshing(false);
            }
        }, refreshCompleteTimeout);
    }
}
