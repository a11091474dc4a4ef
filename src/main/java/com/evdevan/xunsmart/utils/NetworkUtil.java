package com.evdevan.xunsmart.utils;

import android.content.Context;
import android.util.Base64;

import com.evdevan.xunsmart.XunSmartApp;

import net.minidev.json.JSONValue;

public class NetworkUtil {

    /**
     * 0 none, 1 mobile, 2 Wi-Fi, 3 Ethernet (as XunSmartApp.getNetworkType).
     */
    public static int getNetworkType(Context context) {
        return ((XunSmartApp) context.getApplicationContext()).getNetworkType();
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkType(context) != 0;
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
}
