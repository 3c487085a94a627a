// Stand-in for the statistics SDK's debug log switch (off until enabled).
package com.gau.go.gostaticsdk.utiltool;

import android.util.Log;

public class UtilTool {
    private static volatile boolean enabled;

    public static void enableLog(boolean on) {
        enabled = on;
    }

    /** One debug line under "UtilTool" when enabled. */
    public static void log(String msg) {
        if (enabled) Log.d("UtilTool", msg);
    }
}
