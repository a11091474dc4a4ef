package com.xiaomi.mipush.sdk;

import java.util.List;

/**
 * Stand-in for the push SDK's command result (com.xiaomi.mipush.sdk.MiPushCommandMessage), which
 * no registry serves: the command, its arguments and its result code (0 = done).
 */
public class MiPushCommandMessage {
    private final String command;
    private final List<String> arguments;
    private final long resultCode;

    public MiPushCommandMessage(String command, List<String> arguments, long resultCode) {
        this.command = command;
        this.arguments = arguments;
        this.resultCode = resultCode;
    }

    /** The command ("register", "set-alias", ...). */
    public String a() {
        return command;
    }

    /** Its arguments. */
    public List<String> b() {
        return arguments;
    }

    /** Its result code. */
    public long c() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ", arguments=" + arguments + ", resultCode=" + resultCode + "}";
    }
}
