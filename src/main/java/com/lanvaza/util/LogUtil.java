/*
 * Thin wrappers around android.util.Log for debug messages and for errors with a stack trace. Both
 * always log; no level or build check is made.
 */
package com.lanvaza.util;

import android.util.Log;

public class LogUtil {

    private LogUtil() {
    }

    /**
     * msg may be any object; it is logged through String.valueOf, so null logs "null".
     */
    public static void d(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
