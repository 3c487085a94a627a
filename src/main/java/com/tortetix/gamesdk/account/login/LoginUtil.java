/*
 * Exchanges an access token for an openid through HttpApi and persists the pair in
 * PreferencesHelper. getOpenId, getAccessToken and isLoggedIn then answer from the last login that
 * succeeded. readField is the shared JSON reader that GuestAccount and FacebookSdkManager also
 * apply to HttpApi responses.
 */
package com.tortetix.gamesdk.account.login;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.tortetix.gamesdk.GameSdkApi;
import com.tortetix.gamesdk.SdkLogger;
import com.tortetix.gamesdk.common.error.SdkException;
import com.tortetix.gamesdk.net.HttpApi;
import com.tortetix.gamesdk.storage.PreferencesHelper;
import com.tortetix.http.response.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an access token into the player's openid and keeps the last successful login.
 */
public class LoginUtil {
    private static final String KEY_OPENID = "gomo_openid";
    private static final String KEY_TOKEN = "gomo_access_token";

    /**
     * Asks the server for the token's openid and stores both. When that fails the stored openid
     * is returned and the stored login is kept.
     *
     * @param type how the token was obtained, 1 for a guest
     */
    @WorkerThread
    public static String loginWithToken(String token, int type) {
        String openId = "";
        try {
            openId = readField(HttpApi.fetchOpenId(token), "openid");
        } catch (SdkException e) {
            // A failed fetch is only logged; openId stays empty and the fallback below runs.
            SdkLogger.logError("login type " + type + ": " + e.getMessage());
        }
        if (TextUtils.isEmpty(openId)) {
            // The fallback may belong to an earlier, different token, so a caller that needs this
            // token's openid must compare getAccessToken with the token it passed.
            return getOpenId();
        }
        // The pair is written only after a non-empty openid, so a failed login never overwrites
        // the previous one.
        prefs().putString(KEY_OPENID, openId);
        prefs().putString(KEY_TOKEN, token);
        return openId;
    }

    public static String getOpenId() {
        return prefs().getString(KEY_OPENID, "");
    }

    public static String getAccessToken() {
        return prefs().getString(KEY_TOKEN, "");
    }

    public static boolean isLoggedIn(String openId) {
        // An empty openid is never logged in, even when nothing is stored yet.
        return !TextUtils.isEmpty(openId) && openId.equals(getOpenId());
    }

    /**
     * A string field of a successful response's JSON body; empty for no response, a failed one or
     * a body without it.
     */
    public static String readField(Response response, String name) {
        if (response == null || !response.isSuccessful()) {
            return "";
        }
        try {
            // A body that does not parse as a JSON object is logged and treated like a missing
            // field.
            return new JSONObject(response.getBody()).optString(name);
        } catch (JSONException e) {
            SdkLogger.logError(e.getMessage());
            return "";
        }
    }

    private static PreferencesHelper prefs() {
        return PreferencesHelper.getInstance(GameSdkApi.getContext());
    }
}
