/*
 * Share outcomes for both link and photo shares; onSuccess receives the post id string.
 */
package com.tortetix.gamesdk.facebook.callback;

/**
 * Result of a share: the id of the post. Called on the main thread.
 */
public interface FacebookShareCallback {
    void onSuccess(String postId);

    void onCancel();

    void onError(Exception e);
}
