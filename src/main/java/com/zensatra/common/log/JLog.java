/*
 * Holds process-wide switches set from outside. e writes unconditionally, while d follows sLogOn,
 * which is false until setLogOn(true) is called.
 */
package com.zensatra.common.log;

import android.content.Context;
import android.util.Log;

/**
 * sdk日志，d只在打开日志时输出
 */
public class JLog {
    private static boolean sLogOn;
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static void setLogOn(boolean logOn) {
        sLogOn = logOn;
    }

    public static void d(String tag, String msg) {
        if (sLogOn) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
