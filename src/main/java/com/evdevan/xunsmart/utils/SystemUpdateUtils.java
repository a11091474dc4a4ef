/*
 * Checks a server for app and device firmware updates, stores the replies, prompts with dialogs,
 * and downloads and installs a new APK. One shared instance holds the application and the task
 * fields; each task field is non-null only while its request runs, so a second check started
 * meanwhile returns at once. App update replies persist in a preference read by the prompt,
 * install and field methods. Firmware and device-description replies stay in in-memory maps keyed
 * by the request JSON, so the check methods must run first. Check and hint throttling stores a
 * next time 24 hours ahead.
 */
package com.evdevan.xunsmart.utils;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.AppInfo;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.SystemUpdateActivity;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.WatchUpDateInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.minidev.json.JSONValue;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemUpdateUtils {

    /**
     * Created by the first getInstance call; later calls ignore their argument.
     */
    private static SystemUpdateUtils instance = null;
    private XunSmartApp app;
    private static String TAG = "SystemUpdateUtils";

    /**
     * Non-null while an app update request runs; checkAppUpdate returns early while it is set, and
     * onPostExecute clears it.
     */
    private BackgroundTask<String, Void, String> appUpdateTask = null;
    private BackgroundTask<String, Void, String> watchUpdateTask = null;
    /**
     * Firmware update replies keyed by the exact request JSON from buildWatchUpdateRequest; held
     * only in memory, so they are lost when the process restarts.
     */
    private HashMap<String, String> upgradeInfoCache = new HashMap<String, String>();

    private BackgroundTask<String, Void, String> deviceDescTask = null;
    /**
     * Device description replies keyed by the buildDeviceDescRequest JSON, filled by
     * checkDeviceDesc.
     */
    private HashMap<String, String> deviceDescCache = new HashMap<String, String>();

    /**
     * The running APK download; a new download cancels it, and it is cleared when a download
     * completes.
     */
    private BackgroundTask<String, Void, Boolean> downloadTask = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SystemUpdateUtils getInstance(XunSmartApp app) {
        if (instance == null)
            instance = new SystemUpdateUtils(app);
        return instance;
    }

    private SystemUpdateUtils(XunSmartApp xunSmartApp) {
        this.app = xunSmartApp;
    }

    public void checkAppUpdateIfDue(Context ctx, boolean noBroadCast) {

        if (isAppUpdateCheckDue()) {
            checkAppUpdate(ctx, noBroadCast);
        }
    }

    private boolean isAppUpdateCheckDue() {
        // An absent preference means no check has been stored yet, so a check is due.
        String nextCheckTimeStr = app.getStringPref("next.check.update", null);
        if (nextCheckTimeStr == null)
            return true;

        Date nextCheckTime = DateUtils.parseTimestamp(nextCheckTimeStr);
        // Due once the stored time has passed.
        if (nextCheckTime.before(new Date()))
            return true;
        else
            return false;
    }

    private void saveNextCheckTime(String checkTimeStorageKey) {
        Calendar c = Calendar.getInstance();
        // The next time is 24 hours from now, written in the yyyyMMddHHmmssSSS pattern that the
        // due checks parse back.
        c.add(Calendar.HOUR, 24);
        c.getTime();
        String nextCheckTimeStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(c.getTime()).toString();
        app.putStringPref(checkTimeStorageKey, nextCheckTimeStr);
    }

    public void checkAppUpdate(final Context context, final boolean noBroadCast) {

        // Only one app update request runs at a time; calls made meanwhile are dropped, not
        // queued.
        if (appUpdateTask != null)
            return;

        appUpdateTask = new BackgroundTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    String url = "https://upgrade.vendor.example/upgradeApp";
                    String requestStr = buildAppUpdateRequest();
                    // Posts the request with the keystore bundled in the app assets; any
                    // exception, including a missing asset, gives a null reply.
                    return HttpUtil.post(app, requestStr, url, true, app.getAssets().open("dxclient_t.bks"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String reply) {
                super.onPostExecute(reply);

                // Cleared before the reply is handled, so a later call can start a new check.
                appUpdateTask = null;
                String appUpdateInfoStr = null;

                if (reply != null && reply.length() > 0) {

                    // rc defaults to 0, so a reply that is not JSON or has no integer rc counts as
                    // success and is stored.
                    int rc = 0;
                    try {
                        JSONObject rcJsonObject = new JSONObject(reply);
                        rc = rcJsonObject.getInt("rc");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A negative rc erases the stored info and saves no next check time, so the
                    // next due test passes and the server is asked again.
                    if (rc < 0) {
                        LogUtil.debug(TAG + "  no app  upgrade info");
                        app.putStringPref("app_update.info", null);

                    } else {
                        // Only a stored reply pushes the next check 24 hours out.
                        saveNextCheckTime("next.check.update");
                        app.putStringPref("app_update.info", reply);
                        appUpdateInfoStr = reply;
                        LogUtil.debug(TAG + "  get new upgrade info");
                    }

                } else {
                    // With no reply, the last stored info is reported instead, which may itself be
                    // null.
                    appUpdateInfoStr = app.getStringPref("app_update.info", null);
                    LogUtil.debug(TAG + "  use old upgrade info");
                }

                // Storage has already happened; noBroadCast only suppresses the notification.
                if (noBroadCast)
                    return;

                Intent intent = new Intent("com.jalderel.robot.action.upgrade.result");
                // json_msg carries the new reply, the stored fallback or null.
                intent.putExtra("json_msg", appUpdateInfoStr);
                app.sendBroadcast(intent);
            }
        };

        appUpdateTask.execute();
    }

    private String buildAppUpdateRequest() {
        net.minidev.json.JSONObject request = new net.minidev.json.JSONObject();
        // Sends a fixed project, a constant versionCode of 2, the package name and the family eid
        // as unikey.
        request.put("project", "WE601_A02");
        request.put("versionCode", 2);
        request.put("packageName", "com.jalderel.robot");
        request.put("unikey", app.getFamily().getEid());
        return request.toJSONString();
    }

    private void saveNextPromptTime(String promptTimeKey) {
        Calendar c = Calendar.getInstance();
        // Same 24-hour rule as saveNextCheckTime, applied to the preference named by
        // promptTimeKey.
        c.add(Calendar.HOUR, 24);
        c.getTime();
        String nextPromptTimeStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(
                c.getTime());
        app.putStringPref(promptTimeKey, nextPromptTimeStr);
    }

    private boolean isAppUpdateHintDue() {
        // An absent preference means the hint is due at once.
        String nextPromptTimeStr = app.getStringPref("next.app.updatehint", null);
        if (nextPromptTimeStr == null)
            return true;

        Date nextPromptTime = DateUtils.parseTimestamp(nextPromptTimeStr);
        if (nextPromptTime.before(new Date()))
            return true;
        else
            return false;
    }

    /**
     * Returns 0 when nothing is offered, 1 for an optional update and 2 for a forced one, e.g.
     * stored versionCode 5 against installed 4 offers an update, 4 against 4 returns 0.
     */
    public int promptAppUpdate(final Context context, boolean autoDownload) {

        AppInfo appInfo = AppInfo.getInstance(context);
        int currentVersion = appInfo.getVersionCode();

        int prompted = 0;
        String appUpdateInfo = app.getStringPref("app_update.info", null);

        if (appUpdateInfo != null) {
            try {
                JSONObject appUpdateJsonObject = new JSONObject(appUpdateInfo);

                // A reply without an integer versionCode throws JSONException, which is caught
                // below and leaves the result 0.
                int svrVer = appUpdateJsonObject.getInt("versionCode");
                if (svrVer > currentVersion) {

                    String description = (String) appUpdateJsonObject.get("description");

                    final int type = 1;

                    // With autoDownload and a network type of 2, an absent or unverified APK
                    // starts a background download and returns 0 with no dialog; a verified APK
                    // falls through to the prompt.
                    if (autoDownload && app.getNetworkType() == 2) {

                        if (!installDownloadedApp(true)) {

                            String dlUrl = getAppUpdateInfoField("downloadUrl");
                            LogUtil.debug(TAG + "  DL new APP " + dlUrl);
                            downloadNewVersion(dlUrl, null);
                            return 0;

                        } else {
                            LogUtil.debug(TAG + "  New APP DL completed");
                        }
                    }

                    // force 1 marks a forced update; any other value, or a missing field, is
                    // optional.
                    int forceLevel = getForceLevel(appUpdateJsonObject);

                    if (forceLevel == 1) {
                        prompted = 2;

                        // The forced dialog has only an update-now button and is shown only with
                        // autoDownload; without it the method still returns 2.
                        if (autoDownload) {
                            DialogUtil.showDialog(context,
                                    "重要的版本更新", description,
                                    null, null,
                                    new DialogUtil.DialogButtonListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startSystemUpdateActivity(context, null, 1);
                                        }
                                    },
                                    app.getText(R.string.update_now).toString());
                        }

                    } else {
                        prompted = 1;
                        // Always created but shown only with autoDownload and once the 24-hour
                        // hint window has passed; the later button does nothing.
                        Dialog dialog = DialogUtil.createDialog(context,
                                "检测到新版本更新内容",
                                description,
                                new DialogUtil.DialogButtonListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                },
                                app.getText(R.string.update_later).toString(),
                                new DialogUtil.DialogButtonListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Type 1 makes startSystemUpdateActivity try to install an
                                        // already verified APK before opening the update screen.
                                        startSystemUpdateActivity(context, null, type);
                                    }
                                },
                                app.getText(R.string.update_now).toString());

                        if (autoDownload && isAppUpdateHintDue()) {
                            dialog.show();
                            // Showing the dialog pushes the next hint 24 hours out.
                            saveNextPromptTime("next.app.updatehint");
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return prompted;
    }

    public void checkWatchUpdate(final boolean broadcast,
                                 final DeviceInfo info) {
        // Skips null info, versions shorter than 7 characters, which buildWatchUpdateRequest
        // cannot cut, and calls made while a request runs.
        if (info == null)
            return;

        if (info.getVersionCur() == null || info.getVersionCur().length() < 7)
            return;

        if (watchUpdateTask != null)
            return;

        watchUpdateTask = new BackgroundTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    // A file named SwitchUpdateServer in the app root directory selects the test
                    // endpoint, posted without the keystore; otherwise the production endpoint is
                    // used with the bundled keystore. Errors give null.
                    File f = new File(app.getRootDir(),
                            "SwitchUpdateServer");
                    if (f.exists()) {
                        LogUtil.debug(TAG + "  Switch to test update server");
                        return HttpUtil.post(
                                app,
                                buildWatchUpdateRequest(info),
                                "http://report.vendor.example/upgradeTest/upgradeWatch",
                                true);
                    } else {
                        LogUtil.debug(TAG + "  Switch to formal update server");
                        return HttpUtil.post(
                                app,
                                buildWatchUpdateRequest(info),
                                "https://upgrade.vendor.example/upgradeWatch",
                                true, app.getAssets().open("dxclient_t.bks"));
                    }
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String reply) {
                super.onPostExecute(reply);

                // The cache key is rebuilt from the same info, so it matches the key
                // promptWatchUpdate builds when the primary member has the same version and IMEI.
                String requestKey = buildWatchUpdateRequest(info);
                watchUpdateTask = null;

                if (reply != null && reply.length() > 0) {

                    // An unparsable reply leaves rc at 0 and is cached.
                    int rc = 0;
                    try {
                        JSONObject rcJsonObject = new JSONObject(reply);
                        rc = rcJsonObject.getInt("rc");
                    } catch (Exception e) {
                    }

                    if (rc < 0) {
                        LogUtil.debug(TAG + "  no upgrade info");
                        removeCachedUpgradeInfo(requestKey);

                    } else {
                        cacheUpgradeInfo(requestKey, reply);
                    }
                    LogUtil.debug(TAG + "  get new upgrade info");

                    // With broadcast set, a non-empty reply sends the firmware result action
                    // without extras and returns. An empty reply, or broadcast false, sends the
                    // general upgrade result with type "watch".
                    if (broadcast) {
                        Intent intent = new Intent(
                                "com.jalderel.robot.action.watch.upgrade.result");
                        app.sendBroadcast(intent);
                        return;
                    }
                }
                Intent intent = new Intent("com.jalderel.robot.action.upgrade.result");
                intent.putExtra("type", "watch");
                app.sendBroadcast(intent);
            }
        };
        watchUpdateTask.execute();
    }

    public int promptWatchUpdate(final Context context, boolean forcePrompt, boolean autoPopup) {

        int type = 0;
        // Only the family's primary member is considered.
        final DeviceInfo deviceInfo = app.getFamily().getPrimaryMember();
        if (deviceInfo.getVersionCur() == null || deviceInfo.getVersionCur().length() < 7)
            return type;

        String requestKey = buildWatchUpdateRequest(deviceInfo);
        String updateInfo = getCachedUpgradeInfo(requestKey);

        if (updateInfo != null) {
            try {
                JSONObject infoAll = new JSONObject(updateInfo);
                String curVersion = deviceInfo.getVersionCur();
                // This test uses <= 7, so a version of exactly 7 characters passes the first check
                // yet never yields a prompt.
                if (curVersion == null || curVersion.length() <= 7) {
                    return type;
                }
                String infoMsg = infoAll.getString("description");
                String svrVersion = infoAll.getString("oldver");

                String svrUrl = null;
                // An update is offered only when the server's oldver equals the current version
                // exactly; otherwise 0 is returned.
                if (svrVersion.equals(curVersion)) {
                    svrUrl = infoAll.getString("downloadUrl");
                }
                if (svrUrl != null) {
                    final WatchUpDateInfo watchUpdateInfo = new WatchUpDateInfo();
                    watchUpdateInfo.setUpdateJson(updateInfo);
                    watchUpdateInfo.setCurrentVersion(curVersion);
                    watchUpdateInfo.setBtMac(app.getFamily().getPrimaryMember().getBtMac());
                    // A missing ver or md5 throws JSONException before type is set, so the method
                    // returns 0.
                    watchUpdateInfo.setNewVersion(infoAll.getString("ver"));
                    watchUpdateInfo.setMd5(infoAll.getString("md5"));
                    // Firmware is to be written to update.bin in the app root directory.
                    File destFile = new File(app.getRootDir(), "update.bin");
                    watchUpdateInfo.setDestFile(destFile);
                    watchUpdateInfo.setDownloadUrl(svrUrl);
                    type = 1;
                    Dialog dialog = DialogUtil.createDialog(context,
                            "检测到新的固件版本",
                            infoMsg,
                            new DialogUtil.DialogButtonListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            },
                            app.getText(R.string.update_later).toString(),
                            new DialogUtil.DialogButtonListener() {
                                @Override
                                public void onClick(View v) {
                                    String battery = app.getStringPref(deviceInfo.getEid() + "battery_level", "0_0");
                                    // The battery preference has two underscore-separated parts,
                                    // and the second is compared with 65, e.g. "1_80" proceeds,
                                    // while the default "0_0" shows the low-battery toast.
                                    if (Integer.parseInt(battery.split("_")[1]) < 65) {
                                        ToastUtils.showToast(app,
                                                "儿童电脑电量不足65%无法完成升级", Toast.LENGTH_SHORT);
                                    } else {
                                        startSystemUpdateActivity(context, watchUpdateInfo, 0);
                                    }
                                }
                            },
                            app.getText(R.string.update_now).toString());
                    // forcePrompt or an elapsed hint only records the next hint time; whether the
                    // dialog appears depends only on autoPopup.
                    if (forcePrompt || isWatchHintDue()) {
                        saveWatchHintTime();
                    } else {
                        LogUtil.debug(TAG + "  APP update hint not timeout");
                    }
                    if (autoPopup) {
                        dialog.show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return type;
    }

    public String buildWatchUpdateRequest(DeviceInfo device) {
        net.minidev.json.JSONObject request = new net.minidev.json.JSONObject();
        String versionName = device.getVersionCur();
        // The first seven characters become the project, e.g. "ABCDEFG-1.0" gives "ABCDEFG";
        // callers must ensure at least seven characters, or substring throws.
        request.put("project", versionName.substring(0, 7));
        request.put("versionName", versionName);
        request.put("unikey", device.getImei());
        // The returned JSON string also serves as the cache key.
        return request.toJSONString();
    }

    public String getCachedUpgradeInfo(String requestKey) {
        // Null when no reply is cached for the key.
        return upgradeInfoCache.get(requestKey);
    }

    private void cacheUpgradeInfo(String requestKey, String updateInfo) {

        upgradeInfoCache.put(requestKey, updateInfo);
    }

    private void removeCachedUpgradeInfo(String requestKey) {
        upgradeInfoCache.remove(requestKey);
    }

    private void saveWatchHintTime() {
        Calendar c = Calendar.getInstance();
        // Same 24-hour rule as the other hint times, stored under the firmware hint key.
        c.add(Calendar.HOUR, 24);
        c.getTime();
        String nextHintTimeStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(
                c.getTime()).toString();
        app.putStringPref("next.watch.updatehint", nextHintTimeStr);
    }

    private boolean isWatchHintDue() {
        String nextHintTimeStr = app.getStringPref("next.watch.updatehint", null);
        if (nextHintTimeStr == null)
            return true;

        Date nextHintTime = DateUtils.parseTimestamp(nextHintTimeStr);
        if (nextHintTime.before(new Date()))
            return true;
        else
            return false;
    }

    private void startSystemUpdateActivity(Context context, WatchUpDateInfo watchUpDateInfo, int type) {

        // For app updates a verified APK is installed directly, and the update screen is not
        // opened.
        if (type == 1) {
            if (installDownloadedApp(false)) {
                LogUtil.debug(TAG
                        + "  startSystemUpdateActivity: new App is downloaded, start it.");
                return;
            }
        }

        Intent intent = new Intent(context, SystemUpdateActivity.class);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("WATCH_UPDATE_INFO", watchUpDateInfo);
        intent.putExtra("SystemUpdateType", type);
        // Passes the firmware info (null for app updates), the update type and CheckUpdate -1.
        intent.putExtra("CheckUpdate", -1);
        app.startActivity(intent);
    }

    /**
     * Returns true when XunSmart.apk exists and its MD5 matches, ignoring case, the md5 in the
     * stored update info; with checkOnly it only reports this, otherwise it also launches the
     * package installer.
     */
    public boolean installDownloadedApp(boolean checkOnly) {
        File dstFile = new File(app.getRootDir(),
                "XunSmart.apk");
        if (dstFile.exists()) {

            String serverMd5 = getAppUpdateInfoField("md5");
            String downloadedMd5 = null;
            try {
                // A failure leaves downloadedMd5 null, which never matches.
                downloadedMd5 = HashUtil.computeMd5(dstFile.getPath());
            } catch (Exception e) {
                LogUtil.error(TAG + "  check app md5 fail " + e);
            }

            LogUtil.debug(TAG + "  DL app " + downloadedMd5
                    + ", Svr md5 " + serverMd5);

            boolean installNewApk = false;
            if ((serverMd5 != null)
                    && serverMd5.equalsIgnoreCase(downloadedMd5)) {
                installNewApk = true;

            } else {
                // Any mismatch, including a missing server md5, deletes the file, even in
                // check-only mode, so the next download starts over.
                dstFile.delete();
            }

            if (checkOnly) {
                return installNewApk;
            }

            if (installNewApk) {
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Installs through a file Uri with the APK MIME type.
                installIntent.setDataAndType(Uri.fromFile(dstFile),
                        "application/vnd.android.package-archive");
                app.startActivity(installIntent);
                return true;
            }
        }

        return false;
    }

    private int getForceLevel(JSONObject jsonObject) {
        int forceLevel = 0;
        try {
            // A missing or non-integer force yields 0, which promptAppUpdate treats as optional.
            forceLevel = jsonObject.getInt("force");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return forceLevel;
    }

    public String getAppUpdateInfoField(String fieldName) {

        String appInfoStr = app.getStringPref("app_update.info", null);
        if (appInfoStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(appInfoStr);
                // Returns the named field of the stored reply; null when nothing is stored or the
                // field is missing.
                return (String) jsonObject.get(fieldName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void checkDeviceDesc(final DeviceInfo info) {

        // Same guards as checkWatchUpdate: null info, short versions and a request already
        // running.
        if (info == null)
            return;

        if (info.getVersionCur() == null || info.getVersionCur().length() < 7)
            return;

        if (deviceDescTask != null)
            return;

        deviceDescTask = new BackgroundTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    File f = new File(app.getRootDir(), "SwitchUpdateServer");
                    if (f.exists()) {
                        LogUtil.debug(TAG + "  Switch to test update server");
                        return HttpUtil.post(
                                app,
                                buildDeviceDescRequest(info),
                                "http://report.vendor.example/upgradeTest/getDeviceDescription",
                                true);

                    } else {
                        LogUtil.debug(TAG + "  Switch to formal update server");
                        return HttpUtil.post(
                                app,
                                buildDeviceDescRequest(info),
                                "https://upgrade.vendor.example/getDeviceDescription",
                                true, app.getAssets().open("dxclient_t.bks"));
                    }

                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String reply) {
                super.onPostExecute(reply);

                String requestKey = buildDeviceDescRequest(info);
                deviceDescTask = null;
                if (reply != null && reply.length() > 0) {

                    int rc = 0;
                    try {

                        // Parsed with json-smart; rc must come back as an Integer, and any other
                        // shape leaves rc at 0 so the reply is cached.
                        Object obj = JSONValue.parse(reply);
                        net.minidev.json.JSONObject jobj = (net.minidev.json.JSONObject) obj;
                        Object objrc = jobj.get("rc");
                        rc = (Integer) objrc;

                    } catch (Exception e) {
                    }

                    if (rc < 0) {
                        deviceDescCache.remove(requestKey);
                        LogUtil.debug(TAG + "  no upgrade info");

                    } else {
                        cacheDeviceDesc(requestKey, reply);
                        LogUtil.debug(TAG + "  get new upgrade info");
                    }
                }

                // The result action is sent after every request, whether or not a reply arrived.
                Intent intent = new Intent("com.jalderel.robot.action.watch.verinfo.result");
                app.sendBroadcast(intent);
            }
        };
        deviceDescTask.execute();

    }

    public String buildDeviceDescRequest(DeviceInfo info) {
        net.minidev.json.JSONObject request = new net.minidev.json.JSONObject();
        String versionName = info.getVersionCur();
        // Like the firmware request but without unikey, so devices with the same version share one
        // cache entry.
        request.put("project", versionName.substring(0, 7));
        request.put("versionName", versionName);
        return request.toJSONString();
    }

    public String getCachedDeviceDesc(String requestKey) {
        // Null when no description is cached for the key.
        return deviceDescCache.get(requestKey);
    }

    private void cacheDeviceDesc(String requestKey, String updateInfo) {
        deviceDescCache.put(requestKey, updateInfo);
    }

    public void downloadNewVersion(final String url, final Handler handler) {

        final File dstFile = new File(app.getRootDir(),
                "XunSmart.apk");
        // Data goes to a .tmp sibling, and only a successful download is renamed to XunSmart.apk.
        final File downLoadFile = new File(app.getRootDir(), "XunSmart.apk" + ".tmp");
        if (downLoadFile.exists()) {
            // A leftover temporary file from an earlier run is removed first.
            downLoadFile.delete();
        }

        // An existing APK launches the installer directly, with no MD5 check and no download.
        if (dstFile.exists()) {
            final Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(Uri.fromFile(dstFile),
                    "application/vnd.android.package-archive");
            app.startActivity(installIntent);
        } else {

            // Only one download runs; a new request cancels the previous one.
            if (downloadTask != null) {
                downloadTask.cancel(true);
                downloadTask = null;
                LogUtil.debug(TAG + "  downNewVersion reset download task");
            }

            LogUtil.debug(TAG + "  begin download " + url);

            downloadTask = new BackgroundTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {

                    boolean result = DownloadHelper.download(url, downLoadFile, false,
                            true, new DownloadHelper.DownloadListener() {

                                @Override
                                public void onRedirect(String redirectURL) {
                                    LogUtil.error(TAG
                                            + "DownloadHelper.downloadFile redirectURL = "
                                            + redirectURL);
                                }

                                @Override
                                public void onProgress(long offset, long total) {

                                    LogUtil.error(TAG
                                            + "DownloadHelper.downloadFile offset = "
                                            + offset
                                            + " total = "
                                            + total);
                                    if (handler != null) {
                                        // Progress messages use what 260, with offset and total as
                                        // longs in the message data.
                                        Message msg = handler.obtainMessage(260);
                                        msg.getData().putLong("offset", offset);
                                        msg.getData().putLong("total", total);
                                        handler.sendMessage(msg);
                                    }
                                }

                            });
                    return result;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    LogUtil.error("downNewVersion onCancelled");
                }

                @Override
                protected void onPostExecute(Boolean downloaded) {
                    super.onPostExecute(downloaded);
                    LogUtil.debug(TAG + "  downNewVersion result " + downloaded);
                    downloadTask = null;
                    if (downloaded) {
                        // On success any older APK is removed so the temporary file can take its
                        // name.
                        if (dstFile.exists()) {
                            dstFile.delete();
                        }
                        downLoadFile.renameTo(dstFile);
                    }
                    if (handler != null)
                        handler.sendEmptyMessage(downloaded ? 261 : 262);
                }
            };
            downloadTask.execute();
        }
    }

    public void cancelDownload() {

        // Cancels the running download, if any, and clears the field so a new one can start.
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    // Return queued DownloadManager.Request id.
    public static long enqueueDownload(Context context, String url,
                                       File dstFile) {

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        // The notification is visible while the download runs.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationUri(Uri.fromFile(dstFile));

        DownloadManager dm = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // The system DownloadManager performs this transfer, apart from downloadTask.
        return dm.enqueue(request);
    }
}
