package com.xiaomi.channel.commonutils.b;

/**
 * Stand-in for the push SDK's logger interface (the obfuscated type com.xiaomi.channel.commonutils.b.a),
 * which no registry serves: a message with or without a throwable.
 */
public interface a {
    void a(String content, Throwable t);

    void a(String content);
}
