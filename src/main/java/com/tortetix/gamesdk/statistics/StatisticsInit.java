/*
 * Guarded by a static flag and synchronized, so concurrent callers create the instance at most
 * once.
 */
package com.tortetix.gamesdk.statistics;

import com.gau.go.gostaticsdk.StatisticsManager;
import com.tortetix.gamesdk.GameSdkApi;

/**
 * One-time setup for Statistics: creates the statistics SDK's instance on the application
 * context (the host app gives it its basic info). Later calls, and calls before the SDK has a
 * context, do nothing.
 */
public class StatisticsInit {
    private static boolean done;

    public static synchronized void init() {
        if (done || GameSdkApi.sContext == null) {
            return;
        }
        // The flag is set before the instance is made, so a call that throws here is not retried.
        done = true;
        StatisticsManager.getInstance(GameSdkApi.sContext.getApplicationContext());
    }
}
