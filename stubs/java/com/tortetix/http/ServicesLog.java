// Stand-in for the maker's HTTP library: its debug log switch.
package com.tortetix.http;

import android.util.Log;

/** Debug lines through android.util.Log, quiet until enabled. */
public class ServicesLog {
    private static volatile boolean enabled;

    public static void enable(boolean on) {
        enabled = on;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
