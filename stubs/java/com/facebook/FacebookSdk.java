// Stand-in for the Facebook SDK's entry class: it keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    static Context context;

    /**
     * Only stores the application context, unlike the Facebook SDK's full setup.
     */
    public static void sdkInitialize(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
