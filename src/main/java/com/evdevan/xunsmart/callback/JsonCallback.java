package com.evdevan.xunsmart.callback;

import net.minidev.json.JSONObject;

/**
 * Receives a response object and an error object in one call.
 */
public interface JsonCallback {
    void onResult(JSONObject response, JSONObject error);
}
