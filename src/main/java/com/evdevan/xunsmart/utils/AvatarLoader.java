package com.evdevan.xunsmart.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evdevan.xunsmart.XunSmartApp;

import java.io.File;

/**
 * Head images are stored as <icon dir>/<head key>.jpg.
 */
public class AvatarLoader {
    private final Context context;

    public AvatarLoader(Context context) {
        this.context = context;
    }

    /**
     * The stored head image, or null when there is none (the caller then shows dft).
     */
    public Drawable loadAvatar(int dft, String headKey, String eid, boolean isLocalFile) {
        File file = new File(XunSmartApp.getIconDir(), headKey + ".jpg");
        if (!file.exists())
            return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }
}
