/*
 * Computes MD5 digests of a string, a byte array or a file's contents, and returns null on
 * failure.
 */
package com.evdevan.xunsmart.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Lower-case hex MD5 (32 characters).
 */
public class HashUtil {

    public static String hash(String text) {
        // Uses the platform default charset, so non-ASCII text hashes according to it.
        return hash(text.getBytes());
    }

    public static String hash(byte[] data) {
        try {
            return EncodeUtil.bytesToHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the file in 8 KB chunks so large files are never held whole in memory; a missing or
     * unreadable file gives null.
     */
    public static String computeMd5(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                md.update(buf, 0, n);
            return EncodeUtil.bytesToHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }
}
