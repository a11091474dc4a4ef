package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the push SDK's client entry point (the obfuscated class com.xiaomi.mipush.sdk.e),
 * which no registry serves. No push service is reached: registering is recorded, and the aliases
 * the app sets and unsets are kept in memory, so the alias list the app reads back is real.
 */
public class e {
    private static final List<String> aliases = new ArrayList<String>();
    private static String appId;

    /** Registers the app with the push service. */
    public static synchronized void a(Context context, String id, String key, j options) {
        appId = id;
    }

    /** Sets an alias. */
    public static synchronized void a(Context context, String alias, String category) {
        if (alias != null && !aliases.contains(alias)) {
            aliases.add(alias);
        }
    }

    /** The aliases set so far. */
    public static synchronized List<String> b(Context context) {
        return new ArrayList<String>(aliases);
    }

    /** Unsets an alias. */
    public static synchronized void b(Context context, String alias, String category) {
        aliases.remove(alias);
    }
}
