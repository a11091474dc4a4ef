/*
 * Collects device identifiers, the model and release, the app version and an optional vendor ROM
 * description, and joins them into an underscore-separated user agent. buildUserAgent takes the
 * first non-empty identifier and the first non-empty ROM description. It then appends the app
 * version and a fixed role. Underscores are removed from most parts so the separator stays
 * unambiguous, and all spaces are removed from the finished string.
 */
package com.evdevan.xunsmart.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DeviceUtils {
    /**
     * Returns the telephony device identifier; the builders use it only when the settings id is
     * null or empty.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        return imei;
    }

    public static String getAndroidId(Context context) {
        // Reads the ANDROID_ID key through Settings.System on the app's content resolver; the
        // builders try this identifier first.
        String androidId = Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return androidId;
    }

    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // MAC address of the current Wi-Fi connection, the last identifier fallback in the
        // builders.
        return info.getMacAddress();
    }

    public static String getAppVersion(Context context) {
        String versionName = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Joins the version code and name, e.g. code 12 and name "1.3" give "12_1.3"; on any
            // failure the initial empty string is returned.
            versionName = pinfo.versionCode + "_" + pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getModelAndRelease() {
        // Underscores are removed from both parts so only the joining one remains, e.g. model
        // "AB_12" and release "9" give "AB12_9".
        return android.os.Build.MODEL.replace("_", "") + "_" + android.os.Build.VERSION.RELEASE.replace("_", "");
    }

    public static String getEmuiVersion() {
        String ret = null;
        try {
            String emuiVer = "";
            // SystemProperties is reached through reflection; any lookup or invocation failure is
            // caught and leaves the result null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", new Class<?>[]{String.class});
            // The static get ignores its receiver, so passing the Class object works; a null or
            // empty value means the property is absent and null is returned.
            emuiVer = (String) get.invoke(c, new Object[]{"ro.build.version.emui"});
            if (emuiVer != null && emuiVer.length() > 0) {
                ret = android.os.Build.BRAND + " " + emuiVer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getMiuiVersion() {
        String ret = null;
        try {
            String miuiVer = "";
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", new Class<?>[]{String.class});
            miuiVer = (String) get.invoke(c, new Object[]{"ro.miui.ui.version.name"});
            if (miuiVer != null && miuiVer.length() > 0) {
                // A second property is read only when the version-name property is present; brand,
                // name and that value are joined with spaces.
                String miuiCode = (String) get.invoke(c, new Object[]{"ro.build.version.incremental"});
                ret = android.os.Build.BRAND + " " + miuiVer + " " + miuiCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getOppoVersion() {
        String ret = null;
        try {
            String oppoVer = "";
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", new Class<?>[]{String.class});
            oppoVer = (String) get.invoke(c, new Object[]{"ro.build.version.opporom"});
            if (oppoVer != null && oppoVer.length() > 0) {
                // The build display string is appended as a third part.
                ret = android.os.Build.BRAND + " " + oppoVer + " " + android.os.Build.DISPLAY;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getFlymeVersion() {
        String ret = null;
        String display = android.os.Build.DISPLAY;
        // Tests Build.DISPLAY for a marker instead of reading a property; brand and display are
        // joined with no separator.
        if (display.contains("Flyme")) {
            ret = android.os.Build.BRAND + android.os.Build.DISPLAY;
        }
        return ret;
    }

    public static String getVivoVersion() {
        String ret = null;
        try {
            String vivoVer = "";
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", new Class<?>[]{String.class});
            // Same reflective pattern, returning the brand and the property value joined by a
            // space.
            vivoVer = (String) get.invoke(c, new Object[]{"ro.vivo.os.build.display.id"});
            if (vivoVer != null && vivoVer.length() > 0) {
                ret = android.os.Build.BRAND + " " + vivoVer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String buildUserAgent(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("Android_com.jalderel.robot_");

        // Takes the first non-null, non-empty identifier in the order settings id, telephony id,
        // Wi-Fi MAC.
        String androidId = getAndroidId(context);
        if (androidId == null || androidId.length() == 0) {
            androidId = getDeviceId(context);
            if (androidId == null || androidId.length() == 0) {
                androidId = getMacAddress(context);
            }
        }
        builder.append(androidId.replace("_", ""));
        builder.append("_");

        String modelRel = getModelAndRelease();
        builder.append(modelRel);
        builder.append("_");

        // The five ROM probes run in a fixed order and the first non-empty result wins, so a
        // device matching several reports only the earliest.
        String sysVer = getMiuiVersion();
        if (sysVer == null || sysVer.length() == 0) {
            sysVer = getEmuiVersion();
            if (sysVer == null || sysVer.length() == 0) {
                sysVer = getOppoVersion();
                if (sysVer == null || sysVer.length() == 0) {
                    sysVer = getFlymeVersion();
                    if (sysVer == null || sysVer.length() == 0) {
                        sysVer = getVivoVersion();
                    }
                }
            }
        }

        if (sysVer != null && sysVer.length() > 0) {
            builder.append(sysVer.replace("_", ""));
        } else {
            // With no recognised ROM the field is "0", so the field count does not change.
            builder.append("0");
        }
        builder.append("_");

        // The app version keeps its own underscore and so fills two fields.
        String appVer = getAppVersion(context);
        builder.append(appVer);
        builder.append("_");

        int role = 0;
        builder.append(role);

        // Spaces are stripped last, e.g. id "abc", model "X 1", release "10", no ROM and app
        // version "12_1.3" give the prefix followed by abc_X1_10_0_12_1.3_0.
        return builder.toString().replace(" ", "");
    }

    /**
     * Builds only the prefix and the chosen identifier, using the same fallback order and the same
     * underscore and space stripping as buildUserAgent.
     */
    public static String buildBaseUserAgent(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append("Android_com.jalderel.robot_");

        String androidId = getAndroidId(context);
        if (androidId == null || androidId.length() == 0) {
            androidId = getDeviceId(context);
            if (androidId == null || androidId.length() == 0) {
                androidId = getMacAddress(context);
            }
        }
        builder.append(androidId.replace("_", ""));

        return builder.toString().replace(" ", "");
    }
}
