/*
 * Provides AES encryption with a process-wide static key, plus CBC helpers that take an explicit
 * key and IV. The String methods convert between plaintext and Base64 without line wrapping, and
 * they pass null or empty input back unchanged. The byte methods derive the AES key from the
 * static key on every call, using a fixed all-zero IV one block long. setKey must therefore run
 * before encrypt or decrypt, or the empty default key is used.
 */
package com.evdevan.xunsmart.utils;

import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    public static AesCrypto instance;

    /**
     * The key is static, so setKey on the singleton changes it for every caller of the static
     * methods.
     */
    private static String algorithm = "AES";
    private static String key = "";

    public static AesCrypto getInstance() {
        if (instance == null) {
            instance = new AesCrypto();
        }
        return instance;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public static String encrypt(String content) {
        if ((content != null)&&(content.length()>0)) {
            try {
                byte[] encryptedBytes = encrypt(content.getBytes());
                return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
            } catch (Exception e) {
                // Encryption failure is raised as IllegalStateException, while decryption failure
                // below is only printed.
                throw new IllegalStateException(e);
            }
        }
        return content;
    }

    public static String decrypt(String content) {
        if ((content != null)&&(content.length()>0)) {
            try {
                // A bad Base64 string is caught and the input is returned as it came; a cipher
                // failure returns the decoded bytes unchanged, which are then turned into a
                // String.
                byte[] bytes = decrypt(Base64.decode(content, Base64.NO_WRAP));
                return new String(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    private static byte[] deriveKey(byte[] password) throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
        SecureRandom secureRandom = null;
        // From API 24 the key is the SHA-256 digest of the password, 32 bytes, which gives
        // AES-256. Earlier levels seed a SHA1PRNG and generate a 256-bit key. The two branches
        // produce different keys for the same password, so data cannot be assumed to move between
        // them.
        if(Build.VERSION.SDK_INT>=24){
            return MessageDigest.getInstance("SHA-256").digest(password);

        }else if(Build.VERSION.SDK_INT>=17){
            secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        } else {
            secureRandom = SecureRandom.getInstance("SHA1PRNG");
        }
        secureRandom.setSeed(password);
        keyGenerator.init(256, secureRandom);
        SecretKey secretKey = keyGenerator.generateKey();
        return secretKey.getEncoded();
    }

    public static byte[] encrypt(byte[] content) {
        try {
            byte[] rawKey = deriveKey(key.getBytes());
            SecretKeySpec sKeySpec = new SecretKeySpec(rawKey, algorithm);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// 创建密码器
            // The IV is block-size zero bytes (16 for AES), so encrypt and decrypt agree without
            // storing an IV alongside the ciphertext.
            IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, iv);// 初始化
            return cipher.doFinal(content);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] decrypt(byte[] content) {
        try {
            byte[] rawKey = deriveKey(key.getBytes());
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, algorithm);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// 创建密码器
            IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv); //  初始化
            return cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the input bytes are returned, so callers cannot tell failed output from
            // real plaintext by type.
            return content;
        }
    }

    public static byte[] encryptCbc(String sSrc, String sKey, String iv) {
        try {
            // The key bytes are used directly, so sKey must encode to 16, 24 or 32 bytes and iv to
            // 16 bytes; for example, "0123456789abcdef" gives AES-128. Any other length throws,
            // and the method returns null.
            byte[] raw = sKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//"算法/模式/补码方式"
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
            return cipher.doFinal(sSrc.getBytes());
        } catch (Exception ex) {
            return null;
        }
    }

    //解密
    public static byte[] decryptCbc(byte[] sSrc, String sKey, String iv) {
        try {
            byte[] raw = sKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
            return cipher.doFinal(sSrc);
        } catch (Exception ex) {
            return null;
        }
    }

}
