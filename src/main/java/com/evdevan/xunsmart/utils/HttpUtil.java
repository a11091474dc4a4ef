/*
 * Sends a request body to a URL through HttpPoster and returns the reply text, logging and
 * returning null on any exception. One overload first installs a trust store as the process-wide
 * default for HTTPS connections, so later HttpsURLConnections in the app trust only the
 * certificates that store holds.
 */
package com.evdevan.xunsmart.utils;

import android.content.Context;

import dx.client.transport.HttpPoster;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Posts a JSON body and returns the reply's text, or null when the request fails.
 */
public class HttpUtil {

    /**
     * context is not used here.
     */
    public static String post(Context context, String body, String url, boolean sslEnabled) {
        try {
            HttpPoster poster = new HttpPoster(sslEnabled);
            poster.setUrl(url);
            return poster.post(url, body);
        } catch (Exception e) {
            LogUtil.error("HttpUtil post() Exp:" + e.getMessage());
            return null;
        }
    }

    /**
     * Trusts the servers whose certificates the trust store holds (a BKS store, read without a
     * password).
     */
    public static String post(Context context, String body, String url, boolean sslEnabled, InputStream trustStore) {
        try {
            KeyStore store = KeyStore.getInstance("BKS");
            store.load(trustStore, null);
            trustStore.close();
            // The trust manager factory uses the platform's default algorithm over just the loaded
            // store.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, factory.getTrustManagers(), null);
            // This replaces the default socket factory for every HttpsURLConnection created
            // afterwards, not just this request.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            // The post runs after the default factory is set, so its HTTPS connections pick up
            // this store.
            return new HttpPoster(sslEnabled).post(url, body);
        } catch (Exception e) {
            LogUtil.error("HttpUtil post() Exp:" + e.getMessage());
            return null;
        }
    }
}
