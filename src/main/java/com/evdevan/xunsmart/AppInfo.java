/*
 * Process-wide singleton that reads this app's package version and the default display size
 * through the application context. getInstance creates the instance lazily under the class lock,
 * and later calls ignore their context argument. Screen size is measured on the first
 * getScreenWidth call and cached in fields.
 */
package com.evdevan.xunsmart;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class AppInfo {

    private Context appContext;

    private int screenWidth;
    private int screenHeight;

    private String screenWidthText;
    private String screenHeightText;

    private static AppInfo instance;

    /**
     * Keeps only the application context, so the long-lived singleton does not hold onto the
     * caller's activity.
     */
    private AppInfo(Context context) {
        appContext = context.getApplicationContext();
    }

    public synchronized static AppInfo getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfo(context);
        }
        return instance;
    }

    /**
     * Looks up the package's PackageInfo on every call; if the lookup throws
     * NameNotFoundException, the trace is printed and 0 is returned.
     */
    public int getVersionCode() {
        int versionCode = 0;
        PackageManager pm = appContext.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(appContext.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Same lookup as getVersionCode; on failure the initial value is returned unchanged.
     */
    public String getVersionName() {
        String versionName = "";
        PackageManager pm = appContext.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(appContext.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public int getScreenWidth() {
        // Zero doubles as the not-yet-measured marker, so a display that reports zero width is
        // measured again on every call.
        if (screenWidth == 0) {
            initScreenSize();
        }
        return screenWidth;
    }

    private void initScreenSize() {
        // 获取屏幕长宽
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        screenWidthText = String.valueOf(metrics.widthPixels);
        screenHeightText = String.valueOf(metrics.heightPixels);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
}
