/*
 * Hosts the app's main tabbed screen, with four fragments in a ViewPager tied to a TabLayout whose
 * custom tab views swap between selected and normal icons. onCreate sets up the status bar, the
 * tabs and a broadcast receiver that closes the screen, and marks the main screen open in the
 * shared app object. It then stops early when no family group is loaded; otherwise it prompts for
 * missing member info, asks the net service for ad-switch and battery keys, and may prompt for
 * updates. The key answers arrive in onResult, which stores the ad switches in the app object and
 * in preferences. onResume may launch a splash ad based on app.enabled and restored, and onStop
 * recomputes enabled from whether the app is in the foreground.
 */
package com.evdevan.xunsmart.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.bean.RequestConfig;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.gallery.GalleryConfig;
import com.evdevan.xunsmart.gallery.GalleryFragment;
import com.evdevan.xunsmart.maichang.MCAlbumFragment;
import com.evdevan.xunsmart.message.NoticeMessageFragment;
import com.evdevan.xunsmart.utils.AdUtil;
import com.evdevan.xunsmart.utils.BackgroundTask;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.ProtocolMessage;
import com.evdevan.xunsmart.utils.StatusBarHelper;
import com.evdevan.xunsmart.utils.SystemUpdateUtils;
import com.evdevan.xunsmart.videocall.VideoCallFragment;

import java.util.ArrayList;

import net.minidev.json.JSONObject;

