/*
 * Single entry point for must-see errors, written with android.util.Log under the tag GameSdk.
 */
package com.tortetix.gamesdk.common.error;

import android.util.Log;

/**
 * SDK errors the integrator must see: logged at error level even while SdkLogger is off.
 */
public class SdkErrorLog {
    public static void log(String msg) {
        Log.e("GameSdk", msg);
    }
}
