/*
 * Shows and edits the settings of the family's primary device: eye protection, sleep mode,
 * automatic firmware upgrade, the member list, member removal, admin transfer and unbinding.
 * onCreate builds the screen from values cached in app, then asks the network service for fresh
 * values. Replies come back two ways: through onResult for requests sent with this activity as
 * callback, and through a broadcast receiver registered in onCreate and unregistered in onDestroy.
 * The fields members and currentGroup are shared by the adapter, the receiver and onResult. Each
 * of them rebuilds the list with clear, addAll and moveAdminToFront, then notifies the adapter.
 */
package com.evdevan.xunsmart.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.jalderel.robot.R;
import com.evdevan.xunsmart.bean.ContactGroup;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.FamilyMember;
import com.evdevan.xunsmart.bean.NetworkRequest;
import com.evdevan.xunsmart.bean.ProtectEyeBean;
import com.evdevan.xunsmart.bean.SleepTimeBean;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.services.NetService;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.ImageLoadUtil;
import com.evdevan.xunsmart.utils.ProtocolMessage;
import com.evdevan.xunsmart.utils.SystemUpdateUtils;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.view.CustomSettingView;

import java.util.ArrayList;

import net.minidev.json.JSONObject;

import org.json.JSONException;

public class DeviceSettingActivity extends NormalActivity implements View.OnClickListener, JsonCallback {

	private ImageButton backButton;
	private TextView titleView;
	private ImageView headView;
	private ImageView editInfoView;
	private RecyclerView memberList;
	private CustomSettingView protectEyeSetting;
	private ImageView protectEyeSwitch;
	private TextView applyTimeView;
	private TextView restTimeView;
	private CustomSettingView sleepModeSetting;
	private ImageView sleepModeSwitch;
	private TextView sleepTimeView;
	private CustomSettingView parentPwdSetting;
	private CustomSettingView deviceVerSetting;
	private ImageView deviceVerSwitch;
	private TextView deviceVerTitleView;
	private View deviceVerInfoLayout;
	private TextView deviceVerView;
	private CustomSettingView deviceInfoSetting;
	private Button unbindButton;
	
	/**
	 * Cached copies of the two configs. refreshSettingStates replaces them from app,
	 * onActivityResult replaces them with the edited copies, and setProtectEye or setSleepMode
	 * change their onoff before sending.
	 */
	private ProtectEyeBean protectEyeConfig;
	private SleepTimeBean sleepTimeConfig;
	private NetService netService;
	private DeviceInfo currentDevice;
	private BroadcastReceiver deviceInfoReceiver;
	private LinearLayoutManager memberLayoutManager;
	private MemberAdapter memberAdapter;
	/**
	 * The same list instance is handed to MemberAdapter, so a clear and addAll here changes what
	 * the adapter shows without passing a new list.
	 */
	private ArrayList<FamilyMember> members;
	/**
	 * The group whose owner equals the device's watch id. Its remark holds the EID that
	 * moveAdminToFront puts first.
	 */
	private ContactGroup currentGroup;
	private View protectEyeTimeLayout;
	private View sleepTimeLayout;
	