/**
 * Passes itself as the JsonCallback in loadAdSwitches, so the key-query answer comes back to
 * onResult here; the View.OnClickListener method is left empty.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, JsonCallback
{
    private XunSmartApp app;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ArrayList<TabItem> tabItems;
    private MainPageAdapter pagerAdapter;
    private StatusBarHelper statusBarTinter;
    private BroadcastReceiver quitReceiver;
    /**
     * Page index taken from the "page" intent extra, default 0; setupTabs applies it only after
     * the tabs are built.
     */
    private int startPage=0;

    /**
     * Set when the activity is recreated from saved state; while it is true, onResume never opens
     * the splash ad for this instance.
     */
    private boolean restored = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        app = (XunSmartApp)getApplication();

        Intent  intent = getIntent();
        // Read before setupTabs because setupTabs ends by moving the pager to this page.
        startPage = intent.getIntExtra("page",0);

        GalleryConfig.initDirs(getApplicationContext());

        // A non-null bundle means the system recreated the activity; setting app.enabled to true
        // here also makes the splash check in onResume fail.
        if (null!=savedInstanceState)
        {
            app.debugLog("MainActivity is fc!");
            restored = true;
            app.enabled = true;
        }

        initStatusBar();
        setupTabs();
        // Registered here and unregistered in onDestroy, so each instance holds exactly one
        // receiver for its lifetime.
        registerQuitReceiver();
        // The bind-new-watch branch of the receiver reads this flag, and onDestroy clears it.
        app.setMainActivityOpen(true);
        // finish() does not end onCreate, so onCreate returns here: promptMemberInfo, loadAdSwitches
        // and promptUpdates read the family and current user.
        finishIfNoGroup();
        if (isFinishing()) return;
        promptMemberInfo();
        loadAdSwitches();
        promptUpdates();
    }

    /**
     * Relies on finishIfNoGroup having confirmed that the family and primary member exist. The
     * query is sent only when a net service is present; otherwise the ad flags keep their previous
     * values.
     */
    private void loadAdSwitches() {
        String userCode = app.getFamily().getPrimaryMember().getEid();
        // These strings must match the payload keys that onResult looks up.
        String[] adSwitches = new String[]{

                "GLOBAL:splashOnOff:WE601",
                "GLOBAL:mainADOnOff:WE601",
                "battery_level"};
        if (null!=app.getNetService())
            app.getNetService().queryWatchKeys(userCode, adSwitches, this);
    }

    private void initStatusBar() {
        // The translucent flag is set only on API 19 and later; the tint helper is configured on
        // every version.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }

        statusBarTinter = new StatusBarHelper(this);
        statusBarTinter.setStatusBarTintEnabled(true);
        statusBarTinter.setStatusBarTintColor(getResources().getColor(R.color.bg_color_orange));
        statusBarTinter.setStatusBarMode(true, this);
    }

    /**
     * Sets or clears only FLAG_TRANSLUCENT_STATUS with a bitwise OR or AND-NOT, so the other
     * window flags are kept; setAttributes is required for the change to take effect.
     */
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    // Closes the screen when there is no user or group; otherwise may show the "no group" prompt
    private void finishIfNoGroup(){
        // All four checks must pass: family, primary member and group list are non-null, and the
        // list is not empty. For example, an empty group list falls through to finish().
        if(null != app.getFamily() && null!=app.getFamily().getPrimaryMember() && null != app.getFamily().getGroups() && app.getFamily().getGroups().size()!=0){
            // The dialog appears only when the app reports a pending no-group notice; confirming
            // it logs the user out.
            if(app.isNoGroupNoticePending()){
                DialogUtil.showDialog(getApplicationContext(),"提示","您已不在任何家庭组中，请退出", null, null, new DialogUtil.DialogButtonListener()
                {
                    public void onClick(View view)
                    {
                        app.logout("CID_QUERY_MYGROUPS_RESP no group be out");
                    }
                },getText(R.string.confirm).toString());
            }
            // Returning here keeps a user who has groups from reaching finish() below.
            return;
        }
        finish();
    }

    /**
     * Guarded separately because it can run even when the family or primary member is missing.
     */
    private void promptMemberInfo(){
        if(null!=app.getFamily() && null!=app.getFamily().getPrimaryMember()) {
            app.promptIfMemberInfoMissing(app.getFamily().getPrimaryMember().getEid());
        }
    }

    /**
     * The list order sets both the page order and the tab order; index 0 starts selected.
     */
    private void setupTabs() {
        viewPager = (ViewPager) findViewById(R.id.main_page);
        tabLayout = (TabLayout) findViewById(R.id.main_tab);

        tabItems = new ArrayList<>();

        tabItems.add(0,new TabItem());
        tabItems.get(0).title = "通话";
        tabItems.get(0).iconSelected = R.drawable.tab_videocall_sel;
        tabItems.get(0).iconNormal = R.drawable.tab_videocall;
        tabItems.get(0).fragment = new VideoCallFragment();

        tabItems.add(1,new TabItem());
        tabItems.get(1).title = "动态";
        tabItems.get(1).iconSelected = R.drawable.tab_device_msg_sel;
        tabItems.get(1).iconNormal = R.drawable.tab_device_msg;
        tabItems.get(1).fragment = new NoticeMessageFragment();

        tabItems.add(2,new TabItem());
        tabItems.get(2).title = getString(R.string.maichang);
        tabItems.get(2).iconSelected = R.drawable.tab_maichang_sel;
        tabItems.get(2).iconNormal = R.drawable.tab_maichang;
        tabItems.get(2).fragment = new MCAlbumFragment();

        tabItems.add(3,new TabItem());
        tabItems.get(3).title = getString(R.string.photos);
        tabItems.get(3).iconSelected = R.drawable.tab_photos_sel;
        tabItems.get(3).iconNormal = R.drawable.tab_photos;
        tabItems.get(3).fragment = new GalleryFragment();

        pagerAdapter = new MainPageAdapter(getSupportFragmentManager(), tabItems);
        viewPager.setAdapter(pagerAdapter);
        // With four pages and a limit of 4, every page's fragment stays created once built.
        viewPager.setOffscreenPageLimit(4);
        // Creates one tab per adapter page, so getTabAt(i) below exists for every item.
        tabLayout.setupWithViewPager(viewPager);
        // This listener switches the page itself with setCurrentItem and redraws every tab, giving
        // the selected tab iconSelected and all the others iconNormal.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Matches tabs by reference identity against each position, not by title.
                for (int i = 0; i < tabItems.size(); i++) {
                    if (tab == tabLayout.getTabAt(i)) {
                        View view = tabLayout.getTabAt(i).getCustomView();
                        ((TextView) view.findViewById(R.id.title)).setText( tabItems.get(i).title);
                        ((ImageView) view.findViewById(R.id.item_main_icon)).setBackgroundResource(tabItems.get(i).iconSelected);
                        viewPager.setCurrentItem(i);
                    } else {
                        View view = tabLayout.getTabAt(i).getCustomView();
                        ((TextView) view.findViewById(R.id.title)).setText(tabItems.get(i).title);
                        ((ImageView) view.findViewById(R.id.item_main_icon)).setBackgroundResource(tabItems.get(i).iconNormal);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        // Tab 0 gets flag 1 (selected icon) because page 0 is showing when the custom views are
        // first attached.
        for (int i = 0; i < tabItems.size(); i++) {
            if (i == 0) tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i, 1));
            else tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i, 0));
        }
        // Runs last, so the pager moves only after every tab has its custom view.
        viewPager.setCurrentItem(startPage);
    }

    /**
     * Serves the prebuilt fragments in the shared tabItems list; getItem returns the same instance
     * each time for a given position.
     */
    public class MainPageAdapter extends FragmentPagerAdapter
    {
        private ArrayList<TabItem> items;

        public MainPageAdapter(FragmentManager fm, ArrayList<TabItem> items)
        {
            super(fm);
            this.items = items;
        }

        @Override
        public Fragment getItem(int position)
        {
            return items.get(position).fragment;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Delegates straight to FragmentPagerAdapter, which detaches the fragment rather than
            // removing it.
            super.destroyItem(container, position, object);
        }

        /**
         * Flag 1 shows the selected icon and flag 0 the normal one; any other value leaves the
         * icon unset. The view is inflated with no parent, because TabLayout attaches it.
         */
        private View createTabView(int position,int flag){
            View view = ((LayoutInflater)app.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.main_page_item,
                    null);
            ((TextView) view.findViewById(R.id.title)).setText(items.get(position).title);
            ImageView imageView = (ImageView) view.findViewById(R.id.item_main_icon);
            if (flag == 1) {
                imageView.setBackgroundResource(items.get(position).iconSelected);
            } else if (flag == 0) imageView.setBackgroundResource(items.get(position).iconNormal);
            return view;
        }
    }

    @Override
    public void onClick(View view)
    {
    }

    /**
     * Holds one tab's title, its two drawable resource ids and the fragment shown for it.
     */
    public class TabItem
    {
        String title;
        int iconSelected;
        int iconNormal;
        Fragment fragment;
    }

    /**
     * Handles only responses whose CID is 60052 and whose rc is 1; every other response is
     * ignored.
     */
    @Override
    public void onResult(JSONObject request, JSONObject response)
    {
        // CID must be present as an Integer, or the cast or the unboxing throws.
        int cid = ((Integer)response.get("CID")).intValue();

        //处理广告
        if(cid == 60052) {
            int rc = ProtocolMessage.getRc(response);
            JSONObject jsonPL = (JSONObject)response.get("PL");
            if (1 == rc) {
                if (jsonPL.containsKey("GLOBAL:splashOnOff:WE601")) {
                    // Returning on a null value skips everything after it. For example, a null
                    // splash value means the main-ad switch and battery level are not processed
                    // either.
                    if (jsonPL.get("GLOBAL:splashOnOff:WE601") == null)
                        return;
                    try {
                        // The value arrives as a string: "0" turns the switch off and any other
                        // integer turns it on. A non-numeric string throws inside the try, leaving
                        // the flag and the preference unchanged.
                        Integer adSplashOn = Integer.parseInt((String) jsonPL.get("GLOBAL:splashOnOff:WE601"));
                        if (adSplashOn == null || adSplashOn.intValue() == 0) {
                            app.setAdSplashOn(false);
                            // The preference keeps the same 0/1 state so it persists beyond the
                            // in-memory flag.
                            app.putIntPref("share_pref_ad_splash_onoff", 0);
                        } else {
                            app.setAdSplashOn(true);
                            app.putIntPref("share_pref_ad_splash_onoff", 1);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                if (jsonPL.containsKey("GLOBAL:mainADOnOff:WE601")) {
                    if (jsonPL.get("GLOBAL:mainADOnOff:WE601") == null)
                        return;
                    try {
                        Integer adMainPageOn = Integer.parseInt((String) jsonPL.get("GLOBAL:mainADOnOff:WE601"));
                        if (adMainPageOn == null || adMainPageOn.intValue() == 0) {
                            app.setAdMainPageOn(false);
                            app.putIntPref("share_pref_ad_mainpage_onoff", 0);
                        } else {
                            app.setAdMainPageOn(true);
                            app.putIntPref("share_pref_ad_mainpage_onoff", 1);
                        }
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                // The ad refresh runs when either key came back and at least one switch is now on.
                // For example, splash "0" with main "1" still calls updateIfDue.
                if((jsonPL.containsKey("GLOBAL:mainADOnOff:WE601")||jsonPL.containsKey("GLOBAL:splashOnOff:WE601"))
                        &&(app.isAdMainPageOn()||app.isAdSplashOn())){
                    AdUtil.updateIfDue(app);
                }

                // The battery value is cast to a String and saved under the primary member's eid.
                if(jsonPL.containsKey("battery_level")){
                    String batteryLevel = (String)jsonPL.get("battery_level");
                    app.getNetService().saveBatteryLevel(app.getFamily().getPrimaryMember().getEid(),batteryLevel);
                }

            }
        }

    }

    private void registerQuitReceiver()
    {
        quitReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Quit and unbind-reset always close this screen. Bind-new-watch closes it only
                // while the main screen is marked open.
                if(action.equals("com.jalderel.robot.action.app.quit")){
                    finish();
                }else if(action.equals("com.jalderel.robot.action.unbind.resetwatch")){
                    finish();
                }else if(action.equals("com.jalderel.robot.action.bind.new.watch")){
                    if(app.isMainActivityOpen())
                        finish();
                }
            }
        };

        // Lists the same three actions the receiver compares against.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalderel.robot.action.app.quit");
        filter.addAction("com.jalderel.robot.action.unbind.resetwatch");
        filter.addAction("com.jalderel.robot.action.bind.new.watch");
        registerReceiver(quitReceiver, filter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The pending join request is consumed only when a net service exists. Otherwise it is kept and
        // tried again on the next resume.
        String pendingJoinRequest = app.getPendingJoinRequest();
        // An empty string counts as no pending request.
        if(null!=pendingJoinRequest && pendingJoinRequest.length()>0){
            if(null!=app.getNetService()){
                app.getNetService().showJoinRequestDialog(pendingJoinRequest);
                app.setPendingJoinRequest(null);
            }
        }

        // Opens the splash ad only when the app was not enabled, the splash switch is on, and the
        // activity was not recreated. Setting enabled to true first makes later resumes skip the
        // ad until onStop resets it.
        if(!app.enabled && app.isAdSplashOn()&&!restored) {
            app.enabled = true;
            LogUtil.debug(">>>>>>>>>>>>>>>>>>>切到前台 activity process");
            String adID = AdUtil.getSplashAdId(app);
            // When getSplashAdId returns "#########", no splash is opened.
            if(!adID.equals("#########")
                    ) {
                RequestConfig bean = new RequestConfig();
                int i = 0;
                // Linear search of the bean list by id. When nothing matches, i ends equal
                // to the size, and the check below opens nothing.
                for(i = 0; i < app.getBeanList().size(); ++i) {
                    bean = app.getBeanList().get(i);
                    if(bean.id.equals(adID)) {
                        break;
                    }
                }
                if(i != app.getBeanList().size()) {
                    // showTime is turned into a string here and parsed back to an Integer in
                    // openSplashAd.
                    openSplashAd(bean.id, String.valueOf(bean.showTime), bean.targetUrl);
                }
            }
        }

        // Sent on every resume, whether or not a splash ad opened.
        sendBroadcast(new Intent("com.jalderel.robot.action.check.websocket.state"));
    }

    /**
     * The three arguments travel through execute as varargs in the order id, interval, URL, and
     * doInBackground reads them as params[0] to params[2]. The id is sent to SplashAdActivity
     * under the "adfilepath" extra, with adEnterType "1".
     */
    private void openSplashAd(final String adId, final String adInterval, final String targetUrl) {
        new BackgroundTask<String,Void,String>() {

            @Override
            protected String doInBackground(String... params) {
                LogUtil.info("adfilepath+adInterval+targetUrl:"+params[0]+":"+params[1]+":"+params[2]);
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SplashAdActivity.class);
                intent.putExtra("adEnterType", "1");
                intent.putExtra("adfilepath", params[0]);
                intent.putExtra("adInterval", Integer.valueOf(params[1]));
                intent.putExtra("targetUrl", params[2]);
                startActivity(intent);
                return "0";
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
            }
        }.execute(adId,adInterval,targetUrl);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // enabled becomes false only when the app has left the foreground, which lets the splash
        // check in onResume run again.
        app.enabled = app.isAppInForeground();
        if (!app.enabled) LogUtil.debug(">>>>>>>>>>>>>>>>>>>切到后台 activity process");
    }

    /**
     * Position 1 opens UserInfoActivity and position 2 opens BindNewActivity; any other position
     * opens nothing.
     */
    public void openSelectItemDialog(View view)
    {
        ArrayList<String> list = new ArrayList<>();
        list.add(getText(R.string.userinfo_title).toString());
        list.add(getText(R.string.add_new_device).toString());
        list.add(getText(R.string.cancel).toString());

        DialogUtil.showListDialog(MainActivity.this, list, new DialogUtil.ListDialogListener()
        {
            public void onItemClick(View view, int position)
            {
                if (position == 1) startActivity(new Intent(MainActivity.this, UserInfoActivity.class));
                else if (position == 2) startActivity(new Intent(MainActivity.this, BindNewActivity.class));
            }
        }).show();
    }

    /**
     * Skipped when there is more than one group. The watch update prompt runs only when the app
     * prompt returns 0 or less; for example, a return of 1 suppresses it. This relies on
     * finishIfNoGroup having confirmed the group list is non-null.
     */
    private void promptUpdates()
    {
        if (app.getFamily().getGroups().size() > 1)
        {
            return;
        }

        int appRc = SystemUpdateUtils.getInstance(app).promptAppUpdate(this,true);
        if (appRc <= 0) SystemUpdateUtils.getInstance(app).promptWatchUpdate(this,true,true);
    }



    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Any exception from unregistering is ignored, so onDestroy always goes on to clear
            // the main-screen-open flag.
            unregisterReceiver(quitReceiver);
        }
        catch (Exception e){}
        app.setMainActivityOpen(false);
    }

    @Override
    public void onBackPressed()
    {
        // With zero or one group, back moves the whole task to the background and keeps this
        // activity alive; with more groups, back follows the default behaviour.
        if (null==app.getFamily().getGroups() || app.getFamily().getGroups().size() <= 1)
            moveTaskToBack(true);
        else
            super.onBackPressed();
    }
}
