/*
 * Permission request outcomes; cancel and error come from the Facebook login flow that the request
 * starts.
 */
package com.tortetix.gamesdk.facebook.callback;

import java.util.Set;

/**
 * Result of a permission request: every permission the Facebook user now holds. Called on the main thread.
 */
public interface FacebookPermissionRequestCallback {
    void onSuccess(Set<String> permissions);

    void onCancel();

    void onError(Exception e);
}
