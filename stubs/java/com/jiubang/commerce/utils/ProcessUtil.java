// Stand-in for the commerce SDK's process helper: this process's name from the activity manager.
package com.jiubang.commerce.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class ProcessUtil {
    /** Null when the system lists no process with this pid. */
    public static String getCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo p : list) {
                if (p.pid == pid) return p.processName;
            }
        }
        return null;
    }
}
