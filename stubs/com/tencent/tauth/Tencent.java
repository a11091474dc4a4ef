package com.tencent.tauth;

import android.content.Context;

/**
 * Stand-in for the QQ open SDK's entry class (com.tencent.tauth.Tencent), which no registry serves.
 * It does nothing a QQ app would do; see {@link c}.
 */
public class Tencent extends c {

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }
}
