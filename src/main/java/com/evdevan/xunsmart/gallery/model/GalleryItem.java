package com.evdevan.xunsmart.gallery.model;

import com.evdevan.xunsmart.gallery.downloadUtils.DownloadCallback;
import com.squareup.picasso.Target;

/**
 * One photo or video of a watch's album. The name is "<reversed GMT timestamp>.<ext>" and the
 * timestamp is that reversed key as a number, so a smaller timestamp is a newer file.
 * equals is not overridden: the lists find items by identity.
 */
public class GalleryItem {
    private String eid;
    private String name;
    private int type;
    private long timestamp;
    private String date;
    private String previewUrl;
    private String sourceUrl;
    private String downloadUrl;
    private String shareUrl;
    private String previewPath;
    private String sourcePath;
    private String url;
    private long downloadId = -1;
    private DownloadCallback downloadCallback;

    /** Keeps Picasso's target strongly referenced while the item lives. */
    public Target target;

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** The file's time as yyyyMMddHHmmssSSS. */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /** Absolute path of the small picture shown in the lists. */
    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    /** Absolute path of the full file on this phone. */
    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The DownloadManager id of the running download, -1 when none. */
    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public DownloadCallback getDownloadCallback() {
        return downloadCallback;
    }

    public void setDownloadCallback(DownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
    }
}
