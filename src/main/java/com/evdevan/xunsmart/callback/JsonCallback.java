package com.evdevan.xunsmart.callback;

import net.minidev.json.JSONObject;

/**
 * Receives a sent request's body (null for a message no request asked for) and the reply to it.
 */
public interface JsonCallback {
    void onResult(JSONObject request, JSONObject response);
}
