/*
 * Carries one outgoing JSON request together with its callback, timeout, retry count and a flag
 * for resending after a reconnect. resetTimeout copies defaultTimeout back into timeout, so a
 * per-request setTimeout lasts until the next reset.
 */
package com.evdevan.xunsmart.bean;

import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.utils.LogUtil;

import net.minidev.json.JSONObject;

public class NetworkRequest {
    public JSONObject body;
    public int timeout = 30000;
    public int retryCount = 0;
    public boolean resendOnReconnect = false;
    public JsonCallback callback;
    public int defaultTimeout = 30000;

    public JSONObject getBody() {
        return body;
    }

    public void setBody(JSONObject body) {
        // Logs the body's JSON text at error level before storing it, so body must not be null or
        // this line throws.
        LogUtil.error("xxxx" + body.toJSONString());
        this.body = body;
    }

    public void setCallback(JsonCallback callback) {
        this.callback = callback;
    }

    public void setResendOnReconnect(boolean resendOnReconnect) {
        this.resendOnReconnect = resendOnReconnect;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isResendOnReconnect() {
        return resendOnReconnect;
    }

    public void resetTimeout() {
        timeout = defaultTimeout;
    }
}
