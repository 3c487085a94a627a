/*
 * Wraps android.util.Log behind a static on/off flag. When logging is enabled, each call builds a
 * new stack trace, records the file, method and line of the code that called the logger into
 * static fields, and prefixes the message with the thread name and those fields. The log methods
 * are synchronized on the class, so one call's capture and formatting stay paired.
 */
package com.tortetix.gamesdk;

import android.util.Log;

public class SdkLogger {
    /**
     * Tag used by the overloads that take no tag.
     */
    static String TAG = "GameSdk";
    /**
     * Off by default; GameSdkApi.enableLog and init set it.
     */
    static boolean enabled = false;
    /**
     * Static fields written by captureCaller and read immediately afterwards by formatMessage
     * within the same locked call.
     */
    static int callerLineNumber;
    static String callerMethodName;
    static String callerFileName;

    public static void setEnabled(boolean enabled) {
        SdkLogger.enabled = enabled;
    }

    private static String formatMessage(String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append(Thread.currentThread().getName())
                .append("[")
                .append(callerFileName)
                .append(":")
                .append(callerMethodName)
                .append(":")
                .append(callerLineNumber)
                .append("]")
                .append(msg);
        return sb.toString();
    }


    private static void captureCaller(StackTraceElement[] sts) {
        // The Throwable is created inside the log method, so element 0 is that method and element
        // 1 is the code that called it.
        callerFileName = sts[1].getFileName();
        callerMethodName = sts[1].getMethodName();
        callerLineNumber = sts[1].getLineNumber();
    }

    public static synchronized void logError(String msg) {
        if (enabled) {
            // Caller fields are static; the lock keeps another thread from writing them between
            // capture and formatMessage.
            captureCaller(new Throwable().getStackTrace());
            Log.e(TAG, formatMessage(msg));
        }
    }

    public static synchronized void logError(String tag, String msg) {
        if (enabled) {
            // Same capture as the one-argument overload; only the tag passed to Log.e differs.
            captureCaller(new Throwable().getStackTrace());
            Log.e(tag, formatMessage(msg));
        }
    }

    public static synchronized void logDebug(String msg) {
        if (enabled) {
            // Debug output goes through Log.d but is formatted exactly like the error lines.
            captureCaller(new Throwable().getStackTrace());
            Log.d(TAG, formatMessage(msg));
        }
    }

    public static synchronized void logDebug(String tag, String msg) {
        if (enabled) {
            captureCaller(new Throwable().getStackTrace());
            Log.d(tag, formatMessage(msg));
        }
    }
}
