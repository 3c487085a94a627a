/*
 * Invite outcome interface; onSuccess receives the id string the invite dialog reports.
 */
package com.tortetix.gamesdk.facebook.callback;

/**
 * Result of an app invite: the id of the invite. Called on the main thread.
 */
public interface FacebookInviteCallback {
    void onSuccess(String inviteId);

    void onCancel();

    void onError(Exception e);
}
