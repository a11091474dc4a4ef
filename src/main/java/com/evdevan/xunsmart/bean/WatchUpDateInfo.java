package com.evdevan.xunsmart.bean;

import java.io.File;
import java.io.Serializable;

/**
 * A firmware update offered for the current watch: the server's reply, the version it replaces
 * and the new one, its file, address and MD5.
 */
public class WatchUpDateInfo implements Serializable {

    private String updateJson;
    private String currentVersion;
    private String btMac;
    private String newVersion;
    private String md5;
    private File destFile;
    private String downloadUrl;

    public void setUpdateJson(String updateJson) {
        this.updateJson = updateJson;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setBtMac(String btMac) {
        this.btMac = btMac;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setDestFile(File destFile) {
        this.destFile = destFile;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
