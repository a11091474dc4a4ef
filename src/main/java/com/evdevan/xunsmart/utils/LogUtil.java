/*
 * Logging facade gated by level: each method's check passes when the configured level's value is
 * at most the method's own level value. With the level fixed at VERBOSE, value 0, every check
 * passes.
 */
package com.evdevan.xunsmart.utils;

// Log output is disabled; only the level checks remain.
public final class LogUtil {
    /**
     * Raising this to WARNING, value 3, for example, would make the verbose, debug and info checks
     * fail while warning and error still pass.
     */
    private static LOGLEVEL logLevel = LOGLEVEL.VERBOSE;

    public static void verbose(String msg) {
        if (logLevel.getValue() <= LOGLEVEL.VERBOSE.getValue()) {
        }
    }

    public static void debug(String msg) {
        if (logLevel.getValue() <= LOGLEVEL.DEBUG.getValue()) {
        }
    }

    public static void debug(String msg, Throwable t) {
        if (logLevel.getValue() <= LOGLEVEL.DEBUG.getValue()) {
        }
    }

    public static void info(String msg) {
        if (logLevel.getValue() <= LOGLEVEL.INFO.getValue()) {
        }
    }

    public static void warning(String msg) {
        if (logLevel.getValue() <= LOGLEVEL.WARNING.getValue()) {
        }
    }

    public static void warning(String msg, Throwable t) {
        if (logLevel.getValue() <= LOGLEVEL.WARNING.getValue()) {
        }
    }

    public static void error(String msg) {
        if (logLevel.getValue() <= LOGLEVEL.ERROR.getValue()) {
        }
    }

    public static void error(String msg, Throwable t) {
        if (logLevel.getValue() <= LOGLEVEL.ERROR.getValue()) {
        }
    }

    public enum LOGLEVEL {
        VERBOSE(0),
        DEBUG(1),
        INFO(2),
        WARNING(3),
        ERROR(4),
        /**
         * NON has the highest value, 5, so setting it fails the check in every method.
         */
        NON(5);

        int value = 0;

        LOGLEVEL(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
