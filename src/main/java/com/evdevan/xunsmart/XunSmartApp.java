/*
 * Holds the process-wide state of the signed-in user: login state, the family of devices and
 * contact groups, UI flags and per-group message bookkeeping. onCreate runs startup in a fixed
 * order. Upgrade cleanup ends by giving AesCrypto its key, and only then are login ids loaded,
 * storage folders made, the family rebuilt from the local DAOs and the last selected watch
 * restored. Every preference lives in one private "xunsmart_share" file; the String accessors
 * encrypt through AesCrypto, while the plain ones store text as is. parseFamilyGroups replaces the
 * family from a server reply and rewrites the DAO tables, and the logout methods stop NetService,
 * clear web data and store a logged-out state.
 */
package com.evdevan.xunsmart;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.xiaomi.mipush.sdk.d;
import com.xiaomi.mipush.sdk.e;
import com.xiaomi.mipush.sdk.j;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.jalderel.robot.R;
import com.evdevan.xunsmart.activitys.FirstSetActivity;
import com.evdevan.xunsmart.activitys.WelcomeActivity;
import com.evdevan.xunsmart.bean.ContactGroup;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.FamilyGroup;
import com.evdevan.xunsmart.bean.FamilyMember;
import com.evdevan.xunsmart.bean.ProtectEyeBean;
import com.evdevan.xunsmart.bean.RequestConfig;
import com.evdevan.xunsmart.bean.SleepTimeBean;
import com.evdevan.xunsmart.dao.DeviceDao;
import com.evdevan.xunsmart.dao.UserRelationDao;
import com.evdevan.xunsmart.services.NetService;
import com.evdevan.xunsmart.utils.AesCrypto;
import com.evdevan.xunsmart.utils.AdUtil;
import com.evdevan.xunsmart.utils.AvatarLoader;
import com.evdevan.xunsmart.utils.CommonUtil;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.CacheUtil;
import com.evdevan.xunsmart.utils.HashUtil;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.ProtocolMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class XunSmartApp extends MultiDexApplication {
	public static List<Object> sharedObjects = new ArrayList<Object>(5);
	private static String TAG = "XunSmartApp";
	/**
	 * These four folders are set only by initDirectories, and only while external storage is
	 * mounted; until then they stay null.
	 */
	static File rootDir;
	static File iconDir;
	static File logDir;
	static File videoCallDir;
	
	/**
	 * Filled only through setNetService, so it is null until something calls that.
	 * loadAvatarDrawable checks for null, and the logout methods catch any exception from using
	 * it.
	 */
	private NetService netService = null;
	/**
	 * Replaced as a whole by loadFamilyData; parseFamilyGroups swaps its member and group lists.
	 */
	private FamilyGroup family;
	private String currentUserReflectId;
	private String appEid;
	/**
	 * Loaded from "login_stae" by loadLoginState, which keeps only 259 and turns every other
	 * stored value into 256.
	 */
	private int loginState;
	public int activeCount = 0;
	private HashMap<Integer,DialogUtil.DialogConfig> dialogMap= new HashMap<Integer,DialogUtil.DialogConfig>();
	private boolean active = false;
	boolean noGroupNoticePending = false;
	private boolean memberInfoPrompted = false;
	boolean mainActivityOpen = false;
	public boolean enabled = true;
	/**
	 * These maps and bindStateBySn are handed out by reference through their getters; this class
	 * never reads or writes their entries itself.
	 */
	private HashMap<String, String> reversedNextKeyByGroup = new HashMap<String, String>();
	private HashMap<String, Integer> remainingMsgCountByGroup = new HashMap<String, Integer>();
	private HashMap<String, String> latestOfflineMsgKeyByGroup = new HashMap<String, String>();
	private String pendingJoinRequest = null;
	private HashMap<String, String> bindStateBySn = new HashMap<String, String>();

	private boolean adSplashOn = false;
	private boolean adMainPageOn = false;
	
	private ArrayList<RequestConfig> beanList = new ArrayList<RequestConfig>();

	private int adUpdateFlag = 0;
	
	public int sessionFlag;
	public int callSn;
	private String adUpdateTime;
	private String loginType;
	private String pendingLogoutMessage;
	
	/**
	 * Starts at 30; only setRefreshInterval changes it.
	 */
	private int refreshInterval = 30;
	

	/**
	 * Returns the live map, so entries a caller adds or removes change the app-wide map.
	 */
	public HashMap<Integer, DialogUtil.DialogConfig> getDialogMap() {
		return dialogMap;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs first so that AesCrypto has its key before loadLoginState decrypts the stored user
		// id and token.
		checkUpgradeCleanup();
		// Starting the service does not fill netService; that happens only when setNetService is
		// called.
		startService(new Intent(this, NetService.class));
		initDirectories();
		// Order matters: loadFamilyData uses the user id that loadLoginState sets as its fallback,
		// and restoreLastWatch needs the members that loadFamilyData loads.
		loadLoginState();
		loadFamilyData();
		restoreLastWatch();
		initMiStat();
		// Only the process named exactly like the package makes these com.xiaomi.mipush.sdk calls;
		// any other process of the app skips them.
		if (isMainProcess()) {
	        j options = new j();
	        options.a(true);
	        e.a(getApplicationContext(), "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY",options);
		}
        initPushLogger();
        loadAdSwitches();
        AdUtil.loadAdsFromPrefs(this);
	}

	/**
	 * Stored 1 turns a switch on and stored 0 turns it off. Any other value, such as 2, leaves the
	 * field as it was, which is false at startup.
	 */
	private void loadAdSwitches() {
		int mainPageSwitch = getIntPref("share_pref_ad_mainpage_onoff", 0);
		if (mainPageSwitch == 0) {
			adMainPageOn = false;
		}
		else if (mainPageSwitch == 1) {
			adMainPageOn = true;
		}
		int splashSwitch = getIntPref("share_pref_ad_splash_onoff", 0);
		if (splashSwitch == 0) {
			adSplashOn = false;
		}
		else if (splashSwitch == 1) {
			adSplashOn = true;
		}
	}

	/**
	 * Decides whether to wipe cached data, clears saved login data once, and ends by setting the
	 * AES key. sdkUpgraded is true only when a stored SDK level exists and is below N (API 24)
	 * while the device now runs N or later. For example, stored 23 and now 24 gives true, and a
	 * first launch reads 0 and gives false.
	 */
	private void checkUpgradeCleanup() {
		boolean cacheCleaned = getBoolPref("clean_cache_data_for_update", false);
		String timeStamp = getPlainStringPref("time_stap", "");
		int storedSdkInt = getIntPref("build_version_sdk_int", 0);
		boolean sdkUpgraded = false;
		if (storedSdkInt != 0 && storedSdkInt < Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
			sdkUpgraded = true;
		}
		 if (sdkUpgraded) {
			DialogUtil.DialogButtonListener listener = new DialogUtil.DialogButtonListener() {
				@Override
				public void onClick(View view) {

				}
			};
			// The listener's onClick has no body, and the cleanup below runs whatever the user
			// does with this dialog.
			DialogUtil.showDialog(getApplicationContext(), getString(R.string.clean_data_notice),getString(R.string.clean_data_tips),null, null, listener, getText(R.string.confirm).toString());
		}
		 // The cache is cleared when the flag was never set, when the stamp is missing or empty,
		 // or after such an SDK upgrade. Each time this branch runs, a new stamp is hashed from
		 // "XunSmart" plus the current time, so the key set below changes.
		 if (!cacheCleaned || (timeStamp==null || timeStamp.length() == 0) || sdkUpgraded) {
			 CacheUtil.clearCache(getApplicationContext());
			 this.putBoolPref("clean_cache_data_for_update", true);
			 timeStamp = HashUtil.hash("XunSmart" + DateUtils.formatNow());
			 putPlainStringPref("time_stap", timeStamp);
		 }
		 // The flag defaults to true, so the first launch writes null through the encrypted setter
		 // for the password, uid and token and then stores false, making this a one-time reset.
		 boolean needCleanUser = getBoolPref("clean_login_data_for_update", true);
		 if(needCleanUser){
			 putStringPref("last_ppssww",null);
			 putStringPref("last_uid",null);
			 putStringPref("login_token",null);
			 this.putBoolPref("clean_login_data_for_update", false);
		 }
		 // Saving the current level lets the next launch detect an upgrade across N.
		 this.putIntPref("build_version_sdk_int",Build.VERSION.SDK_INT);
		 // The stamp is kept through the plain accessors, unencrypted, and becomes the key for
		 // every later getStringPref and putStringPref.
		 AesCrypto.getInstance().setKey(timeStamp);
	}

	/**
	 * Matches this pid against a process whose name equals the package name exactly, so a separate
	 * process named like "package:suffix" gets false.
	 */
	public boolean isMainProcess() {
		ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * The callback passed to d.a sends both of its a methods, with or without a Throwable, to
	 * LogUtil.debug with TAG in front.
	 */
	private void initPushLogger() {
        d.a(this, new com.xiaomi.channel.commonutils.b.a() {
            @Override
            public void a(String content, Throwable t) {
                LogUtil.debug(TAG + "  " + content, t);
            }

            @Override
            public void a(String content) {
                LogUtil.debug(TAG + "  " + content);
            }
        });
	}

	public void setActive(boolean active){
		this.active = active;
	}
	
	public boolean isActive(){
		return this.active;
	}


	/**
	 * Calls e.b with each entry of the list that e.b returns which differs from the family eid,
	 * then passes the family eid to e.a. getFamily() must be non-null; if the family eid is null,
	 * no entry equals it, so every entry goes to e.b.
	 */
	public void syncPushAliases() {
		List<String> alias = e.b(getApplicationContext());
		for (String aliasQuery: alias) {
			if (!aliasQuery.equals(getFamily().getEid()) ) {
				e.b(getApplicationContext(), aliasQuery, null);
			}
		}
		e.a(getApplicationContext(), getFamily().getEid(), null);
	}

	/**
	 * Sets up MiStatInterface with the id, key and channel name, sets its upload policy with (0,
	 * 0L), turns on its log and exception catcher, and then logs the device id it reports.
	 */
	private void initMiStat() {
		String id = "YOUR_MI_APP_ID";
		String key = "YOUR_MI_APP_KEY";
		String source = "default channel";
		MiStatInterface.initialize(getApplicationContext(), id, key, source);
		MiStatInterface.setUploadPolicy(0, 0L);
		MiStatInterface.enableLog();
		MiStatInterface.enableExceptionCatcher(true);
		LogUtil.debug("MI_STAT  " + MiStatInterface.getDeviceID(this) + " is the device.");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onTerminate() {
		LogUtil.debug(TAG + "  onTerminate");
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		// These memory and termination callbacks only log TAG and then defer to the superclass.
		LogUtil.debug(TAG + "  onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		LogUtil.debug(TAG + "  onTrimMemory");
		super.onTrimMemory(level);
	}

	/**
	 * Rebuilds the folder when the path is not a directory: whatever is there, a plain file for
	 * example, is deleted, and mkdirs recreates the path with parents. The same applies to the two
	 * getters below. Each expects initDirectories to have set the field.
	 */
	public static File getIconDir() {
		if (!iconDir.isDirectory()){
			iconDir.delete();
			iconDir.mkdirs();
		}
		return iconDir;
	}
	
	public static File getVideoCallDir(){
		if (!videoCallDir.isDirectory()) {
			videoCallDir.delete();
			videoCallDir.mkdirs();
		}
		return videoCallDir;
	}
	
	public static File getRootDir() {
		if (!rootDir.isDirectory()){
			rootDir.delete();
			rootDir.mkdirs();
		}
		return rootDir;
	}

	/**
	 * Does nothing unless external storage is mounted; then the fields keep their earlier values,
	 * which are null on the first call.
	 */
	private void initDirectories() {
		String stat = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(stat)) {
			if (rootDir == null) {
				rootDir = new File(Environment.getExternalStorageDirectory(), "XtrRobot");
			} else {
				rootDir = new File(rootDir.getPath());
			}
			// A plain file sitting at a folder path is deleted first so the folder can be created.
			// Each subfolder uses mkdir without parents because the root above it already exists.
			if (rootDir.exists() && !rootDir.isDirectory()) {
				rootDir.delete();
			}
			if (!rootDir.exists()) {
				rootDir.mkdirs();
			}
			iconDir = new File(rootDir, "icon");
			if (iconDir.exists() && !iconDir.isDirectory()) {
				iconDir.delete();
			}
			if (!iconDir.exists()) {
				iconDir.mkdir();
			}
			logDir = new File(rootDir, "log");
			if (logDir.exists() && !logDir.isDirectory()) {
				logDir.delete();
			}
			if (!logDir.exists()) {
				logDir.mkdir();
			}
			videoCallDir = new File(rootDir, "videocall");
			if (videoCallDir.exists() && !videoCallDir.isDirectory()) {
				videoCallDir.delete();
			}
			if (!videoCallDir.exists()) {
				videoCallDir.mkdir();
			}
		}
	}


	/**
	 * With no stored value the default 257 applies. Every value except 259 becomes 256; for
	 * example, 258 stored by logout reads back as 256. The uid and token are decrypted and are
	 * null when absent.
	 */
	private void loadLoginState(){
		loginState = getIntPref("login_stae", 257);
		setCurrentUserReflectId(getStringPref("last_uid", null));
		setAppEid(getStringPref("login_token", null));
		if(loginState != 259) 
			loginState = 256;
	}
	
	/**
	 * Installs a new FamilyGroup before anything is read, so getFamily() is never left pointing at
	 * the old one. The stored "current_user_reflect_id" wins, and the last uid is used when it is
	 * absent.
	 */
	private void loadFamilyData(){
		FamilyGroup aFamily = new FamilyGroup();
		String currentReflectId = getStringPref("current_user_reflect_id", getCurrentUserReflectId());
		aFamily.setUserId(currentReflectId );
		setFamily(aFamily);
		int f = getValidFamily();
		// When the stored valid-family flag is 0 or there is no user id, the family keeps empty
		// lists instead of null ones, so later loops over them run zero times.
		if(f==0){
			aFamily.setMembers(new ArrayList<DeviceInfo>());
			aFamily.setGroups(new ArrayList<ContactGroup>());
			return;
		}
		if (currentReflectId ==  null) {
			aFamily.setMembers(new ArrayList<DeviceInfo>());
			aFamily.setGroups(new ArrayList<ContactGroup>());
			return;
		}
		aFamily.setMembers(UserRelationDao.getInstance(getApplicationContext()).readUserWatchs(currentReflectId));
		aFamily.setGroups(UserRelationDao.getInstance(getApplicationContext()).readBindWatchs(currentReflectId));

		// Each member read from the relation table is then filled in place by DeviceDao.
		for (DeviceInfo deviceNode : aFamily.getMembers()) {
			DeviceDao.getInstance(getApplicationContext()).loadDevice(deviceNode);
		}
		if(aFamily.getGroups() != null && aFamily.getGroups().size() > 0){
			for(ContactGroup cg : aFamily.getGroups()){
				// The group remark is the admin eid saved by setAdminEid, or the group owner when
				// none is saved.
				if(getAdminEid(cg.getOwner()) != null){
					cg.setRemark(getAdminEid(cg.getOwner()));
				}else{
					cg.setRemark(cg.getOwner());
				}
				cg.setContacts(UserRelationDao.getInstance(getApplicationContext()).readFamilyUsers(cg.getOwner()));
				cg.setMembers(UserRelationDao.getInstance(getApplicationContext()).readFamilyWatchs(cg.getOwner()));
				cg.setFamilyName(CommonUtil.buildFamilyName(cg,getApplicationContext()));
				cg.setMemberNames(CommonUtil.buildMemberNames(cg,getApplicationContext()));
			}
			// Only the first group's contacts are searched for the current user; the first match
			// copies its data into the family through FamilyGroup.copyFrom.
			ContactGroup cg = aFamily.getGroups().get(0);
			if(cg.getContacts() != null && cg.getContacts().size() >0){
				for(FamilyMember fm : cg.getContacts()){
					if(fm.getUserId().equals(getFamily().getUserId())){
						FamilyGroup.copyFrom(getFamily(),fm);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * With no members, nothing changes. Otherwise the first member's eid is the default, and it is
	 * written back so the key always exists afterwards. If no member matches the stored eid, the
	 * first member becomes primary and its eid is stored instead.
	 */
	private void restoreLastWatch(){
		if(family.getMembers() != null && family.getMembers().size() >0){
			String last_watch = getStringPref("last_watch", family.getMembers().get(0).getEid());
			putStringPref("last_watch", last_watch);
			DeviceInfo pm = family.findMember(last_watch);
		 	if(	pm == null || pm.getEid()==null) {
		 		pm = family.getMembers().get(0);
		 		putStringPref("last_watch",family.getMembers().get(0).getEid());
			}
			getFamily().setPrimaryMember(pm);
			
		}
	}
	
	public boolean isNoGroupNoticePending() {
		return noGroupNoticePending;
	}


	public void setNoGroupNoticePending(boolean noGroupNoticePending) {
		this.noGroupNoticePending = noGroupNoticePending;
	}

	/**
	 * Stops at the first device whose information is missing. By then promptIfMemberInfoMissing
	 * has already shown that device's dialog, and setting the flag keeps later calls from showing
	 * another.
	 */
	public void checkMemberInfo() {
		if(getFamily().getMembers() != null && getFamily().getMembers().size() > 0) {
			for (DeviceInfo deviceInfo : getFamily().getMembers()) {
				if (promptIfMemberInfoMissing(deviceInfo.getEid())) {
					memberInfoPrompted = true;
					break;
				}
			}
		}
	}

	/**
	 * Returns whether the current user has no relation, null or "", recorded for this device. It
	 * looks in the last group whose owner equals the device's watch id, because the loop does not
	 * break. The dialog's button opens FirstSetActivity for the device's eid.
	 */
	public boolean promptIfMemberInfoMissing(final String eid) {
		final DeviceInfo d = getFamily().findMember(eid);
		ArrayList<ContactGroup> cgs = getFamily().getGroups();
		boolean infoMissing = false;
		ContactGroup cg = new ContactGroup();
		for(ContactGroup cg1 : cgs){
			if(cg1.getOwner().equals(d.getWatchId())){
				cg = cg1;
			}
		}
		// 以最后一个匹配当前用户的联系人为准
		for (FamilyMember fm : cg.getContacts()) {
			if(fm.getEid().equals(getFamily().getEid())){
				if(fm.getCustomInfo().getRelation().get(d.getEid()) == null || fm.getCustomInfo().getRelation().get(d.getEid()).equals("") ){
					infoMissing = true;
				}else{
					infoMissing = false;
				}
			}
		}
		// The dialog is shown only while memberInfoPrompted is false. checkMemberInfo sets it to true
		// after the first device that needs info, and this class never sets it back to false.
		if (infoMissing && !memberInfoPrompted) {
			DialogUtil.DialogButtonListener l = new DialogUtil.DialogButtonListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), FirstSetActivity.class);
					// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
					// application context rather than from an Activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("EID", d.getEid());
					startActivity(i);
				}
			};
			DialogUtil.showDialog(getApplicationContext(), getString(R.string.set_member_info), getString(R.string.set_member_detail, d.getNickName()), null, null, l, getText(R.string.confirm).toString());
		}
		return infoMissing;
	}

	/**
	 * Every preference accessor below opens the same private "xunsmart_share" file, and the
	 * setters use commit, which writes synchronously.
	 */
	public boolean getBoolPref(String name, boolean defaultValue) {
		SharedPreferences preferences = getSharedPreferences("xunsmart_share", MODE_PRIVATE);
		return preferences.getBoolean(name, defaultValue);
	}
	
	public int getIntPref(String name, int defaultValue) {
		SharedPreferences preferences = getSharedPreferences("xunsmart_share", MODE_PRIVATE);
		return preferences.getInt(name, defaultValue);
	}
	
	/**
	 * Only decrypts a stored value that is non-null and differs from the default. A missing key
	 * returns the default unchanged; for example, ("download_onlywifi_onoff", "0") returns "0"
	 * with no decrypt. If decryption throws, the default is returned.
	 */
	public String getStringPref(String name, String defaultValue) {
		SharedPreferences preferences = getSharedPreferences("xunsmart_share", MODE_PRIVATE);
		String encryptedString = preferences.getString(name, defaultValue);
		if (encryptedString != null && !encryptedString.equals(defaultValue)) {
            try {
            	AesCrypto.getInstance();
            	return AesCrypto.decrypt(encryptedString);
			} catch (Exception e) {
				e.printStackTrace();
				return defaultValue;
			}
        }
		return encryptedString;
		
	}
	
	public void putBoolPref(String name, boolean value) {
		SharedPreferences preferences = getSharedPreferences("xunsmart_share", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}
	
	public void putIntPref(String name, int value) {
		SharedPreferences preferences = getSharedPreferences("xunsmart_share", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(name, value);
		editor.commit();
	}
	
	/**
	 * If encryption throws, nothing is put, but commit still runs, so the key keeps its previous
	 * value.
	 */
	public void putStringPref(String name, String value) {
		SharedPreferences preferences = getSharedPreferences("xunsmart_share", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		try {
            AesCrypto.getInstance();
            editor.putString(name, AesCrypto.encrypt(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
		editor.commit();
	}
	
	/**
	 * These two store text unencrypted; a key must always be read through the same pair of
	 * accessors that wrote it.
	 */
	public String getPlainStringPref(String name, String defaultValue) {
		SharedPreferences preferences = getSharedPreferences("xunsmart_share", MODE_PRIVATE);
		return preferences.getString(name, defaultValue);
	}
	
	public void putPlainStringPref(String name, String value) {
		SharedPreferences preferences = getSharedPreferences("xunsmart_share", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(name, value);
		editor.commit();
	}

	public String getAppEid() {
		return appEid;
	}

	public void setAppEid(String appEid) {
		this.appEid = appEid;
	}

	public void setNetService(NetService netService) {
		this.netService = netService;
	}

	public NetService getNetService() {
		return netService;
	}


	public String getCurrentUserReflectId() {
		return currentUserReflectId;
	}

	public void setCurrentUserReflectId(String currentUserReflectId) {
		this.currentUserReflectId = currentUserReflectId;
	}

	public int getLoginState() {
		return loginState;
	}

	public void setLoginState(int loginState) {
		this.loginState = loginState;
	}

	public FamilyGroup getFamily() {
		return family;
	}

	public void setFamily(FamilyGroup family) {
		this.family = family;
	}

	/**
	 * The timestamp string is parsed as a Long, which throws for text that isn't a number, and
	 * intValue then keeps only the low 32 bits, so values above 2147483647 wrap. The sender eid
	 * comes from getAppEid, which is the stored login token.
	 */
	public JSONObject buildRequest(int requestType, Object params) {
		Long l = Long.valueOf(DateUtils.formatNowGmt());
		return ProtocolMessage.buildVersionedMessage(requestType,l.intValue(), getAppEid(), params);
	}

	/**
	 * Same timestamp and sender as buildRequest, with an extra object passed to ProtocolMessage.
	 */
	public JSONObject buildRequestWithExtra(int requestType, Object params, Object extra) {
		Long l = Long.valueOf(DateUtils.formatNowGmt());
		return ProtocolMessage.buildMessageWithParam(requestType,l.intValue(), getAppEid(), params, extra);
	}

	/**
	 * Builds a new AvatarLoader on every call.
	 */
	public Drawable loadAvatarDrawable(Resources res, String headKey, String eid, int dft, boolean isLocalFile) {
		AvatarLoader avatarLoader = new AvatarLoader(this);
		Drawable drawable = null;
		if(headKey !=null){
			// A head key shorter than 32 characters shows the built-in custom image. A longer one
			// uses the loader, but only while a NetService is set. A null head key, or a loader
			// result of null, falls back to dft.
			if(headKey.length() < 32){
				drawable =new BitmapDrawable(getResources(), BitmapFactory.decodeResource(res, R.drawable.relation_custom));
			}else{
				if(getNetService() != null) {
					drawable = avatarLoader.loadAvatar(dft, headKey, eid, isLocalFile);
				}
			}
		}
		if (drawable == null) {
			drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(res, dft));
		}
		return drawable;
	}

	/**
	 * Repeats the data steps of onCreate in the same order, but without upgrade cleanup, starting
	 * the service, or setting up push and statistics.
	 */
	public void reloadUserData() {
		initDirectories();
		loadLoginState();
		loadFamilyData();
		restoreLastWatch();
	}



	/**
	 * The key is "amdin_eid" followed by the group owner; getAdminEid reads that exact key and
	 * returns null when nothing is stored.
	 */
	public synchronized void setAdminEid(ContactGroup contactGroup, String eid) {
		putStringPref("amdin_eid" + contactGroup.getOwner(), eid);
	}
	public  String getAdminEid(String groupOwner) {
		return getStringPref("amdin_eid" + groupOwner,null);
	}

	public void setMainActivityOpen(boolean mainActivityOpen) {
		this.mainActivityOpen = mainActivityOpen;
	}

	public boolean isMainActivityOpen() {
		return mainActivityOpen;
	}

	/**
	 * Returns true if any running process whose name equals this app's has foreground importance;
	 * a null process list gives false.
	 */
	public boolean isAppInForeground(){
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
		if (runningProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(getApplicationInfo().processName)) {
				LogUtil.debug("EntryActivity isRunningForeGround : " + getApplicationInfo().processName);
				return true;
			}
		}
		LogUtil.debug("EntryActivity isRunningBackGround");
		return false;
	}

	/**
	 * A null device stores an empty eid and clears the primary member; a non-null one is stored by
	 * eid and made primary.
	 */
	public void setLastWatch(DeviceInfo deviceInfo){
		if (deviceInfo != null) {
			putStringPref("last_watch", deviceInfo.getEid());
			getFamily().setPrimaryMember(deviceInfo);
		}else{
			putStringPref("last_watch", "");
			getFamily().setPrimaryMember(null);
		}
	}


	
	/**
	 * Rebuilds the family's groups and members from the server's group array. Returns -1 when a
	 * primary member that had a name and eid is not among the new devices and the first new device
	 * is chosen instead; otherwise it returns 0. A null array leaves the family untouched.
	 */
	public int parseFamilyGroups(JSONArray gr){
		int result = 0;
		ArrayList<ContactGroup> contactGroups = new ArrayList<ContactGroup>();
		if(gr != null){
			int count = gr.size();
			for(int i=0; i<count; i++){
				JSONObject jobj = (JSONObject) gr.get(i);
				ContactGroup cg = new ContactGroup();

				String owner = (String) jobj.get("GID");
				cg.setOwner(owner);
				String remark = (String) jobj.get("AdminEid");
				cg.setRemark(remark);
				// The admin eid is saved before the filter below, so groups that get dropped still
				// keep their stored admin eid.
				setAdminEid(cg,remark);

				ArrayList<DeviceInfo> members = new ArrayList<DeviceInfo>();
				ArrayList<FamilyMember> contacts = new ArrayList<FamilyMember>();

				JSONArray jarr = ((JSONArray) jobj.get("Endpoints"));
				int c = jarr.size();
				for(int j=0; j<c; j++){
					JSONObject jsob = (JSONObject) jarr.get(j);
					// An endpoint of type 100 is read as a contact; any other type is read as a
					// device.
					int type = ((Integer)jsob.get("Type")).intValue();
					if(100 == type) {
						FamilyMember fm = FamilyMember.fromJson(new FamilyMember(), jsob,owner);
						// When the contact is the current user, that entry is also copied into the
						// family's own profile.
						if(fm.getEid().equals(getFamily().getEid()) ){
							FamilyGroup.copyFrom(getFamily(), fm);
						}
						contacts.add(fm);
					}else{
						String eid = (String) jsob.get("EID");
						// An existing member with this eid is passed to fillFromJson so its known
						// data is reused; when there is none, null is passed.
						DeviceInfo d = getFamily().findMember(eid);
						DeviceInfo di = DeviceInfo.fillFromJson(d,jsob,owner);
						members.add(di);
					}
				}
				// 只保留同时有设备和联系人的群组
				if(members.size()>0 && contacts.size()>0) {
					cg.setContacts(contacts);
					cg.setMembers(members);
					cg.setFamilyName(CommonUtil.buildFamilyName(cg, getApplicationContext()));
					cg.setMemberNames(CommonUtil.buildMemberNames(cg, getApplicationContext()));
					contactGroups.add(cg);
				}
			}
			if(contactGroups.size() > 0) {
				ArrayList<DeviceInfo> allDInfos = new ArrayList<DeviceInfo>();
				boolean queryExistKey = false;
				for (ContactGroup cgs : contactGroups) {
					// Devices are collected across all groups, so a device listed in two groups
					// appears twice in the family member list.
					allDInfos.addAll(cgs.getMembers());
					String nextKey = getNextKey(cgs.getOwner());
					// When any group has no stored key, getNextKey returns its default, and a
					// single requestGroupKeys call follows the loop, however many groups lack one.
					if(nextKey.equals("**********")) {
						queryExistKey = true;
					}
					// Also stores the key in the group (ContactGroup.nextKey).
					setGroupNextKey(cgs,getNextKey(cgs.getOwner()));
				}
				if(queryExistKey)
					getNetService().requestGroupKeys(netService);
				getFamily().setMembers(allDInfos);
				getFamily().setGroups(contactGroups);
				// Runs before the primary member is chosen, and it wipes and rewrites the DAO
				// tables from the new groups.
				saveAndSyncFamily();
				if(getFamily().getPrimaryMember() != null && !TextUtils.isEmpty(getFamily().getPrimaryMember().getName()) && !TextUtils.isEmpty(getFamily().getPrimaryMember().getEid())) {
					boolean match = false;
					for (DeviceInfo deviceInfo : allDInfos) {
						if (deviceInfo.equals(getFamily().getPrimaryMember())) {
							match = true;
							// Switches the primary member to the new instance, so it points into
							// the new member list.
							getFamily().setPrimaryMember(deviceInfo);
							break;
						}
					}
					if (!match) {
						result = -1;
						getFamily().setPrimaryMember(allDInfos.get(0));
					}
				}
				else {
					getFamily().setPrimaryMember(allDInfos.get(0));
				}

				// The valid-family flag is set to 1 only while loginState is 259; otherwise it
				// keeps its stored value. loadFamilyData reads the DAO tables only when the flag
				// is nonzero.
				if(getLoginState() == 259){
					getFamily().setGroupType(1);
					saveValidFamily(1);
				}
			}else{
				// With no usable group the flag becomes 0, but the existing group and member lists
				// are kept; they are only replaced when null.
				getFamily().setGroupType(0);
				saveValidFamily(0);
				if (getFamily().getGroups() == null) {
					getFamily().setGroups(new ArrayList<ContactGroup>());
				}
				if (getFamily().getMembers() == null) {
					getFamily().setMembers(new ArrayList<DeviceInfo>());
				}
			}
		}
		return result;
	}

	private void saveValidFamily(int validFamily){
		putIntPref("is_valid_family", validFamily);
	}

	private int getValidFamily(){
		return getIntPref("is_valid_family", 0);
	}
	
	/**
	 * Both tables are cleared first, so groups and devices missing from the new list do not remain
	 * on disk.
	 */
	private void saveAndSyncFamily(){
		UserRelationDao.getInstance(getApplicationContext()).clearUserRelations();
		DeviceDao.getInstance(getApplicationContext()).clearDevices();
		ArrayList<ContactGroup> cgs = getFamily().getGroups();
		persistGroupData(cgs);
	}

	private void persistGroupData(ArrayList<ContactGroup> cgs) {
		int groupCount = cgs.size();

		for (int i = 0; i < groupCount; i++) {
			ContactGroup cGroup = cgs.get(i);
			String owner = cGroup.getOwner();

			ArrayList<FamilyMember> contacts = cGroup.getContacts();
			ArrayList<DeviceInfo> members = cGroup.getMembers();
			int memberCount = members.size();
			int contactCount = contacts.size();

			// Writes one relation row for each contact and device pair. For example, 2 contacts
			// and 3 devices give 6 addUserRelation calls and 3 saveDevice calls.
			for (int k = 0; k < memberCount; k++) {
				DeviceInfo member = members.get(k);

				for (int l = 0; l < contactCount; l++) {
					FamilyMember contact = contacts.get(l);

					UserRelationDao.getInstance(getApplicationContext()).addUserRelation(contact, owner, member.getName(), member.getNickName(), contact.getCustomInfo().toJson());
				}

				// Each device is saved once per group that lists it; its relation rows are written
				// just before.
				DeviceDao.getInstance(getApplicationContext()).saveDevice(member);
			}
		}
	}

	/**
	 * The key joins the family eid and the group owner, so each account stores its own key per
	 * group; a null eid joins as the text "null". The key is written to preferences and into the
	 * group object.
	 */
	public synchronized void setGroupNextKey(ContactGroup contactGroup, String nextKey) {
		putStringPref("next_key" + getFamily().getEid() + contactGroup.getOwner(), nextKey);
		contactGroup.setNextKey(nextKey);
	}
	public  String getNextKey(String groupOwner) {
		// The default is returned when nothing is stored, and parseFamilyGroups checks for it to
		// decide whether to request the group keys.
		return getStringPref("next_key" + getFamily().getEid()+ groupOwner, "**********");
	}

	/**
	 * Uses the same account-and-owner key scheme as the next key, with its own prefix and the same
	 * default.
	 */
	public synchronized void setLastNoticeMsg(String groupOwner, String lastNotice) {
		putStringPref("last_notice_msg_KEY" + getFamily().getEid() + groupOwner, lastNotice);
	}
	public  String getLastNoticeMsg(String groupOwner) {
		return getStringPref("last_notice_msg_KEY" + getFamily().getEid()+ groupOwner, "**********");
	}

	/**
	 * Relations 0 to 9 each map to their own string resource; any other value, such as 10 or -1,
	 * gives "".
	 */
	public String getRelationName(final int relation) {
		if (relation == 0) {
			return getText(R.string.relation_0).toString();
		} else if (relation == 1) {
			return getText(R.string.relation_1).toString();
		} else if (relation == 2) {
			return getText(R.string.relation_2).toString();
		} else if (relation == 3) {
			return getText(R.string.relation_3).toString();
		} else if (relation == 4) {
			return getText(R.string.relation_4).toString();
		} else if (relation == 5) {
			return getText(R.string.relation_5).toString();
		} else if (relation == 6) {
			return getText(R.string.relation_6).toString();
		} else if (relation == 7) {
			return getText(R.string.relation_7).toString();
		} else if (relation == 8) {
			return getText(R.string.relation_8).toString();
		} else if (relation == 9) {
			return getText(R.string.relation_9).toString();
		}
		return "";
	}

	/**
	 * Starts from fixed defaults. Each entry of the stored JSON array is passed to fromJson
	 * together with the result for the previous entry, and the last result is returned. Empty text
	 * or "[]" keeps the defaults; nothing here catches text that isn't a JSON array.
	 */
	public ProtectEyeBean getProtectEyeConfig(String eid) {
		ProtectEyeBean config = new ProtectEyeBean("1", DateUtils.formatNow(),"20","10");
        String protectEye = getStringPref(eid+"protect_eye", "");
		if(!protectEye.equals("") && !protectEye.equals("[]")){
			JSONArray jarr = ((JSONArray) JSONValue.parse(protectEye));
			JSONObject jsOb;
			int jsonarr_size = jarr.size();
			for (int i = 0; i < jsonarr_size; i++) {
				jsOb = (JSONObject) jarr.get(i);
				config = ProtectEyeBean.fromJson(config,jsOb);
			}
		}
		return config;
	}

	/**
	 * Same pattern as getProtectEyeConfig, starting from 22:00 to 08:00 with the switch "1".
	 */
	public SleepTimeBean getSleepConfig(String eid) {
		SleepTimeBean config = new SleepTimeBean("22","00","08","00","1",DateUtils.formatNow());
		String sleepMode = getStringPref(eid+"sleep_mode", ""); 
		if(!sleepMode.equals("") && !sleepMode.equals("[]")){
			JSONArray jarr = ((JSONArray) JSONValue.parse(sleepMode));
			JSONObject jsOb;
			int jsonarr_size = jarr.size();
			for (int i = 0; i < jsonarr_size; i++) {
				jsOb = (JSONObject) jarr.get(i);
				config = SleepTimeBean.fromJson(config,jsOb);
			}
		}
		return config;
	}
	
	/**
	 * Hours become fractions, so 21:30 gives 21.5. For example, with start 22 and end 8, start is
	 * greater than end, so 23.25 is inside the window and 12.0 is not. An entry with onoff "0"
	 * returns false at once; equal bounds also give false.
	 */
	public boolean isInSleepMode(String eid){
		// These bounds are the default config's below (22:00-08:00) and apply only when no sleep
		// config is stored. Any stored entry replaces them with its own hours.
		float start = 22.0f;
		float end = 8.0f;
		SleepTimeBean config = new SleepTimeBean( "22", "00", "08", "00", "1",DateUtils.formatNow());

		final String sleepMode = getStringPref(eid+"sleep_mode", "");
		if(!sleepMode.equals("") && !sleepMode.equals("[]")){
			try{
				JSONArray jarr = ((JSONArray) JSONValue.parse(sleepMode));
				JSONObject jsOb;
				int jsonarr_size = jarr.size();
				for (int i = 0; i < jsonarr_size; i++) {
					jsOb = (JSONObject) jarr.get(i);
					config = SleepTimeBean.fromJson(config,jsOb);
					if(config.onoff.equals("0")){
						return false;
					}else{
						start = Float.valueOf(config.startHour) + Float.valueOf(config.startMinute) / 60;
						end = Float.valueOf(config.endHour) + Float.valueOf(config.endMinute) / 60;
					}
				}

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		String time;
		float h;
		float m;
		try{
			time = DateUtils.formatNow();
			// Expects formatNow to place the hour at characters 8 to 9 and the minute at 10 to 11.
			// Text that is too short or not a number returns false.
			h = Float.valueOf(time.substring(8, 10));
			m = Float.valueOf(time.substring(10, 12));
		}catch (Exception e) {
			return false;
		}
		float now = h + m / 60;
		if (start < end) {
			if (now >= start && now < end) {
				return true;
			} else {
				return false;
			}
		} else if (start > end) { // 时段跨越午夜
			if (now >= start || now < end) {
				return true;
			} else {
				return false;
			}
		} else if (start == end) {
			return false;
		}
		return false;
	}

	/**
	 * Only a stored "1" gives true; a missing key gives back the default "0" unchanged.
	 */
	public boolean isDownloadWifiOnly() {
		String str = getStringPref("download_onlywifi_onoff", "0");
		if(str.equals("1")) {
			return true;
		}
		return false;
	}

	/**
	 * Checks in a fixed order: Bluetooth, then Ethernet, then mobile, then Wi-Fi. A device
	 * connected to both Ethernet and Wi-Fi therefore gives 3. When a type is unsupported, the null
	 * result fails on getState, and that exception is logged and skipped.
	 */
	public int getNetworkType() {// 0-没网络；1-数据网络或蓝牙网络；2-WiFi；3-以太网；
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State bluetoothState = null;
		try {
			bluetoothState = conMgr.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH).getState();
			if (NetworkInfo.State.CONNECTED == bluetoothState) {
				return 1;
			}
		} catch (Exception e) {
			LogUtil.error("Do not support TYPE_BLUETOOTH Exp:" + e.getMessage());
		}
		try {

			NetworkInfo.State ethernetState = conMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).getState();
			if (NetworkInfo.State.CONNECTED == ethernetState) {
				return 3;
			}
		} catch (Exception e) {
			LogUtil.error("Do not support Ethernet Exp:" + e.getMessage());
		}
		if (mobileInfo != null && mobileInfo.isConnected()) {
			return 1;
		}
		if (wifiInfo != null && wifiInfo.isConnected()) {
			return 2;
		}
		return 0;
	}
	
	public void cancelAllNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	
	/**
	 * CookieSyncManager.createInstance must run before its getInstance, which otherwise throws.
	 */
	public void clearWebCookies(Context context){
		CookieSyncManager.createInstance(context);  
		CookieManager cookieManager = CookieManager.getInstance();  
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();  
	}

	/**
	 * Deletes the "webview.db" database. If its file is still there afterwards, every file in the
	 * same folder whose name contains "webview" is also deleted.
	 */
	private void clearWebviewData(){
		File file = getDatabasePath("webview.db");
		deleteDatabase("webview.db");
		if (file.exists()) {
			File parentFile = file.getParentFile();
			File[] fls = parentFile.listFiles();
			for (File ff : fls) {
				if (ff.getName().contains("webview")) {
					LogUtil.debug("HYY delete file:"+ff.getName());
					ff.delete();
				}
			}
		}
	}

	public void sendQuitBroadcast() {
		Intent i = new Intent("com.jalderel.robot.action.app.quit");
		XunSmartApp.this.sendBroadcast(i);
	}

	/**
	 * Any exception from the service calls, including a null netService, is swallowed so the rest
	 * of logout still runs. Setting the valid-family flag to 0 makes the next loadFamilyData start
	 * empty. The stored 258 reads back as 256 at the next startup. The quit broadcast is sent
	 * last.
	 */
	public void logout(String reason){
		cancelAllNotifications();
		clearWebCookies(getApplicationContext());
		clearWebviewData();
		try {
			getNetService().setRunning(false);
			stopService(new Intent(XunSmartApp.this,NetService.class));
			getNetService().setRunning(false);
		} catch (Exception e) {
			
		}
		saveValidFamily(0);
		setLoginState(258);
		putIntPref("login_stae",258);
		LogUtil.debug("doLogout reason: " + reason);
		debugLog("doLogout reason: " + reason);
		sendQuitBroadcast();

	}

	/**
	 * The same teardown as logout, then WelcomeActivity is started in a new task with "flag" set
	 * to "kickoff" and "cp" set to the reason.
	 */
	public void logoutToWelcome(String reason){
		cancelAllNotifications();
		clearWebCookies(getApplicationContext());
		clearWebviewData();
		try {
			getNetService().setRunning(false);
			stopService(new Intent(XunSmartApp.this,NetService.class));
			getNetService().setRunning(false);
		} catch (Exception e) {

		}
		saveValidFamily(0);
		setLoginState(258);
		putIntPref("login_stae",258);
		LogUtil.debug("doLogout reason: " + reason);
		debugLog("doLogout reason: " + reason);
		sendQuitBroadcast();

		Intent in = new Intent(this,WelcomeActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		in.putExtra("flag", "kickoff");
		in.putExtra("cp", reason);
		startActivity(in);
	}
	
	/**
	 * Lists each family member as {EID, deviceVer} and adds fixed fields: type 102, the project
	 * and device type strings, and updateTime explicitly null. The result is returned as JSON
	 * text.
	 */
	public String buildDeviceUpdateJson(){
		JSONArray devices = new JSONArray();
		for(DeviceInfo deviceInfo : getFamily().getMembers()){
			JSONObject d = new JSONObject();
			d.put("EID", deviceInfo.getEid());
			d.put("deviceVer", deviceInfo.getVersionCur());
			devices.add(d);
		}
		
		JSONObject param = new JSONObject();
		param.put("updateTime", null);
		param.put("appEID", getFamily().getEid());
		param.put("appVersion", AppInfo.getInstance(this).getVersionName());
		param.put("type", 102);
		param.put("appProjectNum", "WE601_A02");
		param.put("deviceType", "WE601");
		param.put("appPackage", this.getPackageName());
		param.put("devices", devices);
		return param.toJSONString();
	}
	
	public void debugLog(String message){
		
	}

	/**
	 * Uses the remark of the first group whose owner equals the device's watch id, and returns
	 * true only when that remark equals the family eid. The family eid must be non-null.
	 */
	public boolean isDeviceOwnedByApp(DeviceInfo deviceInfo) {
		String eid = "";
		String appEid = getFamily().getEid();
		for (ContactGroup g : getFamily().getGroups()) {
			if (g.getOwner().equals(deviceInfo.getWatchId())) {
				eid = g.getRemark();
				break;
			}
		}
		return appEid.equals(eid);
	}
	
	/**
	 * The counter is kept per account and device eid. Three calls with true store 3, and one call
	 * with false stores 0.
	 */
	public void setNewNoticeFlag(String eid, boolean isNew){
		if(isNew){
			int count = getIntPref("has_new_notice_message"+getFamily().getEid()+eid, 0);
			count = count + 1;
			putIntPref("has_new_notice_message"+getFamily().getEid()+eid, count);
		}else{
			putIntPref("has_new_notice_message"+getFamily().getEid()+eid, 0);
		}
	}

	public HashMap<String, String> getReversedNextKeyByGroup() {
		return reversedNextKeyByGroup;
	}

	public void setReversedNextKeyByGroup(HashMap<String, String> reversedNextKeyByGroup) {
		this.reversedNextKeyByGroup = reversedNextKeyByGroup;
	}

	public HashMap<String, Integer> getRemainingMsgCountByGroup() {
		return remainingMsgCountByGroup;
	}

	public HashMap<String, String> getLatestOfflineMsgKeyByGroup() {
		return latestOfflineMsgKeyByGroup;
	}

	/**
	 * Reads the top activity of the first entry that getRunningTasks(1) returns; an empty list
	 * throws.
	 */
	public String getTopActivityClass(){
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
		return runningTaskInfo.topActivity.getClassName();
	}

	public String getPendingJoinRequest() {
		return pendingJoinRequest;
	}

	public void setPendingJoinRequest(String pendingJoinRequest) {
		this.pendingJoinRequest = pendingJoinRequest;
	}

	public HashMap<String, String> getBindStateBySn() {
		return bindStateBySn;
	}

	public boolean isAdSplashOn() {
		return adSplashOn;
	}

	public void setAdSplashOn(boolean adSplashOn) {
		this.adSplashOn = adSplashOn;
	}

	public boolean isAdMainPageOn() {
		return adMainPageOn;
	}

	public void setAdMainPageOn(boolean adMainPageOn) {
		this.adMainPageOn = adMainPageOn;
	}

	public ArrayList<RequestConfig> getBeanList() {
		return beanList;
	}


	/**
	 * The account type of the login (qq..., weixin..., else a plain account). Logging in with an
	 * account and password sets none.
	 */
	public String getLoginType() {
		return loginType;
	}

	/**
	 * Kept when the session expires while the welcome screen is showing.
	 */
	public void setPendingLogoutMessage(String message) {
		this.pendingLogoutMessage = message;
	}

	public String getPendingLogoutMessage() {
		return pendingLogoutMessage;
	}

	public void setAdUpdateTime(String adUpdateTime) {
		this.adUpdateTime = adUpdateTime;
		
	}

	public void setAdUpdateFlag(int adUpdateFlag) {
		this.adUpdateFlag = adUpdateFlag;
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}
	/**
	 * Differs from logout: it calls neither deleteDatabase nor clearWebviewData, so the webview
	 * files are removed only if "webview.db" exists. It sends no quit broadcast and opens no
	 * screen.
	 */
	public void forceLogout(String reason) {
		cancelAllNotifications();
		clearWebCookies(getApplicationContext());
		try {
			getNetService().setRunning(false);
			stopService(new Intent(XunSmartApp.this,NetService.class));
			getNetService().setRunning(false);
		} catch (Exception e) {
			
		}
		File file = getDatabasePath("webview.db");
		if (file.exists()) {
			File parentFile = file.getParentFile();
			File[] fls = parentFile.listFiles();
			for (File ff : fls) {
				if (ff.getName().contains("webview")) {
					ff.delete();
				}
			}
		}
		saveValidFamily(0);
		setLoginState(258);
		putIntPref("login_stae",getLoginState());
		LogUtil.debug("doLogout reason: " + reason);
		debugLog("doLogout reason: " + reason);
		// Clears the group and member lists in place, so any code still holding those lists sees
		// them empty.
		getFamily().getGroups().clear();
		getFamily().getMembers().clear();
	}

}