	/**
	 * Request code for RelationSetActivity. showEditMemberMenu starts it and onActivityResult
	 * matches it.
	 */
	private final int relationRequestCode = 4;
	/**
	 * Relation name read from the family just before onActivityResult writes the new one. The
	 * set.device.info broadcast writes it back when setting_result is 1.
	 */
	private String selectedRelation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_setting);
		// currentDevice must be set first, because every later step reads its eid or watch id.
		this.currentDevice = app.getFamily().getPrimaryMember();
		this.netService = app.getNetService();
		this.initViews();
		// loadCurrentGroup creates members, so it has to run before initMemberList passes that
		// list to the adapter.
		this.loadCurrentGroup();
		this.initMemberList();
		this.bindClickListeners();
		this.registerDeviceReceiver();
		// First fills the switches from locally cached values, then requestDeviceSettings asks for
		// fresh ones. Their replies call refreshSettingStates again.
		this.refreshSettingStates();
		this.requestDeviceSettings();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the edit icon and avatar are recomputed after returning from
		// any started activity.
		this.refreshHeader();
	}
	
	private void initViews() {
		this.titleView = (TextView) findViewById(R.id.tv_title);
		this.backButton = (ImageButton) findViewById(R.id.iv_title_back);
		this.headView = (ImageView) findViewById(R.id.iv_head);
		this.editInfoView = (ImageView) findViewById(R.id.iv_edit_deviceinfo);
		this.memberList = (RecyclerView) findViewById(R.id.rv_member_list);
		this.protectEyeSetting = (CustomSettingView) findViewById(R.id.layout_protect_eye);
		this.protectEyeSwitch = (ImageView) findViewById(R.id.protect_eye_onoff);
		this.applyTimeView = (TextView) findViewById(R.id.tv_apply_time);
		this.restTimeView = (TextView) findViewById(R.id.tv_rest_time);
		this.sleepModeSetting = (CustomSettingView) findViewById(R.id.layout_sleep_mode);
		this.sleepModeSwitch = (ImageView) findViewById(R.id.sleep_mode_onoff);
		this.sleepTimeView = (TextView) findViewById(R.id.tv_sleep_time);
		this.parentPwdSetting = (CustomSettingView) findViewById(R.id.layout_parent_pwd);
		this.deviceVerSetting = (CustomSettingView) findViewById(R.id.layout_device_ver);
		this.deviceVerSwitch = (ImageView) findViewById(R.id.device_ver_onoff);
		this.deviceVerInfoLayout = findViewById(R.id.layout_device_verinfo);
		this.deviceVerTitleView = (TextView) findViewById(R.id.tv_device_verinfo_title);
		this.deviceVerView = (TextView) findViewById(R.id.tv_device_verinfo);
		this.deviceInfoSetting = (CustomSettingView) findViewById(R.id.layout_device_info);
		this.unbindButton = (Button) findViewById(R.id.btn_unbind);
		this.protectEyeTimeLayout = findViewById(R.id.protect_eye_time);
		this.sleepTimeLayout = findViewById(R.id.layout_sleep_time);
	}
	
	private void initMemberList() {
		this.memberAdapter = new MemberAdapter(this.members);
		this.memberLayoutManager = new LinearLayoutManager(this);
		this.memberLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		this.memberList.setLayoutManager(this.memberLayoutManager);
		this.memberList.setAdapter(this.memberAdapter);
		// The admin is moved to index 0 after the adapter is attached; bindMemberHolder draws the
		// crown on position 0.
		this.moveAdminToFront(this.members);
		this.memberAdapter.notifyDataSetChanged();
	}
	
	private void loadCurrentGroup() {
		this.members = new ArrayList<FamilyMember>();
		ArrayList<ContactGroup> groups = app.getFamily().getGroups();
		// Takes the first group whose owner matches the watch id. The addAll below dereferences
		// currentGroup, so it relies on one group matching.
		for (ContactGroup group : groups) {
			if (group.getOwner().equals(this.currentDevice.getWatchId())) {
				this.currentGroup = group;
				break;
			}
		}
		this.members.addAll(this.currentGroup.getContacts());
	}
	
	private void requestDeviceSettings() {
		// queryWatchKeys is only sent when netService was obtained in onCreate, while
		// queryWatchInfo is fetched from app on each call without that check.
		if (this.netService != null) {
			// Asks for the three stored keys with this activity as callback. onResult's handling
			// stores whichever of these keys the response payload carries.
			this.netService.queryWatchKeys(this.currentDevice.getEid(), new String[] { "protect_eye", "SleepList", "watch_auto_upgrade" }, this);
		}
		app.getNetService().queryWatchInfo(this.currentDevice.getEid());
	}
	
	private void refreshHeader() {
		this.titleView.setText(this.getString(R.string.device_setting));
		// Only an owning app sees the edit icon. The same ownership test gates each edit action in
		// onClick and the member menu in the adapter.
		if (app.isDeviceOwnedByApp(this.currentDevice)) {
			this.editInfoView.setVisibility(View.VISIBLE);
		} else {
			this.editInfoView.setVisibility(View.INVISIBLE);
		}
		// The three rows with inline switches get a null arrow.
		this.protectEyeSetting.setIvArrow(null);
		this.sleepModeSetting.setIvArrow(null);
		this.deviceVerSetting.setIvArrow(null);
        String headKey = this.currentDevice.getHeadKey();
        Drawable headDrawable = app.loadAvatarDrawable(this.getResources(), headKey, this.currentDevice.getEid(), R.drawable.default_head, true);
        ImageLoadUtil.load(this.headView, R.drawable.head_2, headDrawable);
	}
	
	private void refreshSettingStates() {
		this.protectEyeConfig = app.getProtectEyeConfig(this.currentDevice.getEid());
		// Only the exact string "1" counts as on; any other value shows the switch off and hides
		// the time row.
		if (this.protectEyeConfig.onoff.equals("1")) {
			this.protectEyeSwitch.setImageResource(R.drawable.switch_on);
			// The minute suffix is appended to the raw values, so an applyTime of 30 shows as 30
			// followed by the minute string.
			this.applyTimeView.setText(this.protectEyeConfig.applyTime + this.getString(R.string.minute));
			this.restTimeView.setText(this.protectEyeConfig.restTime + this.getString(R.string.minute));
			this.findViewById(R.id.protect_eye_time).setVisibility(View.VISIBLE);
		} else {
			this.protectEyeSwitch.setImageResource(R.drawable.switch_off);
			this.findViewById(R.id.protect_eye_time).setVisibility(View.GONE);
		}

		this.sleepTimeConfig = app.getSleepConfig(this.currentDevice.getEid());
		if (this.sleepTimeConfig.onoff.equals("1")) {
			this.sleepModeSwitch.setImageResource(R.drawable.switch_on);
			// The four fields are joined as they are with ":" and "-", with no padding added here;
			// for example 22, 30, 7 and 00 give 22:30-7:00.
			this.sleepTimeView.setText(this.sleepTimeConfig.startHour + ":" + this.sleepTimeConfig.startMinute + "-" + this.sleepTimeConfig.endHour + ":"
					+ this.sleepTimeConfig.endMinute);
			this.findViewById(R.id.layout_sleep_time).setVisibility(View.VISIBLE);
		} else {
			this.sleepModeSwitch.setImageResource(R.drawable.switch_off);
			this.findViewById(R.id.layout_sleep_time).setVisibility(View.GONE);
		}

		// The per-device preference key is the eid followed by "watch_auto_upgrade". It defaults
		// to 1, so a device with no stored value shows auto upgrade as on.
		int autoUpgrade = app.getIntPref(this.currentDevice.getEid() + "watch_auto_upgrade", 1);
		if (autoUpgrade == 1) {
			this.deviceVerSwitch.setImageResource(R.drawable.switch_on);
		} else {
			this.deviceVerSwitch.setImageResource(R.drawable.switch_off);
		}

		this.deviceVerView.setText(this.currentDevice.getVersionCur());
	}
	
	private void registerDeviceReceiver() {
		this.deviceInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The first switch maps each action string to a code from 0 to 3. Any other action
				// leaves -1, which the second switch ignores.
				int why = -1;
				switch (action) {
				case "com.jalderel.robot.action.receive.get.device.info":
					why = 0;
					break;
				case "com.jalderel.robot.action.receive.set.device.info":
					why = 1;
					break;
				case "com.jalderel.robot.action.refresh.allgroups":
					why = 2;
					break;
				case "com.jalderel.robot.action.upgrade.result":
					why = 3;
					break;
				}
				switch (why) {
				case 0:
					// Get-device-info broadcast: redraws the avatar and current version from
					// currentDevice, which is expected to have been updated before the broadcast.
					String headKey = DeviceSettingActivity.this.currentDevice.getHeadKey();
			        Drawable headDrawable = app.loadAvatarDrawable(
			        		DeviceSettingActivity.this.getResources(),
			        		headKey,
			        		DeviceSettingActivity.this.currentDevice.getEid(), 
			        		R.drawable.default_head, true);
			        ImageLoadUtil.load(
			        		DeviceSettingActivity.this.headView,
			        		R.drawable.head_2,
			        		headDrawable);
			        DeviceSettingActivity.this.deviceVerView.setText(DeviceSettingActivity.this.currentDevice.getVersionCur());
					break;
					
				case 1:
					// A setting_result of 1 writes selectedRelation back as the device relation.
					// Any other value, including a missing extra that defaults to 0, rebuilds the
					// member list from currentGroup.
					int result = intent.getIntExtra("setting_result", 0);
					if (result != 1) {
						ArrayList<FamilyMember> members = DeviceSettingActivity.this.currentGroup.getContacts();
						DeviceSettingActivity.this.members.clear();
						DeviceSettingActivity.this.members.addAll(members);
						DeviceSettingActivity.this.moveAdminToFront(DeviceSettingActivity.this.members);
						DeviceSettingActivity.this.memberAdapter.notifyDataSetChanged();
					} else {
						app.getFamily().putRelation(DeviceSettingActivity.this.currentDevice.getEid(), DeviceSettingActivity.this.selectedRelation);
					}
					break;
					
				case 2:
					try {
						// The group list is reloaded, so currentGroup is re-looked-up by its old
						// owner to point at the new object. Any exception during this rebuild is
						// printed and the list is left as it was.
						String adminEid = DeviceSettingActivity.this.currentGroup.getOwner();
						ArrayList<ContactGroup> groups = app.getFamily().getGroups();
						for (ContactGroup group : groups) {
							if (group.getOwner().equals(adminEid)) {
								DeviceSettingActivity.this.currentGroup = group;
								break;
							}
						}
						ArrayList<FamilyMember> members = DeviceSettingActivity.this.currentGroup.getContacts();
						DeviceSettingActivity.this.members.clear();
						DeviceSettingActivity.this.members.addAll(members);
						DeviceSettingActivity.this.moveAdminToFront(DeviceSettingActivity.this.members);
						DeviceSettingActivity.this.memberAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 3:
					Bundle extras = intent.getExtras();
					// A missing type extra defaults to "app", so only broadcasts that explicitly
					// say "watch" trigger checkDeviceUpgrade.
					String type = extras.getString("type", "app");
					if (type.equals("watch")) {
						DeviceSettingActivity.this.checkDeviceUpgrade();
					}
					break;
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalderel.robot.action.receive.get.device.info");
		filter.addAction("com.jalderel.robot.action.receive.set.device.info");
		filter.addAction("com.jalderel.robot.action.refresh.allgroups");
		filter.addAction("com.jalderel.robot.action.upgrade.result");
		// Registered in onCreate and paired with unregisterReceiver in onDestroy.
		this.registerReceiver(this.deviceInfoReceiver, filter);
	}

	private void bindClickListeners() {
		this.backButton.setOnClickListener(this);
		this.headView.setOnClickListener(this);
		this.protectEyeSwitch.setOnClickListener(this);
		this.sleepModeSwitch.setOnClickListener(this);
		this.parentPwdSetting.setOnClickListener(this);
		this.deviceVerSwitch.setOnClickListener(this);
		this.deviceVerInfoLayout.setOnClickListener(this);
		this.deviceInfoSetting.setOnClickListener(this);
		this.unbindButton.setOnClickListener(this);
		this.protectEyeTimeLayout.setOnClickListener(this);
		this.sleepTimeLayout.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		// Each edit case first checks ownership and returns early with a toast for a non-owner.
		// Viewing the device info, opening the head and unbinding have no such check.
		switch (view.getId()) {
		case R.id.iv_title_back:
			this.finish();
			break;
		case R.id.iv_head: {
			Intent intent = new Intent(this, DeviceDetailActivity.class);
			intent.putExtra("isEdit", true);
			this.startActivity(intent);
			break;
		}
		case R.id.protect_eye_onoff:
			
			if (!app.isDeviceOwnedByApp(this.currentDevice)) {
				ToastUtils.showShortToast(this, this.getString(R.string.need_admit_edit));
				return;
			}
			// Toggles between "1" and "0". Any value other than "1" is treated as off, so the
			// toggle sends "1".
			if (this.protectEyeConfig.onoff.equals("1")) {
				this.setProtectEye("0");
			} else {
				this.setProtectEye("1");
			}
			break;
		case R.id.protect_eye_time: {
			if (!app.isDeviceOwnedByApp(this.currentDevice)) {
				ToastUtils.showShortToast(this, this.getString(R.string.need_admit_edit));
				return;
			}
			Intent intent = new Intent(this, ProtectEyeActivity.class);
			// The config is passed as an extra and comes back edited under the same key in
			// onActivityResult, request code 200.
			intent.putExtra("protectEye", this.protectEyeConfig);
			this.startActivityForResult(intent, 200);
			break;
		}
		case R.id.sleep_mode_onoff: {
			if (!app.isDeviceOwnedByApp(this.currentDevice)) {
				ToastUtils.showShortToast(this, this.getString(R.string.need_admit_edit));
				return;
			}
			if (this.sleepTimeConfig.onoff.equals("1")) {
				this.setSleepMode("0");
			} else {
				this.setSleepMode("1");
			}
			break;
		}
		case R.id.layout_sleep_time: {
			if (!app.isDeviceOwnedByApp(this.currentDevice)) {
				ToastUtils.showShortToast(this, this.getString(R.string.need_admit_edit));
				return;
			}
			Intent sleepIntent = new Intent(this, SleepModeActivity.class);
			sleepIntent.putExtra("sleeptime", this.sleepTimeConfig);
			// Request code 100 is matched in onActivityResult, where the returned config is sent.
			this.startActivityForResult(sleepIntent, 100);
			break;
		}
		case R.id.layout_parent_pwd: {
			if (!app.isDeviceOwnedByApp(this.currentDevice)) {
				ToastUtils.showShortToast(this, this.getString(R.string.need_admit_edit));
				return;
			}
			Intent intent = new Intent(this, ParentPwdActivity.class);
			intent.putExtra("watch_id", this.currentDevice.getEid());
			this.startActivity(intent);
			break;
		}
		case R.id.device_ver_onoff:
			if (!app.isDeviceOwnedByApp(this.currentDevice)) {
				ToastUtils.showShortToast(this, this.getString(R.string.need_admit_edit));
				return;
			}
			// Reads the same preference refreshSettingStates uses. Turning off goes through a
			// confirmation dialog, while turning on is sent at once.
			int autoUpgrade = app.getIntPref(this.currentDevice.getEid() + "watch_auto_upgrade", 1);
			if (autoUpgrade == 1) {
				this.showCloseAutoUpgradeDialog();
			} else {
				MiStatInterface.recordCountEvent("ButtonClick", "固件自动更新开启");
				this.setAutoUpgrade(1);
			}
			break;
		case R.id.layout_device_verinfo: {
			String verPrompt = this.deviceVerTitleView.getText().toString();
			// The title only reads as the new-version string after checkDeviceUpgrade found an
			// update, so otherwise the tap does nothing.
			if (verPrompt.equals(this.getString(R.string.device_version_new))) {
				this.showUpgradeDialog();
			}
			break;
		}
		case R.id.layout_device_info: {
			Intent intent = new Intent(this, DeviceInfoActivity.class);
			intent.putExtra("watch_id", this.currentDevice.getEid());
			this.startActivity(intent);
			break;
		}
		case R.id.btn_unbind:
			this.showUnbindDialog();
			break;
		}
	}
	
	private void setProtectEye(String onOff) {
		// The cached config is changed before sending. On failure, refreshSettingStates reloads it
		// from app.
		this.protectEyeConfig.onoff = onOff;
		JSONObject pl = new JSONObject();
		JSONObject protectEye = ProtectEyeBean.toJson(pl, this.protectEyeConfig);
		// The sequence number is the current GMT time string parsed as a long; intValue keeps only
		// its low 32 bits.
		int seq = Long.valueOf(DateUtils.formatNowGmt()).intValue();
		if (this.netService != null) {
			// Sent under the key "protect_eye". The result branch that saves a successful setting
			// looks up that key in the request payload.
			this.netService.sendWatchSetting(this.currentDevice.getEid(), this.currentDevice.getWatchId(), seq, "protect_eye",
					protectEye.toString(), this);
		}
	}
	
	private void setSleepMode(String onOff) {
		this.sleepTimeConfig.onoff = onOff;
		JSONObject pl = new JSONObject();
		JSONObject sleepTime = SleepTimeBean.toJson(pl, this.sleepTimeConfig);
		int seq = Long.valueOf(DateUtils.formatNowGmt()).intValue();
		if (this.netService != null) {
			this.netService.sendWatchSetting(this.currentDevice.getEid(), this.currentDevice.getWatchId(), seq, "SleepList", sleepTime.toString(), this);
		}
	}
	
	private void setAutoUpgrade(int enable) {
		if (this.netService != null) {
			// This overload takes no sequence number. The value is "1" or "0" from
			// Integer.toString.
			this.netService.sendWatchSetting(this.currentDevice.getEid(), this.currentDevice.getWatchId(), "watch_auto_upgrade", Integer.toString(enable), this);
		}
	}
	
	@Override
	public void onResult(JSONObject request, JSONObject response) {
		// The command id picks the branch. rc comes from ProtocolMessage and is tested against
		// different success values per branch.
		int cid = (Integer) response.get("CID");
		int rc = ProtocolMessage.getRc(response);
		switch (cid) {
		case 60052: {
			// Any positive rc is accepted here. Each key present in the response payload is
			// stored, and refreshSettingStates then redraws from the stored values.
			if (rc > 0) {
				JSONObject pl = (JSONObject) response.get("PL");
				if (pl.containsKey("protect_eye")) {
					String protectEye = (String) pl.get("protect_eye");
					app.getNetService().saveProtectEye(this.currentDevice.getEid(), protectEye);
				}
				if (pl.containsKey("SleepList")) {
					String sleepMode = (String) pl.get("SleepList");
					app.getNetService().saveSleepMode(this.currentDevice.getEid(), sleepMode);
				}
				if (pl.containsKey("watch_auto_upgrade")) {
					String autoUpgrade = (String) pl.get("watch_auto_upgrade");
					// An empty or null auto-upgrade value is skipped, so the stored preference
					// keeps its previous value.
					if (autoUpgrade != null && !TextUtils.isEmpty(autoUpgrade)) {
						app.putIntPref(this.currentDevice.getEid() + "watch_auto_upgrade", Integer.parseInt(autoUpgrade));
					}
				}
				this.refreshSettingStates();
			}
			break;
		}
		case 60032: {
			// This branch reads the request rather than the response. On success the values that
			// were sent are saved as the new cached state.
			JSONObject pl = (JSONObject) request.get("PL");
			if (rc == 1) {
				if (pl.containsKey("protect_eye")) {
					String protectEye = (String) pl.get("protect_eye");
					app.getNetService().saveProtectEye(this.currentDevice.getEid(), protectEye);
				}
				if (pl.containsKey("SleepList")) {
					String sleepMode = (String) pl.get("SleepList");
					app.getNetService().saveSleepMode(this.currentDevice.getEid(), sleepMode);
				}
				if (pl.containsKey("watch_auto_upgrade")) {
					String autoUpgrade = (String) pl.get("watch_auto_upgrade");
					// Here the value is parsed without an emptiness check.
					app.putIntPref(this.currentDevice.getEid() + "watch_auto_upgrade", Integer.parseInt(autoUpgrade));
				}
				DeviceSettingActivity.this.refreshSettingStates();
				return;
			}
			switch (rc) {
				// Only these four rc values show a toast. Any other failure code falls through
				// silently to the refresh below.
				case -201:
				case -202:
					ToastUtils.showShortToast(DeviceSettingActivity.this, DeviceSettingActivity.this.getString(R.string.phone_network_error_prompt));
					break;
				case -200:
					ToastUtils.showShortToast(DeviceSettingActivity.this, DeviceSettingActivity.this.getString(R.string.phone_set_timeout));
					break;
				case -12:
					ToastUtils.showShortToast(DeviceSettingActivity.this,DeviceSettingActivity.this.getString(R.string.phone_set_error));
					break;
			}
			// refreshSettingStates reassigns both config fields from app. The onOff value
			// set by setProtectEye or setSleepMode before sending is replaced by whatever
			// app returns.
			DeviceSettingActivity.this.refreshSettingStates();
			break;
		}
		case 20032: {
			if (rc == 1) {
				JSONObject payload = ProtocolMessage.getPayloadObject(response);
				String adminEid = (String) payload.get("AdminEid");
				// The remark is set to the new admin's EID, so moveAdminToFront below moves that
				// member to index 0. The broadcast also reaches this activity's own receiver,
				// which rebuilds the list again from the reloaded groups.
				this.currentGroup.setRemark(adminEid);
				this.sendBroadcast(new Intent("com.jalderel.robot.action.refresh.allgroups"));
				ArrayList<FamilyMember> members = this.currentGroup.getContacts();
				this.members.clear();
				this.members.addAll(members);
				this.moveAdminToFront(this.members);
				this.memberAdapter.notifyDataSetChanged();
			} else {
				ToastUtils.showToast(this, this.getText(R.string.phone_set_error).toString(), 0);
			}
			break;
		}
		case 20062: {
			// Both 1 and -1 are treated as the member being gone. The EID to drop is taken from
			// the request payload.
			if (rc == 1 || rc == -1) {
				JSONObject params = ProtocolMessage.getPayloadObject(request);
				String removedEid = (String) params.get("EID");
				ArrayList<FamilyMember> groupMembers = this.currentGroup.getContacts();
				for (FamilyMember member : groupMembers) {
					if (member.getEid().equals(removedEid)) {
						// Removing from the list being iterated is followed at once by break, so
						// the loop never advances past the change.
						this.currentGroup.getContacts().remove(member);
						break;
					}
				}
				groupMembers = this.currentGroup.getContacts();
				this.members.clear();
				this.members.addAll(groupMembers);
				this.moveAdminToFront(this.members);
				this.memberAdapter.notifyDataSetChanged();
			} else {
				ToastUtils.showToast(this, this.getText(R.string.phone_set_error).toString(), 0);
			}
			break;
		}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			// Null data, for example when the child closes without setting a result, leaves the
			// old config untouched and sends nothing.
			if (data != null) {
				this.sleepTimeConfig = (SleepTimeBean) data.getSerializableExtra("sleeptime");
				this.sleepTimeView.setText(this.sleepTimeConfig.startHour + ":" + this.sleepTimeConfig.startMinute + "-" + this.sleepTimeConfig.endHour
						+ ":" + this.sleepTimeConfig.endMinute);
				// Resends with the returned config's own onoff, so the edited times go out without
				// changing the switch state.
				this.setSleepMode(this.sleepTimeConfig.onoff);
			}
		} else if (requestCode == 200) {
			if (data != null) {
				this.protectEyeConfig = (ProtectEyeBean) data.getSerializableExtra("protectEye");
				this.applyTimeView.setText(this.protectEyeConfig.applyTime
						+ this.getString(R.string.minute));
				this.restTimeView.setText(this.protectEyeConfig.restTime
						+ this.getString(R.string.minute));
				this.setProtectEye(this.protectEyeConfig.onoff);
			}
		} 
		else if (requestCode == this.relationRequestCode) {
			// Only RESULT_OK is acted on, and the returned relation arrives in the "attri" extra.
			if (resultCode == RESULT_OK) {
				
				// The old name must be captured before putRelation overwrites it, so the
				// receiver's handling of set.device.info can write it back.
				this.selectedRelation = app.getFamily().getRelationName(this.currentDevice.getEid());
				app.getFamily().putRelation(
						this.currentDevice.getEid(),data.getStringExtra("attri"));
				// Sends the family's whole custom info, which now holds the new relation, as the
				// "Custom" setting.
				this.netService.modifyDeviceSetting(app.getFamily().getEid(),
				"Custom", app.getFamily().getCustomInfo().toJson());
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.deviceInfoReceiver);
	}
	
	
	private void showCloseAutoUpgradeDialog() {
		// The first listener belongs to the cancel button and does nothing. Only confirm records
		// the statistics event and sends 0.
		DialogUtil.createDialog(DeviceSettingActivity.this,
				this.getString(R.string.close_auto_update),
				this.getString(R.string.close_auto_update_desc),
				new DialogUtil.DialogButtonListener() {
					@Override
					public void onClick(View view) {
					}
				}, this.getString(R.string.cancel),
				new DialogUtil.DialogButtonListener() {
					
					@Override
					public void onClick(View view) {
						MiStatInterface.recordCountEvent("ButtonClick", "固件自动更新关闭");
						DeviceSettingActivity.this.setAutoUpgrade(0);
					}
				}, this.getString(R.string.confirm)).show();
	}
	
	private void checkDeviceUpgrade() {
		// A positive result marks a new watch version. The title change below is what lets the
		// version row open showUpgradeDialog.
		int result = SystemUpdateUtils.getInstance(app)
		.promptWatchUpdate(DeviceSettingActivity.this, true, false);
		if (result > 0) {
			
			this.deviceVerTitleView.setText(this.getString(R.string.device_version_new));
			String verString = this.getLatestVersion();
			
			// Strings of 23 characters or more show only offsets 15 to 22; for example a
			// 30-character string yields its 8 characters at positions 15 through 22. Shorter
			// strings and null are shown as they are.
			if (verString != null && (verString.length() >= 23)) {
				verString = verString.substring(15, 23);
			}
			this.deviceVerView.setText(verString);
		}
	}
	
	private void showUpgradeDialog() {
		// Shows the cached description with a single do-nothing button.
		DialogUtil.createDialog(DeviceSettingActivity.this,
				DeviceSettingActivity.this.getString(R.string.device_version_new),
				DeviceSettingActivity.this.getUpgradeDescription(),
				new DialogUtil.DialogButtonListener() {
					@Override
					public void onClick(View v) {
						
					}
				}, this.getText(R.string.donothing_text).toString()).show();
	}
	
	private String getLatestVersion() {
		// Looks up the cached upgrade JSON under the key built for the primary member. A missing
		// entry or a JSON error returns null.
		DeviceInfo device = app.getFamily().getPrimaryMember();
		String upgradeKey = SystemUpdateUtils.getInstance(DeviceSettingActivity.this.app).buildWatchUpdateRequest(device);
		String jsonStr = SystemUpdateUtils.getInstance(DeviceSettingActivity.this.app).getCachedUpgradeInfo(upgradeKey);
		
		if (jsonStr != null) {
			try {
				org.json.JSONObject jsonObj = new org.json.JSONObject(jsonStr);
				device.getVersionCur();
				return jsonObj.getString("ver");
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private String getUpgradeDescription() {
		DeviceInfo device = app.getFamily().getPrimaryMember();
		String upgradeKey = SystemUpdateUtils.getInstance(DeviceSettingActivity.this.app).buildWatchUpdateRequest(device);
		String jsonStr = SystemUpdateUtils.getInstance(DeviceSettingActivity.this.app).getCachedUpgradeInfo(upgradeKey);
		
		if (null != jsonStr) {
			try {
				org.json.JSONObject jsonObj = new org.json.JSONObject(jsonStr);
				// Same cache lookup as getLatestVersion, reading the "description" field instead
				// of "ver".
				return jsonObj.getString("description");
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Holds the avatar, crown marker and relation label views of one member item.
	 */
	private class MemberViewHolder extends RecyclerView.ViewHolder {
		ImageView headView, crownView;
		TextView attriView;
		
		MemberViewHolder(View itemView) {
			super(itemView);
			this.headView = (ImageView) itemView.findViewById(R.id.iv_member_head);
			this.crownView = (ImageView) itemView.findViewById(R.id.device_crown);
			this.attriView = (TextView) itemView.findViewById(R.id.tv_member_attri);
		}
		
	}
	
	private class MemberAdapter extends RecyclerView.Adapter{
		
		ArrayList<FamilyMember> members;
		
		MemberAdapter(ArrayList<FamilyMember> members) {
			this.members = members;
		}
		
		// one extra trailing item for the "add member" entry
		@Override
		public int getItemCount() {
			// Positions 0 to size-1 are members and position size is the add-member tile; an empty
			// list still shows one item.
			return this.members.size() + 1;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Every item uses MemberViewHolder, so the cast always holds.
			this.bindMemberHolder((MemberViewHolder) holder, position);
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return this.createMemberHolder(parent, viewType);
		}
		
		public MemberViewHolder createMemberHolder(ViewGroup parent, int viewType) {
			View itemView = View.inflate(DeviceSettingActivity.this, R.layout.item_member_head, null);
			return new MemberViewHolder(itemView);
		}
		
		public void bindMemberHolder(final MemberViewHolder holder, final int position) {
			// Member items load the avatar with relation_custom as fallback and show the relation
			// name as seen from the current device.
			if (position != this.members.size()) {
                Drawable headDrawable = app.loadAvatarDrawable(
                		DeviceSettingActivity.this.getResources(),
                		this.members.get(position).getHeadKey(),
                		this.members.get(position).getEid(), 
                		R.drawable.relation_custom, true);
                ImageLoadUtil.load(holder.headView, R.drawable.head_2, headDrawable);
				
				holder.attriView.setVisibility(View.VISIBLE);
				holder.attriView.setText(this.members.get(position).getRelationName(DeviceSettingActivity.this.currentDevice.getEid()));
			} else if (position == this.members.size()) {
				holder.headView.setImageResource(R.drawable.add_member);
				holder.attriView.setVisibility(View.INVISIBLE);
			}
			
			// The crown follows position 0, which moveAdminToFront reserves for the admin. With no
			// members, the add tile sits at 0 and gets the crown.
			if (position == 0) {
				holder.crownView.setVisibility(View.VISIBLE);
			} else {
				holder.crownView.setVisibility(View.INVISIBLE);
			}
			if (position == this.members.size()) {
				
				holder.headView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(DeviceSettingActivity.this, DeviceQrActivity.class);
						intent.putExtra("watch_id", DeviceSettingActivity.this.currentDevice.getEid());
						
						DeviceSettingActivity.this.startActivity(intent);
					}
				});
			} else if (this.members.get(position).getEid().equals(app.getFamily().getEid())) {
				
				holder.headView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DeviceSettingActivity.this.showEditMemberMenu(MemberAdapter.this.members.get(position));
					}
				});
			} else if (app.isDeviceOwnedByApp(DeviceSettingActivity.this.currentDevice)) {
				
				holder.headView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						DeviceSettingActivity.this.showMemberMenu(MemberAdapter.this.members.get(position));
					}
				});
			} else {
				// Holders are recycled, so the listener from an earlier binding must be cleared,
				// or a non-owner could open another item's menu.
				holder.headView.setOnClickListener(null);
			}
		}
	}
	
	private void showUnbindDialog() {
		// Group membership picks the dialog text and the last argument of sendGroupAction, true
		// here and false in the other branch.
		if (app.getFamily().belongsToCurrentGroup(this.currentDevice)) {
			DialogUtil.createDialog(DeviceSettingActivity.this,
					this.getText(R.string.unbind_from_group).toString(),
					this.getText(R.string.clean_group_alert).toString(),
					new DialogUtil.DialogButtonListener() {
						@Override
						public void onClick(View view) {
						}
					}, this.getText(R.string.cancel).toString(),
					new DialogUtil.DialogButtonListener() {
						@Override
						public void onClick(View view) {
							// Both branches send the device's eid, watch id and the relation name
							// stored for it.
							MiStatInterface.recordCountEvent("ButtonClick", "点击解除绑定");
							if (DeviceSettingActivity.this.netService != null) {
								DeviceSettingActivity.this.netService.sendGroupAction(
										DeviceSettingActivity.this.currentDevice.getEid(), DeviceSettingActivity.this.currentDevice.getWatchId(),
										app.getFamily().getRelationName(DeviceSettingActivity.this.currentDevice.getEid()), true);
							}
						}
					}, this.getText(R.string.confirm).toString()).show();
		} else {
			DialogUtil.createDialog(DeviceSettingActivity.this, this.getString(R.string.prompt),
					this.getString(R.string.really_unbind_watch),
					new DialogUtil.DialogButtonListener() {
						@Override
						public void onClick(View view) {
							
						}
					}, this.getText(R.string.cancel).toString(),
					new DialogUtil.DialogButtonListener() {
						@Override
						public void onClick(View view) {
							MiStatInterface.recordCountEvent("ButtonClick", "点击解除绑定");
							if (DeviceSettingActivity.this.netService != null) {
								DeviceSettingActivity.this.netService.sendGroupAction(
										DeviceSettingActivity.this.currentDevice.getEid(), DeviceSettingActivity.this.currentDevice.getWatchId(),
										app.getFamily().getRelationName(DeviceSettingActivity.this.currentDevice.getEid()), false);
							}
						}
					}, this.getText(R.string.confirm).toString()).show();
		}
	}
	
	/**
	 * Builds a message with command 20061 whose payload has Type "2" and sub_action 202, and
	 * returns its sequence number. confirmRemoveMember passes the member's getRole() as groupId.
	 */
	private int sendRemoveMember(String eid, String groupId, String nickName) {
		NetworkRequest request = new NetworkRequest();
		request.setCallback(this);
		JSONObject pl = new JSONObject();
		pl.put("GID", groupId);
		pl.put("EID", eid);
		pl.put("Type", Integer.valueOf(2).toString());
		pl.put("timestamp", DateUtils.formatNow());
		pl.put("NickName", nickName);
		// The reply comes to onResult because the request's callback is this activity.
		pl.put("sub_action", 202);
		
		int seq = Long.valueOf(DateUtils.formatNowGmt()).intValue();
		JSONObject body = ProtocolMessage.buildVersionedMessage(20061, seq, app.getAppEid(), pl);
		request.setBody(body);
		if (this.netService != null) {
			this.netService.sendRequest(request);
		}
		return seq;
	}
	
	private void confirmRemoveMember(final FamilyMember member) {
		// getColor returns an int, so the colour attribute is its decimal value.
		String memberName = "<font color=\"" + this.getResources().getColor(R.color.bg_color_orange) + "\">\"" + member.getNickName() + "\"</font>";
		String toShow = this.getString(R.string.confirm_to_remove, memberName);
		// toString on the parsed Spanned gives its plain text, so the dialog gets the quoted name
		// without the markup.
		DialogUtil.createDialog(DeviceSettingActivity.this, this.getString(R.string.remove_member),
				Html.fromHtml(toShow).toString(),
				new DialogUtil.DialogButtonListener() {
					@Override
					public void onClick(View v) {
						
					}
				}, this.getText(R.string.cancel).toString(),
				new DialogUtil.DialogButtonListener() {
					@Override
					public void onClick(View v) {
						DeviceSettingActivity.this.sendRemoveMember(member.getEid(), member.getRole(), member.getNickName());
					}
				}, this.getText(R.string.confirm).toString()).show();
	}
	
	private void confirmTransferAdmin(final FamilyMember member) {
		// The prompt and name are joined with a full-width question mark and passed through the
		// same Html.fromHtml and toString path as confirmRemoveMember.
		String prompt = "<font color=\"" + "#a3a3a3" + "\">" + DeviceSettingActivity.this.getString(R.string.confirm_to_transfer_rights_to) + "</font>";
		String memberName = "<font color=\"" + DeviceSettingActivity.this.getResources().getColor(R.color.bg_color_orange) + "\">\"" + member.getNickName() + "\"</font>";
		DialogUtil.createDialog(DeviceSettingActivity.this, DeviceSettingActivity.this.getString(R.string.transfer_rights),
				Html.fromHtml(prompt + memberName + "？").toString(),
				new DialogUtil.DialogButtonListener() {
					@Override
					public void onClick(View v) {
						
					}
				}, DeviceSettingActivity.this.getText(R.string.cancel).toString(),
				new DialogUtil.DialogButtonListener() {
					@Override
					public void onClick(View v) {
						DeviceSettingActivity.this.sendTransferAdmin(member.getEid(), member.getRole(), member.getNickName());
					}
				}, DeviceSettingActivity.this.getText(R.string.confirm).toString()).show();
	}
	
	private int sendTransferAdmin(String adminEid, String groupId, String adminName) {
		NetworkRequest request = new NetworkRequest();
		request.setCallback(this);
		JSONObject pl = new JSONObject();
		pl.put("GID", groupId);
		// AdminEid and EID both carry the new admin's EID. Command 20031 is used with Type "4".
		pl.put("AdminEid", adminEid);
		pl.put("EID", adminEid);
		int sequence = Long.valueOf(DateUtils.formatNowGmt()).intValue();
		pl.put("Type", Integer.valueOf(4).toString());
		pl.put("timestamp", DateUtils.formatNow());
		pl.put("NickName", adminName);
		pl.put("sub_action", 202);
		
		JSONObject body = ProtocolMessage.buildVersionedMessage(20031, sequence, app.getAppEid(), pl);
		request.setBody(body);
		if (this.netService != null) {
			this.netService.sendRequest(request);
		}
		return sequence;
	}
	
	private void showMemberMenu(final FamilyMember member) {
		ArrayList<String> strings = new ArrayList<String>();
		strings.add(this.getText(R.string.delete_member).toString());
		strings.add(this.getText(R.string.transfer_administrator).toString());
		strings.add(this.getText(R.string.cancel).toString());
		DialogUtil.showListDialog(this, strings, new DialogUtil.ListDialogListener() {
			@Override
			public void onItemClick(View v, int position) {
				// The list holds delete, transfer and cancel. Position 1 opens removal, position 2
				// opens transfer, and any other position does nothing.
				if (position == 1) {
					DeviceSettingActivity.this.confirmRemoveMember(member);
				} else if (position == 2) {
					DeviceSettingActivity.this.confirmTransferAdmin(member);
				}
			}
		}).show();
	}
	
	private void showEditMemberMenu(final FamilyMember member) {
		ArrayList<String> strings = new ArrayList<String>();
		strings.add(this.getText(R.string.edit_member_info).toString());
		DialogUtil.showListDialog(this, strings, new DialogUtil.ListDialogListener() {
			@Override
			public void onItemClick(View v, int position) {
				// Position 1 opens RelationSetActivity with the current relation. The result
				// returns through relationRequestCode.
				if (position == 1) {
					String attri = app.getFamily().getRelationName(DeviceSettingActivity.this.currentDevice.getEid());
					Intent intent = new Intent(DeviceSettingActivity.this, RelationSetActivity.class);
					intent.putExtra("attri", attri);
					DeviceSettingActivity.this.startActivityForResult(intent, DeviceSettingActivity.this.relationRequestCode);
				}
			}
		}).show();
	}
	
	/**
	 * Moves the first member whose EID equals the group's remark to index 0 and keeps the others'
	 * order; with no match the list is unchanged. For [A, B, C] with C as admin, add(0, C) gives
	 * [C, A, B, C] and remove(3) gives [C, A, B].
	 */
	private void moveAdminToFront(ArrayList<FamilyMember> members) {
		for (int i = 0; i < members.size(); ++i) {
			FamilyMember member = members.get(i);
			if (this.currentGroup.getRemark().equals(member.getEid())) {
				members.add(0, members.get(i));
				members.remove(i + 1);
				break;
			}
		}
	}
}
