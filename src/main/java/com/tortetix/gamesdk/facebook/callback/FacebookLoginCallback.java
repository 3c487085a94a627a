/*
 * Login outcome interface; the user given to onSuccess holds both the openid and the
 * Facebook-linked access token.
 */
package com.tortetix.gamesdk.facebook.callback;

import com.tortetix.gamesdk.common.bean.GomoUser;

/**
 * Result of a Facebook login: the player the Facebook user is linked to. Called on the main thread.
 */
public interface FacebookLoginCallback {
    void onSuccess(GomoUser user);

    void onCancel();

    void onError(Exception e);
}
