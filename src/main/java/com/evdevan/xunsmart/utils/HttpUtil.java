package com.evdevan.xunsmart.utils;

import android.content.Context;

import dx.client.transport.HttpPoster;

import java.io.InputStream;

/**
 * Posts a JSON body and returns the reply's text, or null when the request fails.
 */
public class HttpUtil {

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

    public static String post(Context context, String body, String url, boolean sslEnabled, InputStream trustStore) {
        try {
            trustStore.close();
        } catch (Exception e) {
            LogUtil.error("HttpUtil post() Exp:" + e.getMessage());
        }
        return post(context, body, url, sslEnabled);
    }
}
