/*
 * Builds the gallery's title bar, switches between its two pages, and swaps the bar between a
 * browse layout and a delete layout. onCreateView runs initData, which sets up the app, the
 * database helper and the album directory for the primary member's watch, and then initViews,
 * which needs the app. initViews creates modeListener and hands it to PagerManager.create, so the
 * pages report mode changes back here: mode 3 shows the network banner for three seconds, and any
 * other value toggles select mode. currentTab picks the page whose adapter is used by
 * toggleSelectMode, the delete confirmation and onDataChanged.
 */
package com.evdevan.xunsmart.gallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.DeviceSettingActivity;
import com.evdevan.xunsmart.activitys.MainActivity;
import com.evdevan.xunsmart.gallery.db.GalleryDbHelper;
import com.evdevan.xunsmart.gallery.pager.PagerManager;
import com.evdevan.xunsmart.gallery.model.GalleryItem;
import com.evdevan.xunsmart.gallery.listener.GalleryListener;
import com.evdevan.xunsmart.gallery.listener.ModeChangeListener;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.NetworkUtil;

import java.util.Comparator;

/**
 * Hosts two gallery pages through PagerManager: index 0 is the local page and index 1 is the
 * default. Select mode lives in the static GalleryConfig.selectMode, which the page fragments
 * share. A value of 1 means delete buttons are shown; 0 means browsing.
 */
