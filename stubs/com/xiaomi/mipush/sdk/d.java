package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.b.a;

/**
 * Stand-in for the push SDK's logger setup (the obfuscated class com.xiaomi.mipush.sdk.d), which no
 * registry serves. It keeps the logger; the stand-in SDK has nothing to log.
 */
public class d {
    private static a logger;

    public static void a(Context context, a l) {
        logger = l;
    }
}
