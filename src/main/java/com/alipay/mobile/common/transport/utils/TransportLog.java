/*
 * Sends the library's log messages to android.util.Log at debug, info, warn or error level,
 * passing tag and message through unchanged.
 */
package com.alipay.mobile.common.transport.utils;

import android.util.Log;

public final class TransportLog {
    private TransportLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * Logs at error level with the throwable, the same as error, so the two differ only in name.
     */
    public static void exception(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
