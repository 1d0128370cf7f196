/*
 * Static pass-throughs to android.util.Log, forwarding tag and message unchanged.
 */
package com.fentenix.log;

import android.util.Log;

/**
 * SDK日志，写入android.util.Log.
 */
public class SdkLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
