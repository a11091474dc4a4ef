/*
 * Turns bytes into lower-case hex or single-line Base64 text.
 */
package com.evdevan.xunsmart.utils;

import android.util.Base64;

public class EncodeUtil {

    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff stops negative bytes from sign-extending: -1 gives "ff" and 10 gives
        // "0a".
        for (byte b : data)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