@SuppressLint("ValidFragment")
public class GalleryFragment extends Fragment implements ModeChangeListener {
    private View titleView;
    public static boolean initialized = false;
    private XunSmartApp app;
    private PagerManager pagerManager;
    private GalleryDbHelper dbHelper;
    private ImageButton deleteButton, deleteConfirmButton, menuButton, userInfoButton;
    private TextView localNameView, titleNameView, networkTypeView;
    /**
     * Starts at 1 to match initViews, which first colours title_name white and title_local_name
     * grey.
     */
    private int currentTab = 1;
    public GalleryListener modeListener;
    private String watchId = "";
    /**
     * Sorts by getTimestamp ascending using < and > rather than subtraction, so a large gap between two
     * long times can't overflow into a wrong sign.
     */
    private Comparator<GalleryItem> dateComparator = new Comparator<GalleryItem>() {
        public int compare(GalleryItem arg0, GalleryItem arg1) {
            return compareByDate(arg0, arg1);
        }

        public int compareByDate(GalleryItem p1, GalleryItem p2) {
            if (p1.getTimestamp() < p2.getTimestamp())
                return -1;
            else if (p1.getTimestamp() > p2.getTimestamp())
                return 1;
            else
                return 0;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.gallery_fragment_ly, container, false);

        LogUtil.error("GalleryFragment onCreateView.");
        // initData must run before initViews, because initViews reads app.getFamily() for the
        // button setup and the menu intent.
        initData();
        initViews(fragmentView);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // fragment当前界面可见
        LogUtil.error("GalleryFragment resume.");
        int networkType = NetworkUtil.getNetworkType(getActivity());
        // The banner shows only when downloads are not limited to Wi-Fi and NetworkUtil reports
        // type 1, and it is hidden again 3000 ms later.
        if (!app.isDownloadWifiOnly() && networkType == 1) {
            networkTypeView.setVisibility(View.VISIBLE);
            // A Handler made with no arguments on the main thread posts to the main looper, so the
            // hide runnable touches the view on the UI thread.
            Handler handler = new Handler();
            Runnable hideBanner = new Runnable() {
                public void run() {
                    networkTypeView.setVisibility(View.GONE);
                }
            };
            handler.postDelayed(hideBanner, 3000);
        }
        // initViews normally sets modeListener first, so this branch runs only if the field is
        // null; its behaviour matches the listener built there.
        if(modeListener == null){
            modeListener = new GalleryListener() {
                public void onModeChanged(final int mode) {
                    if (mode == 3) {
                        networkTypeView.setVisibility(View.VISIBLE);
                        Handler handler = new Handler();
                        Runnable hideBanner = new Runnable() {
                            public void run() {
                                networkTypeView.setVisibility(View.GONE);
                            }
                        };
                        handler.postDelayed(hideBanner, 3000);
                    } else
                        toggleSelectMode();
                }
            };
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // initData creates the helper once for the fragment's life, so it is closed and dropped
        // here.
        dbHelper.close();
        dbHelper = null;
        // Called after the database helper is closed, when the fragment is destroyed.
        pagerManager.release();
        LogUtil.error("xxxx onDestroy.");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible while selectMode is 1 leaves select mode, which also clears the
        // current page's selection.
        if (isVisibleToUser) {
            // fragment当前界面对用户可见
            if (GalleryConfig.selectMode == 1) {
                toggleSelectMode();
            }
        }
    }

    private void initData() {
        app = (XunSmartApp) getActivity().getApplication();
        if (dbHelper == null) dbHelper = new GalleryDbHelper(getActivity());
        // Uses the primary member's watch id, so the family must have a primary member before the
        // view is created.
        GalleryConfig.initAlbumDir(getActivity(), app.getFamily().getPrimaryMember().getWatchId());
    }
    private void initViews(View fragmentView) {
        // Created before PagerManager.create so that the pages receive a non-null listener; mode 3
        // means the banner and every other mode toggles select mode.
        modeListener = new GalleryListener() {
            public void onModeChanged(final int mode) {
                if (mode == 3) {
                    networkTypeView.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    Runnable hideBanner = new Runnable() {
                        public void run() {
                            networkTypeView.setVisibility(View.GONE);
                        }
                    };
                    handler.postDelayed(hideBanner, 3000);
                } else
                    toggleSelectMode();
            }
        };

        pagerManager = PagerManager.create(this, R.id.container, modeListener);

        localNameView = (TextView) fragmentView.findViewById(R.id.title_local_name);
        localNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab taps are ignored while selectMode is 1, so currentTab cannot change under an
                // active selection that delete or clearSelection will act on.
                if (GalleryConfig.selectMode == 0) {
                    pagerManager.showPage(0);
                    currentTab = 0;
                    localNameView.setTextColor(getResources().getColor(R.color.white));
                    titleNameView.setTextColor(getResources().getColor(R.color.txt_grey));
                }
            }
        });

        titleNameView = (TextView) fragmentView.findViewById(R.id.title_name);
        titleNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GalleryConfig.selectMode == 0) {
                    pagerManager.showPage(1);
                    currentTab = 1;
                    localNameView.setTextColor(getResources().getColor(R.color.title_grey));
                    titleNameView.setTextColor(getResources().getColor(R.color.white));
                }
            }
        });

        // These starting colours match currentTab's initial value of 1, with the default page
        // highlighted.
        localNameView.setTextColor(getResources().getColor(R.color.title_grey));
        titleNameView.setTextColor(getResources().getColor(R.color.white));

        deleteButton = (ImageButton) fragmentView.findViewById(R.id.title_del);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleSelectMode makes this button visible only when it enters select mode, so a
                // tap here normally leaves select mode and clears the selection.
                toggleSelectMode();
            }
        });

        deleteConfirmButton = (ImageButton) fragmentView.findViewById(R.id.title_del_confirm);
        deleteConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createDialog takes its listeners in the order cancel, then confirm. The cancel
                // listener does nothing, so cancelling just dismisses the dialog and keeps the
                // selection.
                DialogUtil.createDialog(getActivity(), getActivity().getString(R.string.files_delete_title), getActivity().getString(R.string.files_delete_content), new DialogUtil.DialogButtonListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, getActivity().getString(R.string.cancel), new DialogUtil.DialogButtonListener() {
                    @Override
                    public void onClick(View v) {
                        // Page 1 deletes on the server first (deleteSelectedOnServer), and page 0
                        // through deleteSelectedFiles.
                        if (currentTab == 1) {
                            ((GalleryAdapter) pagerManager.getPage(currentTab).getAdapter()).deleteSelectedOnServer();
                        } else {
                            pagerManager.getPage(currentTab).getAdapter().deleteSelectedFiles();
                            // After the local files are deleted, onDataChanged(0) redraws the page
                            // and leaves select mode.
                            onDataChanged(0);
                        }
                    }
                }, getActivity().getString(R.string.confirm)).show();
            }
        });
        menuButton = (ImageButton) fragmentView.findViewById(R.id.iv_title_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), DeviceSettingActivity.class);
                // The settings screen receives the primary member's watch id under the "watch_id"
                // key.
                i.putExtra("watch_id", app.getFamily().getPrimaryMember()
                        .getWatchId());
                startActivity(i);
            }
        });
        titleView = fragmentView.findViewById(R.id.title);
        userInfoButton = (ImageButton) fragmentView.findViewById(R.id.iv_title_userinfo);
        // With a single family member the button is hidden. toggleSelectMode still makes it
        // visible when it leaves select mode, whatever the member count.
        if (app.getFamily().getMembers().size() == 1) {
            userInfoButton.setVisibility(View.GONE);
            userInfoButton.setBackgroundResource(R.drawable.personal_center_down);
        } else {
            userInfoButton.setVisibility(View.VISIBLE);
            userInfoButton.setBackgroundResource(R.drawable.btn_title_back_selector);
        }
        userInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With one member a tap opens MainActivity's select dialog, which requires the
                // host activity to be a MainActivity; with more members it finishes the activity.
                if (app.getFamily().getMembers().size() == 1) {
                    ((MainActivity) getActivity()).openSelectItemDialog(null);
                } else
                    getActivity().finish();
            }
        });
        // Looked up last, which is fine because modeListener only reads it later, when a mode-3
        // event or onResume arrives.
        networkTypeView = (TextView)fragmentView.findViewById(R.id.networkType);
    }

    @Override
    public void onDataChanged(final int result) {
        // result 0 refreshes the current page. Any other value is only logged. Either way, select
        // mode is left afterwards.
        if (result == 0) {
            pagerManager.getPage(currentTab).getAdapter().notifyDataSetChanged();
        } else {
            LogUtil.error("xxxx" + String.valueOf(result));
        }
        if (GalleryConfig.selectMode == 1) {
            toggleSelectMode();
        }
    }

    /**
     * Flips GalleryConfig.selectMode between 0 and 1. For example, from 0 it shows the delete and
     * confirm buttons, hides menu and user info, and sets 1. From 1 it does the reverse, sets 0
     * and clears the current page's selection. Both paths end with a redraw of the current page so
     * that items pick up the new mode.
     */
    private void toggleSelectMode() {
        if (GalleryConfig.selectMode == 1) {

            deleteButton.setVisibility(View.GONE);
            deleteConfirmButton.setVisibility(View.GONE);
            userInfoButton.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
            GalleryConfig.selectMode = 0;
            // The selection is cleared before the notify below, so the redraw shows no items as
            // selected.
            pagerManager.getPage(currentTab).adapter.clearSelection();
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            deleteConfirmButton.setVisibility(View.VISIBLE);
            userInfoButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            GalleryConfig.selectMode = 1;
        }
        pagerManager.getPage(currentTab).getAdapter().notifyDataSetChanged();
    }

}
