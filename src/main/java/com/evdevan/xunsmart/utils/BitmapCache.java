/*
 * Offers one shared LRU cache of bitmaps keyed by string, reached through getInstance. Entries are
 * weighed in bytes against a budget of one eighth of the VM's maximum heap, and least recently
 * used bitmaps are evicted first.
 */
package com.evdevan.xunsmart.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {

    private static BitmapCache INSTANCE = new BitmapCache();

    private LruCache<String, Bitmap> bitmapCache = null;

    private BitmapCache() {
        // maxMemory is in bytes, the same unit sizeOf returns, so a 256 MB heap gives a 32 MB
        // budget.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8);

        bitmapCache = new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                // Row stride times height is the byte size of the bitmap's pixel buffer.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public void cacheBitmap(String key, Bitmap bitmap) {
        if (key == null || bitmap == null)
            return;

        if (bitmapCache != null) {
            // An existing entry wins: a new bitmap under a key already cached is not stored.
            Bitmap findBitmap = getCachedBitmap (key);
            if (findBitmap == null) {
                bitmapCache.put (key, bitmap);
                LogUtil.verbose ("put to lrucache success");
            }
        }
    }

    public Bitmap getCachedBitmap(String key) {
        if (key == null)
            return null;

        Bitmap result = bitmapCache.get (key);
        LogUtil.verbose ("from lrucache,bitmap = "+result);
        return result;
    }

    public static BitmapCache getInstance() {
        return INSTANCE;
    }
}
