// Stand-in for the keep-alive SDK: keeps its config and starts the main process's service.
package com.jiubang.commerce.daemon;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    private volatile b_2 config;

    public static a_2 a() {
        return INSTANCE;
    }

    public void a(b_2 config) {
        this.config = config;
    }

    public void a(Context context) {
        b_2 c = config;
        if (c == null) return;
        try {
            context.startService(new Intent().setClassName(context.getPackageName(), c.main.service));
        } catch (RuntimeException e) {
            Log.w("Daemon", "cannot start " + c.main.service, e);
        }
    }
}
