// Stand-in for the floating-window ad SDK: keeps the two switches and the buy channel it is given; shows no window.
package com.jiubang.game.floatwindowad;

import android.content.Context;
import android.text.TextUtils;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    private static volatile String buyChannel;
    private static volatile boolean switchA;
    private static volatile boolean switchB;
    private volatile Context context;

    public static a_2 a() {
        return INSTANCE;
    }

    /** A newer non-empty buy channel replaces the kept one. */
    public static void a(String channel) {
        if (!TextUtils.isEmpty(channel)) buyChannel = channel;
    }

    public static void a(boolean on) {
        switchA = on;
    }

    public static void b(boolean on) {
        switchB = on;
    }

    public void a(Context context, String channel) {
        this.context = context;
        a(channel);
    }
}
