package com.evdevan.xunsmart.gallery.downloadUtils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evdevan.xunsmart.gallery.GalleryConfig;

import java.io.File;
import java.util.HashMap;

/**
 * Album downloads through the system DownloadManager, into the app's external files folder:
 * GalleryConfig.sourceDir + eid for flagSource (videos), GalleryConfig.rootDir + eid otherwise
 * (full photos).
 */
public class DownloadHelper {

    public static final int NETWORK_MOBILE = DownloadManager.Request.NETWORK_MOBILE;
    public static final int NETWORK_WIFI = DownloadManager.Request.NETWORK_WIFI;

    private DownloadManager manager;

    public DownloadHelper(Context context) {
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Starts the download over the allowed networks; returns its id.
     */
    public long enqueue(Context context, String url, int networks, String eid, String fileName, int flag) {
        String dir = (flag == GalleryConfig.flagSource ? GalleryConfig.sourceDir : GalleryConfig.rootDir) + eid + "/";
        new File(context.getExternalFilesDir(null), dir).mkdirs();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(networks);
        request.setDestinationInExternalFilesDir(context, null, dir + fileName);
        return manager.enqueue(request);
    }

    /**
     * "status": the DownloadManager status of the download, STATUS_FAILED when it is unknown.
     */
    public HashMap<String, Integer> queryStatus(long id) {
        HashMap<String, Integer> result = new HashMap<>();
        result.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_FAILED);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result.put(DownloadManager.COLUMN_STATUS, cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
            }
            cursor.close();
        }
        return result;
    }
}
