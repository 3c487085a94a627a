/*
 * Callback pair for backup requests: onSuccess gets the response body text, onFailure gets an HTTP
 * code or -1 with its exception.
 */
package com.tortetix.gamesdk;

/**
 * Result of backupData and getBackupData, on the main thread: the server's body, or the HTTP
 * code (-1 when the request failed) with the cause.
 */
public interface BackupCallback {
    void onSuccess(String result);

    void onFailure(int code, Exception e);
}
