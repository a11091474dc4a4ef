/*
 * A settings screen shows the signed-in user's nickname and avatar, two on/off preferences, the
 * cache size with a clear action, and the app update state. onCreate finds the views, reads the
 * saved preferences, starts the cache-size load, wires clicks, registers one broadcast receiver
 * and then starts update checks and a device-info query. The broadcasts refresh the name and
 * avatar, re-check the version, or install the update once the enqueued download finishes. An
 * update goes from checkUpdate through an optional confirmation or showUpdateDialog to
 * downloadApp. downloadApp writes to a ".tmp" file and records downloadId, which the receiver
 * compares before installDownloadedApp renames and checks the file.
 */
package com.evdevan.xunsmart.activitys;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.bean.FamilyGroup;
import com.evdevan.xunsmart.utils.BackgroundTask;
import com.evdevan.xunsmart.utils.CacheUtil;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.ImageLoadUtil;
import com.evdevan.xunsmart.utils.SystemUpdateUtils;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.view.CustomSettingView;
import com.evdevan.xunsmart.view.LoadingDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends NormalActivity implements View.OnClickListener {

	private TextView tv_title;
	private Button btn_logout;
	private RelativeLayout relative_userinfo;
	private TextView tv_username;
	private ImageView iv_head;

	private CustomSettingView new_message_notice;
	private CustomSettingView download_onlywifi;
	private CustomSettingView layout_clear_cache;
	private CustomSettingView layout_common_faq;
	private CustomSettingView layout_feed_back; 
	private CustomSettingView layout_app_update;	
	private CustomSettingView layout_app_about;  //关于

	private ImageView new_message_notice_onoff;
	private ImageView download_onlywifi_onoff;
	private ImageButton iv_title_back;

	/**
	 * Read once in getData and never replaced here; it supplies the nickname, head key and user id
	 * for every avatar refresh, so getData must run before initSettingView or the receiver use it.
	 */
	private FamilyGroup mGroup;

	/**
	 * Both preference strings treat "0" as off and any other value as on; onClick writes back only
	 * "0" or "1".
	 */
	private String new_message_notice_onoff_str;
	private String download_onlywifi_onoff_str;

	private BroadcastReceiver mReceiver;

	/**
	 * Set only when a clear finishes and never reset while this screen lives, so later taps on the
	 * cache row show the already-cleared toast instead of the dialog.
	 */
	private boolean cacheIsCleared;
	private LoadingDialog loadingDialog;
	//下载唯一id
	private long downloadId;

	/**
	 * Kept so a new run can cancel the previous one and onDestroy can cancel whatever is still
	 * pending.
	 */
	private BackgroundTask<String, String, String> loadCacheTask;
	private BackgroundTask<String, String, String> clearCacheTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		initView();
		getData();
		setListener();
		// The receiver is registered before the update checks and syncAccountInfo, so a broadcast
		// answering those requests arrives after registration.
		registerReceivers();
		handleLaunchIntent(getIntent());

		this.syncAccountInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-rendering on every resume shows the current name and avatar again after returning
		// from the account screen.
		initSettingView();

	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_title_back = (ImageButton) findViewById(R.id.iv_title_back);
		btn_logout = (Button) findViewById(R.id.btn_logout);
		relative_userinfo = (RelativeLayout) findViewById(R.id.layout_user_info);
		tv_username = (TextView) findViewById(R.id.tv_username);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		new_message_notice_onoff = (ImageView) findViewById(R.id.new_message_notice_onoff);
		new_message_notice = (CustomSettingView) findViewById(R.id.new_message_notice);
		download_onlywifi_onoff = (ImageView) findViewById(R.id.download_onlywifi_onoff);
		download_onlywifi = (CustomSettingView) findViewById(R.id.download_onlywifi);
		layout_clear_cache = (CustomSettingView) findViewById(R.id.layout_clear_cache);
		// The cache row stays unclickable until loadCacheSize reports a size and its onPostExecute
		// enables it.
		layout_clear_cache.setClickable(false);
		layout_common_faq= (CustomSettingView) findViewById(R.id.layout_common_faq);
		layout_feed_back = (CustomSettingView) findViewById(R.id.layout_feed_back);
		layout_app_update = (CustomSettingView) findViewById(R.id.layout_app_update);
		layout_app_about = (CustomSettingView) findViewById(R.id.layout_app_about);
	}

	private void getData() {
		mGroup = app.getFamily();
		new_message_notice_onoff_str = app.getStringPref(
				"new_msg_notice_onoff", "0");
		download_onlywifi_onoff_str = app.getStringPref(
				"download_onlywifi_onoff", "0");

		// The callback has no overrides. initView is called before clearCache later sets content
		// and shows the dialog.
		loadingDialog = new LoadingDialog(this, R.style.Theme_DataSheet,
				new LoadingDialog.DialogCallback() {});

		loadingDialog.initView();
		//获得缓存大小
		loadCacheSize();
	}

	private void registerReceivers() {
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String receiverAction = intent.getAction();
				// Device info has arrived, so both the nickname and the avatar are redrawn from
				// mGroup.
				if ("com.jalderel.robot.action.receive.get.device.info"
						.equals(receiverAction)) {
					tv_username.setText(mGroup.getNickName());
					ImageLoadUtil
							.load(iv_head,
									R.drawable.head_2,
									app.loadAvatarDrawable(getResources(),
											mGroup.getHeadKey(), mGroup.getUserId(),
											R.drawable.relation_custom, true));
				} else if ("action.downlaod.headimg.ok".equals(receiverAction)) {
					ImageLoadUtil
							.load(iv_head,
									R.drawable.head_2,
									app.loadAvatarDrawable(getResources(),
											mGroup.getHeadKey(), mGroup.getUserId(),
											R.drawable.relation_custom, true));
				} else if ("com.jalderel.robot.action.upgrade.result".equals(receiverAction)) {
					Bundle bundles = intent.getExtras();
					// A missing "type" extra counts as "app"; any other type is ignored by this
					// screen.
					String type = bundles.getString("type", "app");
					if (type.equals("app")) {
						checkAppVersion();
					}
				} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(receiverAction)) { // Handle a download complete event.
					// Completion broadcasts for any download except the one recorded in downloadId
					// are ignored.
					long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
					if (downloadId == completeDownloadId) {
						installDownloadedApp();
					}
				}
			}

		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalderel.robot.action.receive.get.device.info");
		filter.addAction("action.downlaod.headimg.ok");
		filter.addAction("com.jalderel.robot.action.upgrade.result");
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Paired with unregisterReceiver in onDestroy; the receiver stays active for the whole
		// life of the activity.
		registerReceiver(mReceiver, filter);
	}

	private void setListener() {
		iv_title_back.setOnClickListener(this);
		btn_logout.setOnClickListener(this);
		relative_userinfo.setOnClickListener(this);
		new_message_notice_onoff.setOnClickListener(this);
		download_onlywifi_onoff.setOnClickListener(this);
		layout_clear_cache.setOnClickListener(this);
		layout_common_faq.setOnClickListener(this);
		layout_feed_back.setOnClickListener(this);
		layout_app_update.setOnClickListener(this);
		layout_app_about.setOnClickListener(this);
	}

	public void syncAccountInfo() {
		// Only sends the query. The reply comes back as the device-info broadcast, which the
		// receiver turns into a name and avatar refresh.
		app.getNetService().queryDeviceInfo(mGroup.getUserId());

	}

	/**
	 * 初始化视图
	 */
	private void initSettingView() {
		tv_title.setText(R.string.userinfo_title);

		// Both rows are made unclickable because the separate switch image views take the taps;
		// arrows are removed from rows that open no other screen.
		new_message_notice.setClickable(false);
		new_message_notice.setIvArrow(null);
		download_onlywifi.setClickable(false);
		download_onlywifi.setIvArrow(null);
		layout_clear_cache.setIvArrow(null);
		layout_app_update.setIvArrow(null);

		tv_username.setText(mGroup.getNickName());
		ImageLoadUtil.load(
				iv_head,
				R.drawable.head_2,
				app.loadAvatarDrawable(getResources(), mGroup.getHeadKey(), mGroup.getUserId(),
						R.drawable.relation_custom, true));

		// 新消息提醒开关
		if ("0".equals(new_message_notice_onoff_str)) {
			new_message_notice_onoff.setImageResource(R.drawable.switch_off);
		} else {
			new_message_notice_onoff.setImageResource(R.drawable.switch_on);
		}

		// 仅wifi情况下下载开关
		if ("0".equals(download_onlywifi_onoff_str)) {
			download_onlywifi_onoff.setImageResource(R.drawable.switch_off);
		} else {
			download_onlywifi_onoff.setImageResource(R.drawable.switch_on);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_back:
			finish();
			break;
		case R.id.btn_logout:
			showLogoutDialog();
			break;
		case R.id.layout_user_info:
			// 点击头像，跳转到编辑界面
			Intent intent = new Intent(UserInfoActivity.this,
					AccountManagerActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_clear_cache:
			// 清除缓存
			if (cacheIsCleared) {
				ToastUtils.showShortToast(this, getString(R.string.clear_cache_success_already));
			} else {
				showClearCacheDialog();
			}
			break;
		case R.id.new_message_notice_onoff:
			// 消息通知开关
			if ("0".equals(new_message_notice_onoff_str)) {
				new_message_notice_onoff_str = "1";
			} else {
				new_message_notice_onoff_str = "0";
			}
			app.putStringPref("new_msg_notice_onoff",
					new_message_notice_onoff_str);
			initSettingView();
			break;
		case R.id.download_onlywifi_onoff:
			// 仅wifi下载
			if ("0".equals(download_onlywifi_onoff_str)) {
				download_onlywifi_onoff_str = "1";
			} else {
				download_onlywifi_onoff_str = "0";
			}
			app.putStringPref("download_onlywifi_onoff",
					download_onlywifi_onoff_str);
			initSettingView();
			break;
		case R.id.layout_common_faq:
			//常见问题
			Intent faqIntent = new Intent();
			faqIntent.putExtra("page", "https://app-help.example/601_A02/help.html");
			faqIntent.setClass(this, HelpWebActivity.class);
			startActivity(faqIntent);
			break;
		case R.id.layout_feed_back:
			//意见反馈
			Intent feedBackIntent = new Intent(UserInfoActivity.this,FeedBackActivity.class);
			startActivity(feedBackIntent);
			break;
		case R.id.layout_app_update:
			//应用更新
			if(getString(R.string.app_have_newversion).equals(layout_app_update.getState()) ||
					getString(R.string.app_install).equals(layout_app_update.getState())){
				checkUpdate(true);
			}
			break;

		case R.id.layout_app_about:
			//关于
			Intent aboutIntent = new Intent(UserInfoActivity.this,AppAboutActivity.class);
			startActivity(aboutIntent);
			break;
		}
	}

	/**
	 * 显示清除缓存对话框
	 */
	private void showClearCacheDialog() {
		// The first listener goes with the cancel label and does nothing. The second goes with the
		// confirm label and starts clearCache.
		DialogUtil.createDialog(this, getString(R.string.clear_cache_dialog_title),
				getString(R.string.clear_cache_dialog_content), new DialogUtil.DialogButtonListener() {
					@Override
					public void onClick(View button) {

					}
				}, getString(R.string.cancel), new DialogUtil.DialogButtonListener() {
					@Override
					public void onClick(View button) {
						clearCache();
					}
				}, getString(R.string.confirm)).show();
	}

	/**
	 * 加载缓存大小
	 */
	private void loadCacheSize() {
		// Cancelling any earlier run keeps an older result from overwriting the row after a newer
		// load.
		if (loadCacheTask != null) {
			loadCacheTask.cancel(true);
		}

		//长时操作，单开线程
		loadCacheTask = new BackgroundTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				// Runs off the UI thread; the returned string is shown unchanged as the row's
				// state text.
				return CacheUtil.getCacheSize(UserInfoActivity.this);
			}

			@Override
			protected void onPostExecute(String cacheSize) {
				super.onPostExecute(cacheSize);
				layout_clear_cache.setState(cacheSize);
				layout_clear_cache.setClickable(true);
			}
		};

		loadCacheTask.execute();
	}

	private void showLogoutDialog() {
		DialogUtil.createDialog(this, getString(R.string.prompt), getString(R.string.logout_really),
				new DialogUtil.DialogButtonListener() {
					@Override
					public void onClick(View button) {

					}
				}, getText(R.string.cancel).toString(), new DialogUtil.DialogButtonListener() {
					@Override
					public void onClick(View button) {
						// Logout goes through the application object with a reason string; this
						// screen does nothing else after it.
						app.logout("normal do logout");
					}
				}, getText(R.string.confirm).toString()).show();
	}

	/**
	 * 用户点击“清除缓存”按钮后执行清除缓存操作
	 */
	private void clearCache() {
		if (clearCacheTask != null) {
			clearCacheTask.cancel(true);
		}

		clearCacheTask = new BackgroundTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The check keeps a second clear from showing the dialog again while it is already
				// up.
				if (!loadingDialog.isShowing()) {
					loadingDialog.setContent(1, getString(R.string.is_clear_cache_ing));
					loadingDialog.show();
				}
			}

			@Override
			protected String doInBackground(String... params) {
				CacheUtil.clearCache(UserInfoActivity.this);
				// No result is needed; onPostExecute only dismisses the dialog and reports
				// success.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				loadingDialog.dismiss();
				ToastUtils.showShortToast(UserInfoActivity.this, getString(R.string.clear_cache_success));
				// The size text is replaced by the success message, and cacheIsCleared is set so
				// later taps are handled in onClick without another clear.
				layout_clear_cache.setState(getString(R.string.clear_cache_success));
				cacheIsCleared = true;
			}
		};

		clearCacheTask.execute();
	}

	/**
	 * 处理启动时可能带的intent
	 */
	private void handleLaunchIntent(Intent intent) {
		//检测app是否有更新
		int typeupdate = intent.getIntExtra("SystemUpdateType", -1);
		if (typeupdate != -1) {
			checkUpdate(false);    //true：通点击事件来执行升级
		}
		else{
			checkAppVersion();
			SystemUpdateUtils.getInstance(app).checkAppUpdate(this,false);
		}
	}

	private void checkAppVersion() {
		// A positive result means a newer version exists. For example, 1 marks the row "new
		// version" with a red dot, and 0 or less marks it up to date without one.
		int nstate = SystemUpdateUtils.getInstance(app).promptAppUpdate(UserInfoActivity.this,false);
		if(nstate > 0){
			layout_app_update.setState(getString(R.string.app_have_newversion));
			//若app已下载，等待安装
			if (SystemUpdateUtils.getInstance(app).installDownloadedApp(true)) {
				layout_app_update.setState(getString(R.string.app_install));
			}
			layout_app_update.setRedPointVisible(true);
		}
		else{
			layout_app_update.setState(getString(R.string.app_already_newversion));
			layout_app_update.setRedPointVisible(false);
		}
	}

	private void checkUpdate(boolean autoUpdate) {
		//若app已下载，等待安装
		if (SystemUpdateUtils.getInstance(app).installDownloadedApp(false)) {
			layout_app_update.setState(getString(R.string.app_install));
			layout_app_update.setRedPointVisible(true);
			return;
		}

		// The confirmation text joins the size field from the update info between two string
		// resources.
		String message = getString(R.string.new_ver_size) + SystemUpdateUtils.getInstance(app).getAppUpdateInfoField("size") +
				getString(R.string.new_ver_download_suggest_wifi);
		String title = getString(R.string.new_ver_download_title);
		int networkType = app.getNetworkType();
		// Type 0 shows only a no-network toast. Type 1 asks for confirmation before going on. Any
		// other value goes straight on.
		if (networkType == 0) {
			ToastUtils.showToast(this, getString(R.string.has_no_network), Toast.LENGTH_SHORT);
		} else if (networkType == 1) {
			DialogUtil.createDialog(this, title, message, new DialogUtil.DialogButtonListener() {
				@Override
				public void onClick(View button) {

				}
			}, getString(R.string.cancel), new DialogUtil.DialogButtonListener() {
				@Override
				public void onClick(View button) {
					// A row tap (true) shows the update dialog first, while the launch-intent path
					// (false) downloads at once.
					if(autoUpdate){
						showUpdateDialog();
					}
					else{
						downloadApp();
					}
				}
			}, getString(R.string.goon)).show();
		} else {
			if(autoUpdate){
				showUpdateDialog();
			}
			else{
				downloadApp();
			}
		}

	}

	private void showUpdateDialog() {
		String description = null;
		int force = -1;
		// If the cached JSON is absent or fails to parse, description stays null and force stays
		// -1, so the optional two-button dialog is shown.
		String json = app.getStringPref("app_update.info", null);
		if (json != null) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				description = (String) jsonObject.get("description");
				force = jsonObject.getInt("force");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		app.debugLog("SystemUpdate : app Force Update is " + force);
		// Only force == 1 gets the single-button dialog, which offers update now but no later
		// option.
		if (force == 1) {
			DialogUtil.showDialog(this, getString(R.string.new_ver_update_title_special), description, null, null, new DialogUtil.DialogButtonListener() {
				@Override
				public void onClick(View button) {
					//？？需要再次检测下载位置是否可用
					downloadApp();
				}
			},getText(R.string.update_now).toString());
		} else {
			DialogUtil.createDialog(this, getString(R.string.new_ver_update_title), description, new DialogUtil.DialogButtonListener() {
				@Override
				public void onClick(View button) {

				}
			}, getText(R.string.update_later).toString(), new DialogUtil.DialogButtonListener() {
				@Override
				public void onClick(View button) {
					//????需要再次检测下载位置是否可用
					downloadApp();
				}
			},getText(R.string.update_now).toString()).show();
		}
	}

	private void downloadApp() {
		String url = SystemUpdateUtils.getInstance(app).getAppUpdateInfoField("downloadUrl");
		app.debugLog("SystemUpdate : app download url " + url);

		// Downloads go to the ".tmp" name, and any leftover from an earlier attempt is deleted
		// before enqueueing. The finished package then reaches the final name only through
		// installDownloadedApp.
		File tmpAppFile = new File(XunSmartApp.getRootDir(), "XunSmart.apk" + ".tmp");
		if (tmpAppFile.exists()) {
			tmpAppFile.delete();
		}

		// The returned id is what the receiver compares with each completion broadcast before
		// installing.
		downloadId = SystemUpdateUtils.enqueueDownload(UserInfoActivity.this, url, tmpAppFile);

		layout_app_update.setState(getString(R.string.app_newversion_downloading));
		layout_app_update.setRedPointVisible(true);
	}

	private void installDownloadedApp() {
		File appFile = new File(XunSmartApp.getRootDir(), "XunSmart.apk");
		File tmpAppFile = new File(XunSmartApp.getRootDir(), "XunSmart.apk.tmp");
		// The temporary file is renamed to the final package name before the downloaded package is
		// checked.
		tmpAppFile.renameTo(appFile);

		//如果已下载升级包，提示安装
		if (SystemUpdateUtils.getInstance(app).installDownloadedApp(false)) {
			layout_app_update.setState(getString(R.string.app_install));
			layout_app_update.setRedPointVisible(true);
		} else { // 校验失败提示用户
			app.debugLog("SystemUpdate : UpdateHandler UPDATE_DOWN_APP_OK - new APP check md5 error.");
			ToastUtils.showShortToast(this, getString(R.string.new_ver_md5check_fail));
			//还原提示
			layout_app_update.setState(getString(R.string.app_have_newversion));
			layout_app_update.setRedPointVisible(true);

		}
	}

	@Override
	protected void onDestroy() {
		// The receiver registered in registerReceivers is removed here.
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// Both tasks are cancelled when the screen is closed, so their results do not update views
		// after that; while it is only left, they finish and show their results.
		if (loadCacheTask != null) {
			loadCacheTask.cancel(true);
		}
		if (clearCacheTask != null) {
			clearCacheTask.cancel(true);
		}
	}
}
