/*
 * Base fragment for a gallery page. onCreateView inflates the shared layout, stores the
 * application object, runs the hooks initData, initState and initViews in that order, and only
 * then sets up the swipe layout. Pulling down calls refreshData and pulling up calls loadMoreData.
 * Each change in pull state updates a label in the header or the footer. The hooks have empty
 * bodies and package access, so only subclasses in this package can override them.
 */
package com.evdevan.xunsmart.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.gallery.adapter.BaseGalleryAdapter;
import com.evdevan.xunsmart.gallery.listener.GalleryListener;
import com.evdevan.xunsmart.gallery.swiplayout.SHSwipeRefreshLayout;

/**
 * Base for a gallery page backed by a swipe layout with pull-to-refresh and a load-more footer.
 * Subclasses supply data and views through the hooks.
 */
public abstract class BaseGalleryFragment extends Fragment {
    XunSmartApp app;
    BaseGalleryAdapter adapter;

    SHSwipeRefreshLayout refreshLayout;
    GalleryListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.local_gallery_fragment_ly, container, false);
        // Assigned before the hooks run so that initData and the hooks after it can use app.
        app = ((XunSmartApp) getActivity().getApplication());
        initData();
        initState();
        // initViews runs before setupRefreshLayout, so while it runs refreshLayout does not yet
        // hold this view's layout and should not be used there.
        initViews(view);
        setupRefreshLayout(view);
        return view;
    }

    public BaseGalleryAdapter getAdapter() {
        return adapter;
    }

    public void setListener(GalleryListener listener) {
        this.listener = listener;
    }

    private void setupRefreshLayout(View view) {
        refreshLayout = (SHSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Inflated with no parent and then passed to setFooterView.
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.refresh_view, null);
        TextView title = (TextView) footer.findViewById(R.id.title);
        refreshLayout.setFooterView(footer);
        refreshLayout.setOnRefreshListener(new SHSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }

            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public void onRefreshPullStateChanged(float percent, int state) {
                // State 1 shows "pull down to refresh", 2 shows "release to refresh" and 3 shows
                // "refreshing"; any other state leaves the text as it was.
                switch (state) {
                    case 1:
                        refreshLayout.setRefreshViewText("下拉刷新");
                        break;
                    case 2:
                        refreshLayout.setRefreshViewText("松开刷新");
                        break;
                    case 3:
                        refreshLayout.setRefreshViewText("正在刷新");
                        break;
                }
            }

            @Override
            public void onLoadMorePullStateChanged(float percent, int state) {
                // Uses the same state numbers as the header, but writes to the footer title found
                // above, which the listener keeps a reference to.
                switch (state) {
                    case 1:
                        title.setText("上拉加载");
                        break;
                    case 2:
                        title.setText("松开加载");
                        break;
                    case 3:
                        title.setText("正在加载...");
                        break;
                }
            }
        });
    }

    void initState() {
    }

    void initViews(View view) {
    }

    void initData() {
    }

    void refreshData() {
    }

    void loadMoreData() {
    }

    void loadData() {
    }

    void finishRefresh() {
    }

    void finishLoadmore() {
    }
}
