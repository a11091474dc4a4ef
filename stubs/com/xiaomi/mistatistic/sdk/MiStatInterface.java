package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the usage statistics SDK (com.xiaomi.mistatistic.sdk.MiStatInterface), which no
 * registry serves. Nothing is uploaded: count events are tallied in memory, and no exception
 * handler is installed.
 */
public class MiStatInterface {
    private static final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();

    public static void initialize(Context context, String appId, String appKey, String channel) {
    }

    public static void setUploadPolicy(int policy, long interval) {
    }

    public static void enableLog() {
    }

    public static void enableExceptionCatcher(boolean enable) {
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static synchronized void recordCountEvent(String category, String key) {
        String name = category + "/" + key;
        Integer n = counts.get(name);
        counts.put(name, n == null ? 1 : n + 1);
    }
}
