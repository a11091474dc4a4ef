package com.evdevan.xunsmart.utils;

import android.content.Context;
import android.util.Base64;

import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.gallery.GalleryConfig;

import net.minidev.json.JSONValue;

public class NetworkUtil {

    /**
     * -1 none, 1 mobile data, 0 Wi-Fi or Ethernet: what every caller tests (XunSmartApp's
     * getNetworkType counts 0 none, 1 mobile, 2 Wi-Fi, 3 Ethernet).
     */
    public static int getNetworkType(Context context) {
        int type = ((XunSmartApp) context.getApplicationContext()).getNetworkType();
        return type == 0 ? -1 : type == 1 ? 1 : 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkType(context) != -1;
    }

    /**
     * The reverse of EncodeUtil.encode(AesCrypto.encryptCbc(text, key, key)); null when it fails.
     */
    public static String decrypt(String body, String key) {
        byte[] plain = AesCrypto.decryptCbc(Base64.decode(body, Base64.NO_WRAP), key, key);
        return plain == null ? null : new String(plain);
    }

    public static boolean isJson(String text) {
        return text != null && JSONValue.isValidJson(text);
    }

    /**
     * The part of a storage key after its last "/": "EP/E1/ALBUM/PREVIEW/a.jpg" gives "a.jpg".
     */
    public static String getFileName(String key) {
        return key.substring(key.lastIndexOf('/') + 1);
    }

    /**
     * The owner of a storage key "EP/<eid>/ALBUM/...": its eid.
     */
    public static String getFolderName(String key) {
        return key.split("/")[1];
    }

    /**
     * 0 for a preview key (".../ALBUM/PREVIEW/..."), 1 for the full file.
     */
    public static int getKeyType(String key) {
        return key.contains("/PREVIEW/") ? 0 : 1;
    }

    /**
     * GalleryConfig.typeVideo for a video file name, typeNone (a picture) for any other.
     */
    public static int getFileType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".avi")) {
            return GalleryConfig.typeVideo;
        }
        return GalleryConfig.typeNone;
    }

    /**
     * An album file's name without its extension: the reversed GMT timestamp the name is made of
     * (each digit d of yyyyMMddHHmmssSSS as 9-d, so newer files have smaller keys).
     */
    public static String getTimestampString(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static long parseTime(String name) {
        return Long.parseLong(getTimestampString(name));
    }

    /**
     * The GMT time yyyyMMddHHmmssSSS that an album file's name stands for.
     */
    public static String getDateFromName(String name) {
        StringBuilder date = new StringBuilder();
        for (char c : getTimestampString(name).toCharArray()) {
            date.append((char) ('9' - c + '0'));
        }
        return date.toString();
    }

    /**
     * The timestamp of a listing's NextKey (a key or name to start the next page at).
     */
    public static String parseNextKey(String nextKey) {
        return getTimestampString(getFileName(nextKey));
    }
}
