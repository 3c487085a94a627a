// Stand-in for the commerce SDK's log switch.
package com.jb.ga0.commerce.util;

import android.util.Log;

public class LogUtils {
    private static volatile boolean show;

    public static void setShowLog(boolean on) {
        show = on;
    }

    public static void i(String tag, String msg) {
        if (show) Log.i(tag, msg);
    }
}
