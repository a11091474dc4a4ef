/*
 * Shows the phone app's and the primary watch's current and newest versions, lets the user
 * download and install an app update, view watch version details, and switch the watch's automatic
 * upgrade on or off. onCreate wires the views, reads the primary device, registers a broadcast
 * receiver and asks the network service for watch info and the auto-upgrade key. Intent extras may
 * start an app update check and an immediate download flow. Download progress and results arrive
 * as messages on UpdateHandler, which drives the progress ring, state text and install/retry
 * button. Upgrade-result broadcasts and refreshUpdateState decide which update rows are visible,
 * while onResult keeps the auto-upgrade switch in step with the device mode and a stored
 * preference.
 */
package com.evdevan.xunsmart.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.jalderel.robot.R;
import com.evdevan.xunsmart.AppInfo;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.ProtocolMessage;
import com.evdevan.xunsmart.utils.SystemUpdateUtils;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.view.RoundProgressBar;

import net.minidev.json.JSONValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统更新（APP和VerInfo）
 */
public class SystemUpdateActivity extends NormalActivity implements View.OnClickListener,JsonCallback {
    private LinearLayout rootLayout;
    private View helpMenuView;
    //autoUpdateButton: 自动更新开关;
    //appUpdateButton:APP有新版本更新按钮;
    //appHaveUpdateButton：APP有新版本标识;
    //watchUpdateButton:手表有新版本更新按钮;
    //watchHaveUpdateButton:手表有新版本标识;
    private ImageButton autoUpdateButton;
    private Button appUpdateButton,watchUpdateButton;
    private Button appHaveUpdateButton;
    private Button watchHaveUpdateButton;
    //appUpdateLayout:有新版本时整个布局；
    //watchUpdateLayout:手表有新版本时整个布局；
    private View appUpdateLayout,watchUpdateLayout;
    private RoundProgressBar downloadProgress;
    private ProgressBar appLoadingBar;
    private ProgressBar watchLoadingBar;
    private View backButton; //title退出按键
    private Button watchInfoButton; // 显示手表当前版本详情
    private TextView stateText,appVersionText, watchVersionText;//进度文本，界面当前版本信息；
    private ImageView stateImage;//进度方向图标
    private int noUpdateType=0;
    /**
     * Value of updateType that selects the app update path, whether it comes from the launch
     * intent or from the app update button.
     */
    private int appUpdateType=1;
    private String deviceSoftVersion;
    /**
     * -1 while no update path is active. It is set from the SystemUpdateType extra, set to 1 by
     * the app update button, and reset to -1 when leaving through back or exitUpdate.
     */
    private int updateType=-1;
    /**
     * Read from the CheckUpdate extra. Only 1 starts a network app update check in onCreate.
     */
    private int checkUpdateFlag=-1;
    /**
     * refreshUpdateState only ever sets these flags to true and nothing clears them, so a row
     * shown as having an update stays shown for the life of the activity.
     */
    private boolean appHaveNewVersion=false;
    private boolean watchHaveNewVersion=false;
    /**
     * Last percentage, from 0 to 100, computed from a progress message.
     */
    private int downloadPercent=0;
    /**
     * Created in initData and handed to downloadNewVersion, so download messages are handled on
     * the thread that created it. Its pending messages are dropped in onDestroy.
     */
    private UpdateHandler updateHandler=null;
    /**
     * Read from the force field of app_update.info. With 1, showAppUpdateDialog uses the
     * important-update dialog instead of the later/now dialog. It stays -1 until that info is
     * loaded.
     */
    private int forceUpdateFlag=-1;
    private String updateDescription=null;
    private String watchVersionDetail;
    /**
     * Becomes true with the first progress message, not when the download starts, and false on
     * completion or error. Together with updateType 1, it makes back ask before cancelling.
     */
    private boolean downloading = false;
    private BroadcastReceiver upgradeReceiver = null;
    /**
     * Value sent as watch_auto_upgrade: 1 turns it on and 0 turns it off. After a successful reply
     * it is copied into the device mode and the per-device preference.
     */
    private int autoUpgradeFlag = 1;

