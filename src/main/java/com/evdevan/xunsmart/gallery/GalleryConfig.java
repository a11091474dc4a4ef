/*
 * Holds the gallery's shared paths, server endpoints and type and flag constants, and builds the
 * preview and source folder trees under the app's external files directory. initDirs creates the
 * root and then both trees, and initAlbumDir adds one album subfolder to each tree. previewCache
 * and sourceCache are static lists shared by every caller, and clearCaches empties them.
 * clearCache works on disk instead: it removes the album subfolders of the source tree and clears
 * the gallery database. saveBitmap, deleteRecursive and getDirSize are standalone file helpers.
 */
package com.evdevan.xunsmart.gallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.evdevan.xunsmart.gallery.db.GalleryDbHelper;
import com.evdevan.xunsmart.gallery.model.GalleryItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GalleryConfig {


    public static String rootDir = "/Roboot/";
    public static String videoCallDir = "XtrRobot/videocall/";

    /**
     * These two paths are built from rootDir once, when the class is initialised, so assigning
     * rootDir later does not move them.
     */
    public static String previewDir = rootDir+"/Preview/";
    public static String sourceDir = rootDir+"/Src/";

    public static String filelistUrl = "https://files.example/filelist";
    public static String downloadUrl = "https://files.example/download";
    public static String deleteUrl = "https://files.example/delsfile";
    public static String shareUrl = "https://files.example/share";


    public static int typeNone = 0;
    public static int typeVideo = 1;
    public static int typeAudio = 2;

    public static int flagNone = 0;
    public static int selectMode = 0;
    public static int flagSource = 3;
    public static int flagDefault = 0;

    public static ArrayList<GalleryItem> previewCache = new ArrayList<GalleryItem>();
    public static ArrayList<GalleryItem> sourceCache = new ArrayList<GalleryItem>();

    public static void initDirs(Context context) {
        // The leading slash in rootDir does not make this absolute: File(parent, child) joins the
        // child under getExternalFilesDir(null).
        File  rootDirFile = new File(context.getExternalFilesDir(null),rootDir);
        if(!rootDirFile.exists()) {
            rootDirFile.mkdirs();
        }
        initPreviewDir(context);
        initSourceDir(context);
    }
    public static void initPreviewDir(Context context) {
        File  previewDirFile = new File(context.getExternalFilesDir(null), previewDir);
        if (!previewDirFile.exists()) {
            previewDirFile.mkdirs();
        }
    }
    public static void initSourceDir(Context context) {
        File  sourceDirFile = new File(context.getExternalFilesDir(null), sourceDir);
        if (!sourceDirFile.exists()) {
            sourceDirFile.mkdirs();
        }
    }
    /**
     * The same album name is appended to both trees, so an album's source file and its preview
     * keep the same relative path. For example, album "42" gives sourceDir+"42/" and
     * previewDir+"42/".
     */
    public static void initAlbumDir(Context context,String albumName){
        File  sourceDirFile = new File(context.getExternalFilesDir(null), sourceDir+albumName+"/");
        if (!sourceDirFile.exists()) {
            sourceDirFile.mkdirs();
        }
        File previewDirFile = new File(context.getExternalFilesDir(null), previewDir+albumName+"/");
        if (!previewDirFile.exists()) {
            previewDirFile.mkdirs();
        }
    }
    /**
     * Unlike the other helpers, dir is a full path and is not resolved against the external files
     * directory. On IOException the partly written file is deleted and null is returned; otherwise
     * the PNG's absolute path is returned.
     */
    public static String saveBitmap(Bitmap bitmap,String dir,String fileName){
        File dirFile = new File(dir);
        if(!dirFile.exists()) dirFile.mkdirs();
        File file = new File(dirFile,fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }

    public static void clearCaches() {
        if(previewCache!=null&&previewCache.size()>0){
            previewCache.clear();
        }
        if(sourceCache!=null&&sourceCache.size()>0){
            sourceCache.clear();
        }
    }
    /**
     * Only subdirectories of the source folder are deleted; loose files in it and the whole
     * preview tree stay. The database is cleared afterwards through a helper that is opened and
     * closed here.
     */
    public static void clearCache(Context context) {
        File sourceDirFile = new File(context.getExternalFilesDir(null), sourceDir);
        if (sourceDirFile.exists()) {
            File[] files = sourceDirFile.listFiles();
            for (File file : files) {
                if(file.isDirectory()) {
                    deleteRecursive(file);
                }
            }
        }
        GalleryDbHelper helper = new GalleryDbHelper(context);
        helper.clearAll();
        helper.close();
    }
    public static long getSourceCacheSize(Context context) {
        File  sourceDirFile = new File(context.getExternalFilesDir(null), sourceDir);
        return getDirSize(sourceDirFile);
    }

    /**
     * Children are removed before the directory itself because File.delete does not remove a
     * non-empty directory. An argument that is a plain file or does not exist is left untouched.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if(child.isFile()) {
                    child.delete();
                }else
                if(child.isDirectory()) {
                    deleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }
    }
    /**
     * Sums file lengths through the whole tree. For example, a folder with a 10-byte file and a
     * subfolder holding a 5-byte file returns 15. A missing path, or a plain file, returns 0.
     */
    public static long getDirSize(File fileOrDirectory) {
        long size = 0;
        if (fileOrDirectory != null && fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if(child.isFile()) {
                    size = size + child.length();
                }else
                if(child.isDirectory()) {
                    size = size + getDirSize(child);
                }
            }
            return size;
        } else {
            return 0;
        }
    }

}
