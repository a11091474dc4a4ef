/*
 * Downloads a URL over HttpURLConnection into a file, and can resume a partial file with an HTTP
 * Range request. download blocks until the body is written or an error occurs. Along the way it
 * reports redirects, each chunk's running byte count and any failure to the given listener, which
 * must not be null.
 */
package com.evdevan.xunsmart.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file on the calling thread, telling a listener of its progress.
 */
public class DownloadHelper {

    /**
     * Callers override only the calls they need.
     */
    public static abstract class DownloadListener {
        /**
         * offset is the number of bytes now in the file; total is offset plus the reply's
         * Content-Length, so it is off when the length is unknown (-1).
         */
        public void onProgress(long offset, long total) {
        }

        public void onError(String error) {
        }

        public void onRedirect(String redirectURL) {
        }
    }

    /**
     * resume continues a partly downloaded file; followRedirects lets the connection follow them.
     * True when the whole body was written.
     */
    public static boolean download(String url, File dst, boolean resume, boolean followRedirects,
                                   DownloadListener listener) {
        // Resuming starts after the bytes already on disk; otherwise the file is rewritten from
        // byte 0.
        long offset = resume && dst.exists() ? dst.length() : 0;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 10 seconds, for connecting and for each read.
            con.setInstanceFollowRedirects(followRedirects);
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            // A 1000-byte partial file sends "bytes=1000-" to ask only for the rest.
            if (offset > 0)
                con.setRequestProperty("Range", "bytes=" + offset + "-");
            int code = con.getResponseCode();
            // After the request, getURL reflects any followed redirect, so a different URL means
            // one happened.
            if (!con.getURL().toString().equals(url))
                listener.onRedirect(con.getURL().toString());
            // Only 200 (whole body) and 206 (requested range) count as success; any other code is
            // an error, and the file is left untouched.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                listener.onError("HTTP " + code);
                return false;
            }
            // A 200 means the server ignored the range and sent everything, so writing restarts at
            // 0 and the file is truncated.
            if (code == HttpURLConnection.HTTP_OK)
                offset = 0;
            // Example: 1000 bytes on disk and a 206 with Content-Length 500 give a total of 1500.
            long total = offset + con.getContentLength();
            // The file is opened in append mode only when continuing, and both streams close even
            // when a read fails.
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(dst, offset > 0)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    offset += n;
                    // Reports the running byte count after every chunk, at most 8 KB each.
                    listener.onProgress(offset, total);
                }
            }
            return true;
        } catch (Exception e) {
            listener.onError(e.toString());
            return false;
        }
    }
}
