/*
 * Keeps a local list of ad configs in sync with a remote ad service and picks which splash ad to
 * show next. updateIfDue checks a stored expiry time and, when it is missing or past,
 * fetchAdUpdate posts a JSON request built from the family's devices on a background task. A
 * successful response is stored as a string preference and rebuilt into app.getBeanList() by
 * loadAdsFromPrefs, and images for active splash ads are saved to the icon directory.
 * getSplashAdId walks that same list later, using preferences to remember the current ad id and
 * its show count. All timestamps are yyyyMMddHHmmssSSS strings compared through
 * DateUtils.secondsBetween.
 */
package com.evdevan.xunsmart.utils;

import com.evdevan.xunsmart.AppInfo;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.RequestConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUtil {
    private static String TAG = "AdshowUtil";


    /**
     * Holds the in-flight update task. It is non-null only while a fetch runs and is reset in
     * onPostExecute, so a second fetchAdUpdate call during that time returns at once.
     */
    private static BackgroundTask<String, Void, String> updateTask = null;

    /**
     * Starts a fetch only when isUpdateDue finds the stored expiry missing or already past.
     */
    public static void updateIfDue(XunSmartApp app){
        if (isUpdateDue (app)) {
            fetchAdUpdate (app);
        }
    }

    /**
     * Posts the update request on a background task and, on the main callback, stores and applies
     * the response; it returns immediately if a task is still pending.
     */
    public static void fetchAdUpdate(final XunSmartApp app) {
        LogUtil.debug ("getAdUpdateData" + updateTask);
        if (updateTask != null) {
            return; // already running
        }

        updateTask = new BackgroundTask<String, Void, String> () {

            @Override
            protected void onPreExecute() {
                super.onPreExecute ();
            }

            @Override
            protected String doInBackground(String... params) {
                try{
                    File root = XunSmartApp.getRootDir ();
                    // If a file with this name exists in the app root directory, requests go to
                    // the test endpoint. Otherwise they go to the formal endpoint, and an extra
                    // stream opened from the app assets is passed to HttpUtil.post.
                    File swFile = new File(root, "SwitchUpdateServer");
                    if(swFile.exists ()){
                        LogUtil.info (TAG+"  Switch to test update server");
                        return HttpUtil.post (app, buildUpdateRequest (app),"https://ad-test.service.example/prpyservice/pulls/data", true);
                    }else{
                        LogUtil.info (TAG+"  Switch to formal update server AD");
                        return HttpUtil.post (app, buildUpdateRequest (app),"https://ad.service.example/prpyservice/pulls/data", true, app.getAssets().open("dxclient_t.bks"));
                    }
                }catch (Exception e){
                    // Any exception, including one from building the request or opening the asset,
                    // yields null, which onPostExecute ignores.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute (result);
                // Cleared before any result checks, so empty or failed responses also free the
                // slot for the next fetch.
                updateTask = null;

                LogUtil.debug ("adView result"+result);

                // A null or empty result stores nothing and leaves the expiry unchanged, so the
                // next updateIfDue call fetches again.
                if (result != null && result.length() > 0) {
                    int rc = 0;
                    int updateFlag = 0;
                    // If parsing fails, rc is -1 and the result is handled as a failure.
                    try {
                        JSONObject jsonObject = new JSONObject (result);
                        rc = jsonObject.getInt ("rc");
                        JSONObject packetObject = jsonObject.getJSONObject ("pl");
                        updateFlag = packetObject.getInt ("updateFlag");
                    }catch (Exception e){
                        rc = -1;
                    }

                    if (rc < 0){
                        LogUtil.info (TAG+"获取广告信息失败，失败rc："+rc);
                    }else {
                        // Any rc of zero or more pushes the next due time 24 hours ahead, even
                        // when updateFlag reports no new data.
                        saveExpiry (app, "share_pref_ad_update_time");
                        // Only updateFlag 1 replaces the stored JSON and rebuilds the list from
                        // it; any other value is just recorded through setAdUpdateFlag and the old
                        // ads stay.
                        if (updateFlag == 1) {
                            app.putStringPref("share_pref_ad_update_data", result);
                            loadAdsFromPrefs(app);
                            int adCount = app.getBeanList().size();
                            for (int i = 0; i < adCount; i++) {
                                RequestConfig config = app.getBeanList().get(i);
                                if (config.type == 0) {
                                    // This is the same expiry test getSplashAdId applies before
                                    // returning an id, so images are fetched only for splash ads
                                    // it could pick.
                                    long secondsPastExpiry = DateUtils.secondsBetween(config.expirationTime, new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
                                    if (config.isShow == 1 && secondsPastExpiry < 0) {
                                        // The image is saved as "<id>.jpg", the exact name
                                        // getSplashAdId checks for before returning an id.
                                        downloadAdImage(app, config.imgUrl, config.id + ".jpg");
                                    }
                                }
                            }
                        } else {
                            app.setAdUpdateFlag (updateFlag);
                        }
                    }
                }
            }
        };

        updateTask.execute (new String[]{});
    }

    /**
     * Returns the id of the splash ad to show, or the "#########" sentinel when none qualifies.
     * The preference check_ad_curid_shownum holds "<id>_<count>", for example "A7_2". An ad is
     * shown again until its count reaches showNum, and then rotation moves to the next type 0
     * entry in list order, wrapping back to the first.
     */
    public static String getSplashAdId(XunSmartApp app){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String lastShownTime = app.getStringPref("check_ad_interval_time",null);
        // On first use the stored time is seeded to 25 hours ago (86,400,000 + 3,600,000 ms), so
        // the interval test passes at once unless the interval exceeds 1500 minutes.
        if(lastShownTime == null){
            Date d = new Date();
            lastShownTime = sdf.format(new Date(d.getTime()-24*3600*1000-3600*1000));
            app.putStringPref("check_ad_interval_time",lastShownTime);
        }
        long secondsSinceShown = DateUtils.secondsBetween (lastShownTime,sdf.format (new Date()));
        //当前广告到时，重新拿广告图
        int adRefInterval = app.getRefreshInterval ();
        // The refresh interval is in minutes, so it is converted to seconds. For example, an
        // interval of 30 needs more than 1800 seconds since the stored time.
        if( secondsSinceShown > adRefInterval*60 ){
            int findIndex = 0;
            for(findIndex=0; findIndex<app.getBeanList().size();findIndex++){
                RequestConfig configindex = app.getBeanList().get(findIndex);
                if(configindex.type == 0){
                    break;
                }
            }
            // The loop ran off the end without finding a type 0 entry, so there is no splash ad to
            // show.
            if(findIndex==app.getBeanList().size()){
                LogUtil.debug("ad splash index:"+findIndex);
                return "#########";
            }
            String currentIdAndCount = app.getStringPref("check_ad_curid_shownum",null);
            RequestConfig config = new RequestConfig();
            // No record yet: the first splash ad is recorded with count 1, and the final check
            // below decides whether it is returned.
            if(currentIdAndCount == null){
                int i = 0;
                for(i=0;i<app.getBeanList().size();i++){
                    config = app.getBeanList().get(i);
                    if(config.type == 0){
                        break;
                    }
                }
                app.putStringPref("check_ad_curid_shownum",config.id+"_"+String.valueOf(1));
            }else{
                String[] idAndCount = currentIdAndCount.split("_");
                int shownCount = 0;
                int currentIndex = 0;
                //Find IdIndex
                for(currentIndex=0; currentIndex<app.getBeanList().size();currentIndex++) {
                    config = app.getBeanList().get(currentIndex);
                    if (config.type == 0 && config.id.equals(idAndCount[0])) {
                        break;
                    }
                }
                if(currentIndex < app.getBeanList().size()){
                    long secondsPastExpiry = DateUtils.secondsBetween (config.expirationTime,sdf.format (new Date()));
                    shownCount = Integer.parseInt(idAndCount[1]);
                    File f = new File (XunSmartApp.getIconDir(), config.id + ".jpg");
                    // The current ad stays while its count is below showNum. For example, with
                    // showNum 3, "A7_2" becomes "A7_3" and A7 is returned; on the next call 3 is
                    // not below 3, so rotation starts.
                    if(config.showNum>shownCount && config.isShow == 1 && secondsPastExpiry < 0 && f.exists()){
                        app.putStringPref("check_ad_curid_shownum",config.id+"_"+String.valueOf(shownCount+1));
                        return config.id;
                    } else {
                        // The count is reset and the search moves on to the next type 0 entry
                        // after the current one.
                        app.putStringPref("check_ad_curid_shownum",config.id+"_"+String.valueOf(0));
                        int i = currentIndex+1;
                        for(;i<app.getBeanList().size();i++){
                            config = app.getBeanList().get(i);
                            if(config.type == 0){
                                break;
                            }
                        }
                        secondsPastExpiry = DateUtils.secondsBetween (config.expirationTime,sdf.format (new Date()));
                        f = new File(XunSmartApp.getIconDir(),config.id+".jpg");
                        // The i < size test rejects the case where the search found no later
                        // splash ad; config then holds only the last entry visited.
                        if( i<app.getBeanList().size() && (config.isShow==1 && secondsPastExpiry<0 && f.exists()) ){
                            app.putStringPref("check_ad_curid_shownum",config.id+"_"+String.valueOf(1));
                            return config.id;
                        }else {
                            // No usable later ad: rotation wraps to the first splash ad with count
                            // 1, and the final check below decides whether it is returned.
                            i = 0;
                            for(;i<app.getBeanList().size();i++){
                                config = app.getBeanList().get(i);
                                if(config.type == 0){
                                    break;
                                }
                            }
                            app.putStringPref("check_ad_curid_shownum",config.id+"_"+String.valueOf(1));
                        }
                    }
                }else{
                    // The stored id is no longer in the list, for example after an update replaced
                    // the ads, so rotation restarts at the first splash ad.
                    int i = 0;
                    for(i=0;i<app.getBeanList().size();i++){
                        config = app.getBeanList().get(i);
                        if(config.type == 0){
                            break;
                        }
                    }
                    app.putStringPref("check_ad_curid_shownum", config.id + "_" + String.valueOf(1));
                }
            }
            // Reached only by the paths that recorded a new ad without returning it. This check
            // uses isShow != 0 and secondsPastExpiry <= 0 rather than the == 1 and < 0 tests used
            // above.
            long secondsPastExpiry = DateUtils.secondsBetween (config.expirationTime,sdf.format (new Date()));
            File f = new File(XunSmartApp.getIconDir (),config.id+".jpg");
            if( config.isShow!=0 && secondsPastExpiry<=0 && f.exists()){
                return config.id;
            } else {
                return "#########";
            }
        }else{
            return "#########";
        }


    }

    /**
     * Downloads into "<fileName>.tmp" and renames it to the final name only when the download
     * succeeds, so a partial file never carries the name getSplashAdId looks for. Nothing is
     * fetched if the final file already exists, and a leftover temp file is removed first.
     */
    public static void downloadAdImage(final XunSmartApp app, final String imgUrl,final String fileName) {
        final File f = new File (XunSmartApp.getIconDir (), fileName);
        final File ft = new File (XunSmartApp.getIconDir (), fileName+".tmp");
        if (ft.exists ()) {

            ft.delete ();
        }

        if (!f.exists ()) {
            LogUtil.info (TAG+"  begin download "+imgUrl);
            BackgroundTask<String, Void, Boolean> downloadTask = new BackgroundTask<String, Void, Boolean> () {

                @Override
                protected Boolean doInBackground(String... params) {
                    boolean ret = DownloadHelper.download (imgUrl, ft, false, true, new DownloadHelper.DownloadListener () {
                        @Override
                        public void onProgress(long offset, long total) {

                        }

                        @Override
                        public void onError(String message) {

                        }
                    });
                    return ret;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled ();
                    LogUtil.verbose ("downNewVersion onCancelled");

                }

                @Override
                protected void onPostExecute(Boolean downloaded) {
                    super.onPostExecute (downloaded);
                    LogUtil.info (TAG+"  downNewVersion result "+ downloaded);
                    // The final file is replaced only when DownloadHelper reports success. A
                    // failed download leaves the temp file for the next call to delete.
                    if (downloaded) {
                        if (f.exists ()) {
                            f.delete ();
                        }
                        ft.renameTo (f);
                    }
                }
            };
            downloadTask.execute (new String[]{
            });
        }

    }


    /**
     * Rebuilds app.getBeanList() from the stored response. It reads updateFlag, updateTime and
     * interval from "pl", then adds one "mainscreenad" entry as type 1 and each "splashad" entry
     * as type 0, in array order, which is the rotation order getSplashAdId uses.
     */
    public static void loadAdsFromPrefs(XunSmartApp app) {
        String adData = app.getStringPref("share_pref_ad_update_data",null);
        LogUtil.debug("initAppAdDataListBySharePref:"+adData);
        if(adData == null) {
            return;
        } else {
            try {
                JSONObject adObject = new JSONObject(adData);
                LogUtil.info("adShow:"+adObject.toString());
                JSONObject plObject = adObject.getJSONObject("pl");
                app.setAdUpdateFlag (plObject.getInt("updateFlag"));
                app.setAdUpdateTime(plObject.getString("updateTime"));
                app.setRefreshInterval(plObject.getInt("interval")); // Min
                // The list is cleared only after the header fields parse. A JSONException after
                // this point leaves just the entries added so far.
                app.getBeanList().clear();
                JSONObject adsObject = plObject.getJSONObject("ads");
                JSONObject mainAdObject = adsObject.getJSONObject("mainscreenad");
                parseAd(app,mainAdObject,1);
                JSONArray splashAds = adsObject.getJSONArray("splashad");
                for(int i=0;i<splashAds.length();i++){
                    JSONObject splashAd = splashAds.getJSONObject(i);
                    parseAd(app,splashAd,0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns one ad object into a RequestConfig and appends it. Type 0 also needs id, imgUrl,
     * showTime and showNum. Type 1 gets its id from DateUtils.formatNow() and has no image URL. A
     * missing field throws before the add, so that entry is skipped, and count always starts at 0.
     */
    private static void parseAd(XunSmartApp app, JSONObject jsonObject, int type){
        if(jsonObject == null){
            return;
        }
        int num = 0;
        int showNum = 0;
        String id = null;
        String expirationTime = null;
        String targetUrl = null;
        String imgUrl = null;
        int isShow = 0;
        int showTime = 0;

        RequestConfig item = new RequestConfig();
        try {
            targetUrl = jsonObject.getString("targUrl");
            expirationTime = jsonObject.getString("expirationTime");
            isShow = jsonObject.getInt("isShow");
            if (type == 0) {
                id = jsonObject.getString("id");
                imgUrl = jsonObject.getString("imgUrl");
                showTime = jsonObject.getInt("showTime");
                showNum = jsonObject.getInt("showNum");
                item.showNum = showNum;
                item.showTime = showTime;
            }else if(type == 1){
                id = DateUtils.formatNow();
            }
            item.type = type;
            item.id = id;
            item.imgUrl = imgUrl;
            item.targetUrl = targetUrl;
            item.expirationTime = expirationTime;
            item.isShow = isShow;
            item.count = num;
            app.getBeanList().add(item);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores now plus 24 hours, in yyyyMMddHHmmssSSS form, under the given key, which isUpdateDue
     * later parses.
     */
    private static void saveExpiry(XunSmartApp app, String cacheExpiryPref) {
        Calendar calendar = Calendar.getInstance ();
        calendar.add (Calendar.HOUR, 24);
        Date d = calendar.getTime ();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        app.putStringPref (cacheExpiryPref, sdf.format (calendar.getTime ()).toString ());
    }


    /**
     * Returns null when the family has no primary member. Otherwise it returns one JSON object
     * with an EID and deviceVer entry per family member, plus app and primary-device fields, with
     * updateTime sent as JSON null.
     */
    public static String buildUpdateRequest(XunSmartApp app) {
        if (app.getFamily ().getPrimaryMember() == null) {

            return null;
        }
        net.minidev.json.JSONArray jsonArray = new net.minidev.json.JSONArray ();
        List<DeviceInfo> devices = app.getFamily ().getMembers();
        Iterator itr = devices.iterator ();
        while(itr.hasNext ()){
            DeviceInfo device =(DeviceInfo) itr.next ();
            net.minidev.json.JSONObject deviceObject = new net.minidev.json.JSONObject ();
            deviceObject.put ("EID", device.getEid());
            deviceObject.put ("deviceVer", device.getVersionCur());
            jsonArray.add (deviceObject);
        }
        net.minidev.json.JSONObject configObject = new net.minidev.json.JSONObject ();
        configObject.put ("updateTime", null);
        configObject.put ("appEID",  app.getFamily ().getEid());
        configObject.put ("appVersion",  AppInfo.getInstance (app).getVersionName());
        configObject.put ("type", 102);
        configObject.put ("appProjectNum","WE601_A02");
        configObject.put ("deviceType", app.getFamily ().getPrimaryMember().getDeviceType());
        configObject.put ("appPackage", app.getPackageName ());
        configObject.put ("devices", jsonArray);
        return configObject.toJSONString ();
    }


    /**
     * An update is due when no expiry has been saved or the saved expiry is before the current
     * time.
     */
    private static boolean isUpdateDue(XunSmartApp app) {

        String expiry = app.getStringPref("share_pref_ad_update_time", null);
        if (expiry == null) {
            return true;
        }

        Date expiryTime = DateUtils.parseTimestamp (expiry);
        if (expiryTime.before (new Date())) {
            return true;
        }
        return false;
    }
}
