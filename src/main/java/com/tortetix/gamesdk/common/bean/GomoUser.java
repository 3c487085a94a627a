/*
 * Value pair for a signed-in player: the openid is fixed at construction, and the token stays null
 * until setAccessToken is called.
 */
package com.tortetix.gamesdk.common.bean;

/**
 * A logged-in player: the openid the server gave and the access token it was obtained with.
 */
public class GomoUser {
    private final String openId;
    private String accessToken;

    public GomoUser(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
