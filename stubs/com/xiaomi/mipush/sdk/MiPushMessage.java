package com.xiaomi.mipush.sdk;

/**
 * Stand-in for the push SDK's message (com.xiaomi.mipush.sdk.MiPushMessage), which no registry
 * serves: its content, alias, user account and topic, under the SDK's short accessor names.
 */
public class MiPushMessage {
    private final String content;
    private final String alias;
    private final String userAccount;
    private final String topic;

    public MiPushMessage(String content, String alias, String userAccount, String topic) {
        this.content = content;
        this.alias = alias;
        this.userAccount = userAccount;
        this.topic = topic;
    }

    /** The content (the pushed JSON). */
    public String c() {
        return content;
    }

    /** The alias it was sent to. */
    public String d() {
        return alias;
    }

    /** The user account it was sent to. */
    public String e() {
        return userAccount;
    }

    /** The topic it was sent to. */
    public String f() {
        return topic;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + ", alias=" + alias + ", userAccount=" + userAccount
                + ", topic=" + topic + "}";
    }
}
