/*
 * Three outcomes of getFriends. The map is empty when the user has no friends or none of them
 * play.
 */
package com.tortetix.gamesdk.facebook.callback;

import java.util.Map;

/**
 * Result of a friends query: the Facebook friends who play, Facebook user id to openid. Called on
 * the main thread.
 */
public interface FacebookGetFriendsCallback {
    void onSuccess(Map<String, String> players);

    void onCancel();

    void onError(Exception e);
}
