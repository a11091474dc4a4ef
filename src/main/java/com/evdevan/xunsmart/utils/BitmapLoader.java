package com.evdevan.xunsmart.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

/**
 * Pictures kept by a path relative to the app's external files dir: in memory (BitmapCache), on
 * disk, and fetched from a url when neither has them.
 */
public class BitmapLoader {

    public interface BitmapLoadListener {
        void onLoaded(String path, Bitmap bitmap);
    }

    private final File root;
    private final HashSet<String> loading = new HashSet<String>();

    public BitmapLoader(Context context) {
        root = context.getExternalFilesDir(null);
    }

    /**
     * The picture of the path from memory or disk, or null when it is in neither.
     */
    public Bitmap get(String path) {
        Bitmap bitmap = BitmapCache.getInstance().getCachedBitmap(path);
        if (bitmap == null) {
            File file = new File(root.getAbsolutePath() + path);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                BitmapCache.getInstance().cacheBitmap(path, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Returns the picture when it is held. Otherwise returns null, fetches the url in the
     * background, saves it at the path and hands it to the listener on the main thread (null when
     * the fetch fails).
     */
    public Bitmap load(final String url, final String path, final BitmapLoadListener listener) {
        Bitmap bitmap = get(path);
        if (bitmap != null || !loading.add(path)) {
            return bitmap;
        }
        new BackgroundTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                File file = new File(root.getAbsolutePath() + path);
                try {
                    file.getParentFile().mkdirs();
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = con.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                } catch (Exception e) {
                    LogUtil.error("BitmapLoader load " + url + " Exp:" + e.getMessage());
                    file.delete();
                    return null;
                }
                return BitmapLoader.this.get(path);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                loading.remove(path);
                if (listener != null) {
                    listener.onLoaded(path, result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return null;
    }
}