    /**
     * Set by upgrade-result broadcasts: watchUpgradeDone for type watch, appUpgradeDone for any
     * other type. The no-update toast needs both to be set.
     */
    private boolean watchUpgradeDone = false;
    private boolean appUpgradeDone = false;
    private DeviceInfo deviceInfo;
    private TextView watchNewVersionText,appNewVersionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_update);
        ((TextView)findViewById(R.id.tv_title)).setText("检查更新");
        // initViews must run before bindClickListeners and refreshVersionInfo, which use the views
        // it looks up. initData must run before refreshVersionInfo and before any broadcast
        // arrives, because both read deviceInfo.
        initViews();
        bindClickListeners();
        initData();
        registerUpgradeReceiver();
        refreshVersionInfo();

        // Both queries use the primary device's eid. The watch_auto_upgrade reply comes back
        // through onResult, because this activity is passed as the callback.
        app.getNetService().queryWatchInfo(deviceInfo.getEid());
        app.getNetService().queryWatchKey(deviceInfo.getEid(), "watch_auto_upgrade", this);
        // 读取升级类型，并根据类型启动升级检查
        updateType=getIntent().getIntExtra("SystemUpdateType",-1);
        checkUpdateFlag=getIntent().getIntExtra("CheckUpdate",-1);
        app.debugLog("SystemUpdate : SystemUpdateType "+updateType+", CheckUpdate "+checkUpdateFlag);
        // Network type 0 only shows the no-network toast. Any other type shows a checking toast
        // and asks the update helper for an app check.
        if(checkUpdateFlag==1){
            // 有可用网络时，检查app版本更新；
            if(app.getNetworkType() == 0)
                ToastUtils.showShortToast(this, "无可用网络");
            else {
                ToastUtils.showToast(this, "正在检查更新...", 0);//网络检查提示
                SystemUpdateUtils.getInstance(app).checkAppUpdate(this, false);
            }
        }
        // A launch with SystemUpdateType 1 refreshes the rows and goes straight toward download
        // (fromDesc false), skipping the description dialog.
        if(updateType==appUpdateType){
            refreshUpdateState(true);
            //app更新，检查版本并启动
            startUpdateFlow(false);
        }
        app.debugLog("SystemUpdate : >>>>>>>>>>>>>onCreate end ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MiStatInterface.recordCountEvent("inputpage", "检查更新页");
        // On every resume in the app update path, the watch button is re-enabled. If a downloaded
        // package is found, the state text is hidden and the app button is shown with the install
        // label.
        if(updateType==appUpdateType) {
            //app更新，启用手表更新按钮
            setWatchUpdateEnabled(true);
            // 若app已下载，则显示安装按钮；
            if(SystemUpdateUtils.getInstance(app).installDownloadedApp(true)) {
                stateText.setVisibility(View.INVISIBLE);
                appUpdateButton.setVisibility(View.VISIBLE);
                appUpdateButton.setText("安装");
            }
        }
    }

    @Override
    protected void onDestroy() {
        app.debugLog("SystemUpdate : onDestroy");
        super.onDestroy();
        // The receiver is unregistered and handler messages are removed, so late broadcasts or
        // download messages do not reach the views of a destroyed activity.
        if(upgradeReceiver!=null)
            unregisterReceiver(upgradeReceiver);
        if(updateHandler!=null)
            updateHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Looks up every view. Both update buttons, both new-version markers, both loading bars and
     * the state text start hidden until refreshUpdateState or a download shows them.
     */
    private void initViews() {
        rootLayout=(LinearLayout) findViewById(R.id.root);
        downloadProgress=(RoundProgressBar)findViewById(R.id.round_progressbar_1); // 圆形进度条
        backButton=findViewById(R.id.iv_title_back);
        helpMenuView=findViewById(R.id.iv_title_menu);
        // The title menu slot is reused as the help button.
        helpMenuView.setBackgroundResource(R.drawable.btn_help_selector);
        helpMenuView.setVisibility(View.VISIBLE);
        autoUpdateButton=(ImageButton)findViewById(R.id.btn_atuo_update); // 自动更新开关
        appUpdateLayout = findViewById(R.id.app_update);
        watchUpdateLayout = findViewById(R.id.watch_update);
        watchInfoButton = (Button) findViewById(R.id.btn_watch_info);

        appUpdateButton= (Button) findViewById(R.id.btn_app_update);
        appUpdateButton.setVisibility(View.INVISIBLE);
        watchUpdateButton = (Button) findViewById(R.id.btn_watch_update);
        watchUpdateButton.setVisibility(View.INVISIBLE);
        stateText =(TextView)findViewById(R.id.tv_state);
        stateImage = (ImageView)findViewById(R.id.iv_state);
        appVersionText = (TextView)findViewById(R.id.tv_app_version);
        watchVersionText = (TextView)findViewById(R.id.tv_watch_version);
        appNewVersionText = (TextView)findViewById(R.id.tv_app_new_version);
        watchNewVersionText = (TextView)findViewById(R.id.tv_watch_new_version);
        appHaveUpdateButton= (Button) findViewById(R.id.btn_app_have_update);
        watchHaveUpdateButton= (Button) findViewById(R.id.btn_watch_have_update);
        appHaveUpdateButton.setVisibility(View.INVISIBLE);
        watchHaveUpdateButton.setVisibility(View.INVISIBLE);

        appLoadingBar = (ProgressBar)findViewById(R.id.app_loading_bar);
        watchLoadingBar = (ProgressBar) findViewById(R.id.watch_loading_bar);

        appLoadingBar.setVisibility(View.GONE);
        watchLoadingBar.setVisibility(View.GONE);
        stateText.setVisibility(View.INVISIBLE);
    }

    private void bindClickListeners() {
        //返回键、帮助、自动更新开关、版本详情、app更新（安装）、watch更新按键
        backButton.setOnClickListener(this);
        helpMenuView.setOnClickListener(this);
        autoUpdateButton.setOnClickListener(this);
        watchInfoButton.setOnClickListener(this);
        appUpdateButton.setOnClickListener(this);
        watchUpdateButton.setOnClickListener(this);
    }

    private void initData() {
        // The primary family member becomes deviceInfo. The switch, the settings calls and the
        // details button all read this object, while several helpers re-read the primary member.
        deviceInfo=app.getFamily().getPrimaryMember();
        watchVersionDetail = getWatchVersionInfo(deviceInfo);
        deviceSoftVersion = deviceInfo.getVersionCur();
        updateHandler=new UpdateHandler();
    }

    private void registerUpgradeReceiver() {
        // Handles three actions while the activity exists. An upgrade result marks the app or
        // watch check as done and refreshes the rows. A version-info result shows or hides the
        // details button. Received device info refreshes the version labels and asks for a watch
        // update check and a device description.
        upgradeReceiver  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("com.jalderel.robot.action.upgrade.result")) {
                    Bundle bundle = intent.getExtras();
                    // A missing type defaults to app, so any result whose type is not watch marks
                    // the app check done.
                    String upgType = bundle.getString("type", "app");
                    if (upgType.equals("watch")) {
                        watchUpgradeDone = true;
                    } else {
                        appUpgradeDone = true;
                    }
                    // Called with true, but the no-update toast appears only once results for both
                    // app and watch have arrived.
                    refreshUpdateState(true);
                } else if(intent.getAction().equals("com.jalderel.robot.action.watch.verinfo.result")) {
                    watchVersionDetail = getWatchVersionInfo(deviceInfo);
                    if (watchVersionDetail == null) {
                        watchInfoButton.setVisibility(View.INVISIBLE);
                    } else {
                        watchInfoButton.setVisibility(View.VISIBLE);
                    }
                } else if(intent.getAction().equals("com.jalderel.robot.action.receive.get.device.info")) {
                    refreshVersionInfo();
                    SystemUpdateUtils.getInstance(app).checkWatchUpdate(false, app.getFamily().getPrimaryMember());
                    SystemUpdateUtils.getInstance(app).checkDeviceDesc(app.getFamily().getPrimaryMember());
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalderel.robot.action.upgrade.result");
        filter.addAction("com.jalderel.robot.action.watch.verinfo.result");
        filter.addAction("com.jalderel.robot.action.receive.get.device.info");
        registerReceiver(upgradeReceiver, filter);
    }

    @Override
    public void onClick(View v){
        if(backButton == v){ //退出键
            onBackPressed();
        }
        else if(v == appUpdateButton) {
            updateType=appUpdateType;//app更新按钮对应起updatetype=1
            // fromDesc is true, so after any network prompt the update description dialog is shown
            // before downloading.
            startUpdateFlow(true);
        } else if (v == autoUpdateButton) {
            // Mode 1 is drawn as switch_on by refreshVersionInfo. Turning it off goes through the
            // confirmation in showCloseAutoUpdateDialog, and this click returns here.
            if(deviceInfo.getMode() == 1) {
                showCloseAutoUpdateDialog();
                return;
            } else
                autoUpgradeFlag = 1;
            // Past the early return, mode is not 1, so this records the enable statistics event
            // and shows the on-wait image until onResult redraws the switch.
            if(deviceInfo.getMode() == 1) {
                MiStatInterface.recordCountEvent("ButtonClick","固件自动更新关闭");
                autoUpdateButton.setBackgroundResource(R.drawable.switch_off_wait);
            } else{
                MiStatInterface.recordCountEvent("ButtonClick","固件自动更新开启");
                autoUpdateButton.setBackgroundResource(R.drawable.switch_on_wait);
            }
            setWatchAutoUpgrade(autoUpgradeFlag);
        } else if (v == watchInfoButton) {
            // The details dialog opens only when getWatchVersionInfo found a cached description.
            // Its button listener is empty.
            if(watchVersionDetail != null) {
                DialogUtil.createDialog(
                        this,
                        "版本详情",
                        watchVersionDetail,
                        new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View paramView) {

                            }
                        },
                        getText(R.string.donothing_text).toString())
                        .show();
            }
        } else if (v == watchUpdateButton) {
            String watchUpdateDescription = getWatchUpdateDescription();
            // A null description, meaning nothing cached, an unparsable cache entry or a short
            // current version, means a tap on the watch update button does nothing.
            if (watchUpdateDescription != null) {
                DialogUtil.createDialog(
                    this,
                    "新版本详情",
                    watchUpdateDescription,
                    new DialogUtil.DialogButtonListener() {
                        @Override
                        public void onClick(View paramView) {

                        }
                    },
                    getText(R.string.donothing_text).toString())
                    .show();
            }
        } else if (v == helpMenuView) {
            MiStatInterface.recordCountEvent("ButtonClick","点击检查更新帮助");
            Intent intent = new Intent(this, HelpWebActivity.class);
            intent.putExtra("page", "https://app.watchhelp.example/501/help/introduction.html#12");
            startActivity(intent);
        }
    }
    /**
     * Builds the watch update request key for the primary member, looks up the cached upgrade JSON
     * for it and returns that JSON's description. It returns null when nothing is cached, the JSON
     * does not parse or lacks description, or the current version is null or 7 characters or
     * shorter.
     */
    private String getWatchUpdateDescription() {
        DeviceInfo device = app.getFamily().getPrimaryMember();
        String desStr = null;
        String versionUpdateStr = SystemUpdateUtils.getInstance(app).buildWatchUpdateRequest(device);
        versionUpdateStr = SystemUpdateUtils.getInstance(app).getCachedUpgradeInfo(versionUpdateStr);
        if(versionUpdateStr != null) {
            JSONObject updateJson = null;
            try {
                updateJson = new JSONObject(versionUpdateStr);
                String currentVersion = device.getVersionCur();
                if(currentVersion != null && currentVersion.length() > 7) {
                    desStr = updateJson.getString("description");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return desStr;
    }

    /**
     * Confirming sets autoUpgradeFlag to 0, shows the off-wait image and sends the setting.
     * Cancelling leaves the flag and the switch unchanged.
     */
    private void showCloseAutoUpdateDialog() {
        DialogUtil.createDialog(
                this,
                getString(R.string.close_auto_update),
                getString(R.string.close_auto_update_desc),
                new DialogUtil.DialogButtonListener() {
                    @Override
                    public void onClick(View paramView) {

                    }
                },
                getString(R.string.cancel),
                new DialogUtil.DialogButtonListener() {
                    @Override
                    public void onClick(View paramView) {
                        MiStatInterface.recordCountEvent("ButtonClick", "固件自动更新关闭");
                        autoUpgradeFlag = 0;
                        autoUpdateButton.setBackgroundResource(R.drawable.switch_off_wait);
                        setWatchAutoUpgrade(autoUpgradeFlag);
                    }
                }, getString(R.string.confirm)).show();
    }
    @Override
    public void onBackPressed() {
        // While an app download runs in the update path, back asks first. Confirming calls
        // exitUpdate, which cancels the download and calls super.onBackPressed directly, so this
        // prompt is not shown again.
        if(updateType == appUpdateType && downloading){
            DialogUtil.createDialog(
                this,
                "退出下载",
                "正在下载最新手机应用，退出将停止下载，"+"是否退出？",
                new DialogUtil.DialogButtonListener(){
                    public void onClick(View paramView) {
                    }
                },
                "取消",
                new DialogUtil.DialogButtonListener(){
                    public void onClick(View paramView) {
                        exitUpdate();
                    }
                }, "确认").show();
        }
        else {
            updateType=-1;
            super.onBackPressed();
        }
    }

    private void refreshVersionInfo() {
        // Draws the auto-upgrade switch from the deviceInfo mode, then shows the app's version
        // name and the primary member's current watch version.
        if(deviceInfo.getMode() == 1) {
            autoUpdateButton.setBackgroundResource(R.drawable.switch_on);
        } else{
            autoUpdateButton.setBackgroundResource(R.drawable.switch_off);
        }

        String appVersion= AppInfo.getInstance(getApplicationContext()).getVersionName();
        appVersionText.setText("当前版本 "+appVersion);
        if(app.getFamily().getPrimaryMember()==null){
            return;
        }
        String watchVersion= app.getFamily().getPrimaryMember().getVersionCur();
        // Version strings longer than 22 characters are cut to the 8 characters at indexes 15
        // through 22. For a 30-character string the label shows characters 15 to 22, and shorter
        // strings are shown whole.
        if(watchVersion!=null && watchVersion.length()>22)
            watchVersion=watchVersion.substring(15,23);
        StringBuilder sb = new StringBuilder();
        sb.append("当前版本 ");
        if(watchVersion!=null)
            sb.append(watchVersion);
        watchVersionText.setText(sb.toString());
        // This only hides the button. It is shown again in the version-info broadcast branch of
        // the receiver.
        if(watchVersionDetail == null){
            watchInfoButton.setVisibility(View.INVISIBLE);
        }
    }

    private void startUpdateFlow(boolean fromDesc){
        // If a verified downloaded package already exists, the install button is shown and nothing
        // is downloaded. Otherwise network type 0 only toasts, 1 asks first with the update size,
        // and any other value continues at once. fromDesc chooses between the description dialog
        // and an immediate download.
        if(SystemUpdateUtils.getInstance(app).installDownloadedApp(false)){
            stateText.setVisibility(View.INVISIBLE); // 无进度情况
            appUpdateButton.setVisibility(View.VISIBLE); // 安装按键
            return;
        }
        // size is inserted into the prompt as returned, so a value of 12M gives 新版本约 12M followed
        // by the WIFI hint.
        String size=SystemUpdateUtils.getInstance(app).getAppUpdateInfoField("size");
        StringBuilder sb=new StringBuilder();//更新app提示
        sb.append("新版本约 "+size+"，建议您使用WIFI下载");
        sb.append("");
        //检测网络模式
        int network = app.getNetworkType();
        if(network == 0){ //无网络
            ToastUtils.showToast(this, "无可用网络", 0); //网络检查提示
        }
        else if(network == 1) {
            DialogUtil.createDialog(
                this,
                "版本下载",
                sb.toString(),
                new DialogUtil.DialogButtonListener(){
                    public void onClick(View paramView) {
                    }
                },
                "取消",
                new DialogUtil.DialogButtonListener(){
                    public void onClick(View paramView) {
                        if(fromDesc) {
                            showAppUpdateDialog();
                        }
                        else {
                            startAppDownload();
                        }
                    }
                }, "继续").show();
        }
        else {
            if(fromDesc) {
                showAppUpdateDialog();
            }
            else {
                startAppDownload();
            }
        }
    }
    private void showAppUpdateDialog() {
        //读取app_update.info，设置updateDescription为json['description']，forceUpdateFlag为json['force']；
        loadAppUpdateInfo();
        app.debugLog("SystemUpdate : app Force Update is "+forceUpdateFlag);
        if(forceUpdateFlag == 1){
            DialogUtil.showDialog(
                this,
                    "重要的版本更新",
                updateDescription,
                null,
                null,
                new DialogUtil.DialogButtonListener(){
                    public void onClick(View paramView) {
                        startAppDownload();
                    }
                }, getText(R.string.update_now).toString());
        }
        else {
            //稍后更新还是立即更新的DIALOG；
            DialogUtil.createDialog(
                this,
                "版本更新内容",
                updateDescription,
                new DialogUtil.DialogButtonListener(){
                    public void onClick(View paramView) {
                    }
                },
                getText(R.string.update_later).toString(),
                new DialogUtil.DialogButtonListener(){
                    public void onClick(View paramView) {
                        startAppDownload();
                    }
                }, getText(R.string.update_now).toString()).show();
            }
    }
    /**
     * Fields keep their previous values when the preference is missing or its JSON is bad. If
     * force is missing or not an int, description is already set but forceUpdateFlag keeps its old
     * value.
     */
    public void loadAppUpdateInfo(){
        //读取app_update.info，设置updateDescription为json['description']，forceUpdateFlag为json['force']；
        String updateInfo = app.getStringPref("app_update.info", null);
        if(updateInfo != null) {
            try {
                JSONObject updateJson = new JSONObject(updateInfo);
                updateDescription = (String) updateJson.get("description");
                forceUpdateFlag = updateJson.getInt("force");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    private void startAppDownload() {
 	    // Starts the download with updateHandler as the progress target, then switches the page to
 	    // the downloading look: state text and up arrow shown, app button removed from the layout,
 	    // orange header, watch update disabled and app loading bar shown.
 	    String downloadUrl = SystemUpdateUtils.getInstance(app).getAppUpdateInfoField("downloadUrl");
        app.debugLog("SystemUpdate : app download url "+downloadUrl);
        SystemUpdateUtils.getInstance(app).downloadNewVersion(downloadUrl,updateHandler);
        showDownloadState("正在下载最新手机应用");
        stateImage.setBackgroundResource(R.drawable.up_mark);
        stateText.setVisibility(View.VISIBLE);
        appUpdateButton.setVisibility(View.GONE);
        setHeaderColor(true);
        setWatchUpdateEnabled(false);//禁用watch更新，下载进程中提示
        // While this bar is visible, refreshUpdateState keeps the app button hidden. Messages 261
        // and 262 hide the bar again.
        appLoadingBar.setVisibility(View.VISIBLE);
    }

    private void showDownloadState(final String text) {
        // Posts to the UI thread so callers on any thread can use it. The text is captured as
        // final for the runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                stateText.setVisibility(View.VISIBLE);
                stateText.setText(text);

            }
        });
    }

    /**
     * Asks the update helper whether app and watch prompts apply, and a positive return sets the
     * matching flag. It then sets row, button and marker visibility from the flags, hides a button
     * whose loading bar is showing, and fills the newest-version labels.
     */
    private void refreshUpdateState(boolean showToast){
        SystemUpdateUtils upHelper = SystemUpdateUtils.getInstance(app);
        int retCode = upHelper.promptAppUpdate(this, false);

        if(retCode > 0) {
            appHaveNewVersion = true;
        }

        retCode = SystemUpdateUtils.getInstance(app)
                    .promptWatchUpdate(this, true, false);

        if(retCode > 0) {
            watchHaveNewVersion = true;
        }

        app.debugLog("SystemUpdate : App Updrage result "+appHaveNewVersion+","+watchHaveNewVersion);
        LogUtil.info("DEV mAppHaveNewVerion=" + appHaveNewVersion + "  mWatchHaveNewVerion=" + watchHaveNewVersion);

        if(showToast && appHaveNewVersion == false && watchHaveNewVersion == false && appUpgradeDone && watchUpgradeDone) {
            ToastUtils.showToast(getApplicationContext(), getText(R.string.no_update).toString(), 0);
        }

        appUpdateLayout.setVisibility(appHaveNewVersion ? View.VISIBLE : View.GONE);
        watchUpdateLayout.setVisibility(watchHaveNewVersion ? View.VISIBLE : View.GONE);
        appUpdateButton.setVisibility(appHaveNewVersion ? View.VISIBLE : View.INVISIBLE);
        watchUpdateButton.setVisibility(watchHaveNewVersion ? View.VISIBLE : View.INVISIBLE);
        appHaveUpdateButton.setVisibility(appHaveNewVersion ? View.VISIBLE : View.INVISIBLE);
        watchHaveUpdateButton.setVisibility(watchHaveNewVersion ? View.VISIBLE : View.INVISIBLE);

        if(appLoadingBar.getVisibility() == View.VISIBLE){
            appUpdateButton.setVisibility(View.INVISIBLE);
        }
        if(watchLoadingBar.getVisibility() == View.VISIBLE){
            watchUpdateButton.setVisibility(View.INVISIBLE);
        }

        if(watchHaveNewVersion) {
            String watchVersion = getWatchNewVersion();
            if(watchVersion!=null && watchVersion.length()>22)
                watchVersion=watchVersion.substring(15,23);
            StringBuilder watchVersionLine = new StringBuilder();
            watchVersionLine.append("最新版本 ");
            // The label is updated only when a version is found. Otherwise it keeps its earlier
            // text.
            if(watchVersion != null) {
                watchVersionLine.append(watchVersion);
                watchNewVersionText.setText(watchVersionLine.toString());
            }
        }

        if(appHaveNewVersion) {
            // A found downloaded package turns the app button into an install button and hides the
            // progress text.
            if(SystemUpdateUtils.getInstance(app).installDownloadedApp(true)){
                stateText.setVisibility(View.INVISIBLE); // 无进度情况
                appUpdateButton.setText("安装"); // 安装按键
            }
            // getNewAppVersionName also reloads updateDescription and forceUpdateFlag as a side
            // effect.
            String appVersion= getNewAppVersionName();
            StringBuilder appVersionLine = new StringBuilder();
            appVersionLine.append("最新版本 ");
            if(appVersion!=null) {
                appVersionLine.append(appVersion);
                appNewVersionText.setText(appVersionLine.toString());
            }
        }
    }

    /**
     * true applies the orange background to the status bar, root, title and title spacer. false
     * applies the failure color, used after a download error.
     */
    private void setHeaderColor(boolean status){
        if(status){
            int color = this.getResources().getColor(R.color.bg_color_orange);
            setStatusBarColor(color);
            rootLayout.setBackgroundColor(color);
            findViewById(R.id.title_include).setBackgroundColor(color);
            findViewById(R.id.title_blank).setBackgroundColor(color);
        } else {
            int color = this.getResources().getColor(R.color.system_update_fail);
            setStatusBarColor(color);
            rootLayout.setBackgroundColor(color);
            findViewById(R.id.title_include).setBackgroundColor(color);
            findViewById(R.id.title_blank).setBackgroundColor(color);
        }
    }
    private void refreshAutoUpdateSwitch() {
        // Redraws only while the switch is visible, from the deviceInfo mode: 1 draws it on and
        // any other value draws it off.
        if(autoUpdateButton.getVisibility() == View.VISIBLE) {
            if(deviceInfo.getMode() == 1) {
                autoUpdateButton.setBackgroundResource(R.drawable.switch_on);
            } else{
                autoUpdateButton.setBackgroundResource(R.drawable.switch_off);
            }
        }
    }
    private void setWatchAutoUpgrade(int enable) {
        // The setting is sent only when a network service exists. The reply comes back to
        // onResult, because this activity is the callback.
        if(app.getNetService()!=null) {
            app.getNetService().sendWatchSetting(deviceInfo.getEid(), deviceInfo.getWatchId(),
                "watch_auto_upgrade", Integer.toString(enable), this);
        }
    }
    @Override
    public void onResult(net.minidev.json.JSONObject request, net.minidev.json.JSONObject response) {

        int cid = ProtocolMessage.getCid(response);
        int rc=ProtocolMessage.getRc(response);
        switch (cid) {
        case 60022:
            net.minidev.json.JSONObject plObj = (net.minidev.json.JSONObject)response.get("PL");
            if(rc > 0) {
                String autoUpgrade = (String)plObj.get("watch_auto_upgrade");
                if(autoUpgrade != null) {
                    deviceInfo.setMode(Integer.valueOf(autoUpgrade));
                    // The preference key is the device eid followed by watch_auto_upgrade.
                    app.putIntPref(deviceInfo.getEid() + "watch_auto_upgrade", deviceInfo.getMode());
                    autoUpgradeFlag = deviceInfo.getMode();
                    refreshAutoUpdateSwitch();
                } else {
                    setWatchAutoUpgrade(autoUpgradeFlag);
                }
            }
            break;
        case 60032:
            break;
        default:
            // 其他命令不处理
            return;
        }

        // Both handled cids reach this shared tail. With rc above 0 the current autoUpgradeFlag is
        // stored as mode and preference, which for 60022 repeats what was just stored. Codes -200,
        // -201/-202 and -12 show their toasts, other codes show nothing, and the switch is always
        // redrawn.
        if(rc > 0) {
            deviceInfo.setMode(autoUpgradeFlag);
            app.putIntPref(deviceInfo.getEid() + "watch_auto_upgrade", autoUpgradeFlag);
        } else if(rc == -200){
            ToastUtils.showShortToast(this, getString(R.string.phone_set_timeout));
        } else if(rc == -201 || rc == -202){
            ToastUtils.showShortToast(this, getString(R.string.phone_network_error_prompt));
        } else if(rc == -12){
            ToastUtils.showShortToast(this, getString(R.string.phone_set_error));
        }
        refreshAutoUpdateSwitch();
    }
    /**
     * Runs download messages on the thread that created it: 260 reports progress, 261 a finished
     * download and 262 a failed one. Other codes are ignored.
     */
    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){
                case 260 :
                    //设置圆形进度条进度；
                    long fileOffset = (Long)msg.peekData().get("offset");
                    long fileTotal = (Long)msg.peekData().get("total");
                    // Multiplying before dividing keeps the percentage exact in long arithmetic:
                    // offset 512 of total 2048 gives 51200 / 2048 = 25.
                    downloadPercent =(int)(fileOffset*100/fileTotal);
                    downloadProgress.setProgress(downloadPercent);
                    showDownloadState("正在下载最新手机应用");
                    downloading = true;
                    break;
                case 261 :
                    stateText.setVisibility(View.INVISIBLE); // 无进度情况
                    appUpdateButton.setVisibility(View.VISIBLE); // 安装按键
                    appLoadingBar.setVisibility(View.GONE);
                    downloadProgress.setProgress(100);
                    setWatchUpdateEnabled(true);
                    // 校验已下载的新版本
                    if(SystemUpdateUtils.getInstance(app).installDownloadedApp(false)){
                        appUpdateButton.setText("安装");
                    }
                    else{
                        // MD5错误，提示用户重新下载
                        app.debugLog("SystemUpdate : UpdateHandler UPDATE_DOWN_APP_OK - new APP check md5 error.");
                        showDownloadState("新版本校验失败，请重试！");
                        appUpdateButton.setText("重试");
                    }
                    downloading = false;
                    break;

                case 262 :
                    app.debugLog("SystemUpdate : UpdateHandler UPDATE_DOWN_APP_ERROR - new APP download error.");
                    showDownloadState("下载失败，请检查网络连接！");
                    // The ring is filled to 100 on failure too. The failure header color and the
                    // retry button mark the error.
                    downloadProgress.setProgress(100);
                    setHeaderColor(false);
                    appUpdateButton.setVisibility(View.VISIBLE);
                    appUpdateButton.setText("重试");
                    appLoadingBar.setVisibility(View.GONE);
                    setWatchUpdateEnabled(true);
                    downloading = false;
                    break;
                default:
                    break;
            }
        }
    }
    public String getNewAppVersionName(){//获取版本名
        // Parses app_update.info and returns its versionName. Along the way it sets
        // updateDescription and forceUpdateFlag. It returns null when the preference is missing or
        // parsing fails.
        String updateInfo = app.getStringPref("app_update.info", null);
        if(updateInfo != null) {
            try {
                JSONObject updateJson = new JSONObject(updateInfo);
                updateDescription = (String)updateJson.get("description");
                forceUpdateFlag = updateJson.getInt("force");
                return (String)updateJson.get("versionName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Uses the same cache lookup as getWatchUpdateDescription but returns the ver field, and
     * returns null under the same conditions.
     */
    private String getWatchNewVersion() {
        DeviceInfo device = app.getFamily().getPrimaryMember();
        String versionStr = null;
        String versionUpdateStr = SystemUpdateUtils.getInstance(app).buildWatchUpdateRequest(device);
        versionUpdateStr = SystemUpdateUtils.getInstance(app).getCachedUpgradeInfo(versionUpdateStr);
        if(versionUpdateStr != null) {
            JSONObject updateJson = null;
            try {
                updateJson = new JSONObject(versionUpdateStr);
                String currentVersion = device.getVersionCur();
                if(currentVersion != null && currentVersion.length() > 7) {
                    versionStr = updateJson.getString("ver");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return versionStr;
    }
    /**
     * Returns the description from the cached device description JSON for dev. It returns null
     * when dev has no current version or nothing is cached. The result decides whether the details
     * button is shown.
     */
    public String getWatchVersionInfo(DeviceInfo dev) {
        String verInfo = null;
        if(dev.getVersionCur() == null) {
            return null;
        }
        String descKey = SystemUpdateUtils.getInstance(app).buildDeviceDescRequest(dev);
        String deviceDesc = SystemUpdateUtils.getInstance(app).getCachedDeviceDesc(descKey);
        if(deviceDesc != null) {
            net.minidev.json.JSONObject json = (net.minidev.json.JSONObject)JSONValue.parse(deviceDesc);
            verInfo = (String)json.get("description");
        }
        return verInfo;
    }
    /**
     * Enabled state and text color change together: color_13 when enabled, and color_9 while an
     * app download has the watch button disabled.
     */
    private void setWatchUpdateEnabled(boolean enabled) {
        if(enabled == true) {
            watchUpdateButton.setTextColor(this.getResources().getColor(R.color.color_13));
        } else {
            watchUpdateButton.setTextColor(this.getResources().getColor(R.color.color_9));
        }
        watchUpdateButton.setEnabled(enabled);
    }
    /**
     * Cancels the download through the update helper and resets updateType to -1 before leaving.
     */
    private void exitUpdate(){
        SystemUpdateUtils.getInstance(app).cancelDownload();
        updateType=-1;
        super.onBackPressed();
    }
}
