/*
 * Stateless static checks on the current process and the network.
 */
package com.valrelor.raccoonrescue.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jiubang.commerce.utils.ProcessUtil;

/** Process and network checks. */
public class DeviceUtil {

    /** True in the process named after the package (not ":process2"). */
    public static boolean isMainProcess(Context context) {
        // Compares the current process name with the package name; in any other process, or when
        // no name is found, the result is false.
        return context.getPackageName().equals(ProcessUtil.getCurrentProcessName(context));
    }

    /** Statistics start in the main process only. */
    public static boolean shouldInitStatistics(Context context) {
        return isMainProcess(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network, and a network that exists but isn't
        // connected all give false.
        return info != null && info.isConnected();
    }
}
