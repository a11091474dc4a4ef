package com.xiaomi.mipush.sdk;

/**
 * Stand-in for the push SDK's registration options (the obfuscated class com.xiaomi.mipush.sdk.j),
 * which no registry serves. It only keeps the one switch the app sets.
 */
public class j {
    boolean enabled;

    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
