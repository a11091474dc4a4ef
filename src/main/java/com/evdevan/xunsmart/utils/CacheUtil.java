/*
 * Reports and clears the app's cache: the internal cache directory, the external cache directory
 * and the gallery source cache managed by GalleryConfig. getCacheSize adds the byte counts and
 * formats the total as MB, GB or TB with two decimals rounded half up. clearCache deletes the same
 * two directories recursively and asks GalleryConfig to clear its part.
 */
package com.evdevan.xunsmart.utils;

import android.content.Context;
import android.os.Environment;

import com.evdevan.xunsmart.gallery.GalleryConfig;

import java.io.File;
import java.math.BigDecimal;

public class CacheUtil {


    public static String getCacheSize(Context context) {
        File cacheDir = context.getCacheDir();
        File extdir = context.getExternalCacheDir();
        File phoneDir = Environment.getExternalStorageDirectory();
        File roboot = new File(phoneDir,"XtrRobot");
        File dRoboot = new File(phoneDir,"Roboot");
        File sdir = new File(dRoboot,"Src");
        double size = 0;
        size = directorySize(cacheDir) + directorySize(extdir) + GalleryConfig.getSourceCacheSize(context);

        return formatSize(size);
    }

    /**
     * Sums file lengths recursively. A null folder or a null listFiles result throws inside the
     * try and is caught, so the method returns whatever it had summed so far, which is 0 for a
     * missing directory.
     */
    private static long directorySize(File folder) {
        long length = 0;
        try {

            File[] files = folder.listFiles();
            for (int i = 0; i < files.length; i++) {

                if (files[i].isDirectory()) {
                    length += directorySize(files[i]);
                } else {
                    length += files[i].length();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return length;
    }

    /**
     * Picks the largest unit that keeps the value at least 1, starting from MB. For example,
     * 1,572,864 bytes gives "1.50MB", and anything under 1 GB, including 0, is shown in MB.
     */
    private static String formatSize(double size) {
        double megaByte = size / 1024 / 1024;
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            // Going through Double.toString makes BigDecimal round the printed decimal value
            // rather than the binary double.
            BigDecimal result = new BigDecimal(Double.toString(megaByte));
            return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result = new BigDecimal(Double.toString(gigaByte));
            return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }



        BigDecimal result = new BigDecimal(teraBytes);
        return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }
    public static void clearCache(Context context){
        File cacheDir = context.getCacheDir();
        File extdir = context.getExternalCacheDir();

        File phoneDir = Environment.getExternalStorageDirectory();
        File roboot = new File(phoneDir,"XtrRobot");
        File dRoboot = new File(phoneDir,"Roboot");
        File sdir = new File(dRoboot,"Src");


        deleteRecursively(cacheDir);
        deleteRecursively(extdir);
        GalleryConfig.clearCache(context);

    }
    /**
     * Deletes depth first, because a directory can only be removed once it is empty; the top
     * folder itself is removed too. A null folder, such as an unavailable external cache, throws
     * and is caught.
     */
    private static void deleteRecursively(File folder) {
        try {
            if (folder.exists ()) {
                if (folder.isFile ()) {
                    folder.delete ();
                } else {
                    if (folder.isDirectory ()) {
                        File[] childs = folder.listFiles ();
                        // An empty or unlistable directory is deleted directly.
                        if( childs == null || childs.length == 0){
                            folder.delete ();
                            return;
                        }
                        for (File f : childs) {
                            deleteRecursively (f);
                        }
                        folder.delete ();
                    }
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
