package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the QQ open SDK's entry class (com.tencent.tauth.Tencent), which no registry serves.
 * It does nothing a QQ app would do: no login, no share page, no reply to the listener.
 * Sharing to QZone only hands the request's parameters to the QQ app's package as an intent.
 */
public class Tencent {

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** Share to QZone: the params (title, summary, targetUrl, imageLocalUrl, ...) go to the QQ app. */
    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.tencent.mobileqq");
        intent.putExtras(params);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No QQ app takes it: nothing is shared.
        }
    }
}
