package com.evdevan.xunsmart.gallery.downloadUtils;

/**
 * The end of a RequestTask (the reply text, null when the request failed) or of a system
 * download (its id as text).
 */
public interface DownloadCallback {
    void onStart();

    void onComplete(String result);

    void onError(String result);
}
