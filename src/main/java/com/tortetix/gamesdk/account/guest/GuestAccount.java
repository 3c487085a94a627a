/*
 * Keeps guest and per-Facebook-user access tokens in PreferencesHelper under fixed keys. The
 * device guest's token is fetched from HttpApi the first time it is needed and then reused on
 * every later call. Facebook tokens are written by setAccessToken and read back by user id.
 */
package com.tortetix.gamesdk.account.guest;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.tortetix.gamesdk.GameSdkApi;
import com.tortetix.gamesdk.account.login.LoginUtil;
import com.tortetix.gamesdk.net.HttpApi;
import com.tortetix.gamesdk.storage.PreferencesHelper;

/**
 * Guest tokens: one for the device's guest player, and one per Facebook user id.
 */
public class GuestAccount {
    private static final String KEY_GUEST = "gomo_guest_token";
    private static final String KEY_FACEBOOK = "gomo_fb_token_";

    /**
     * The stored guest token; without one, a new guest is authorized on the server and its token
     * stored. Empty when the server can't be reached. Blocks, so call it off the main thread.
     */
    @WorkerThread
    public static synchronized String getAccessToken() {
        PreferencesHelper prefs = PreferencesHelper.getInstance(GameSdkApi.getContext());
        String token = prefs.getString(KEY_GUEST, "");
        // synchronized stops two threads from both authorizing a new guest. An empty answer is not
        // stored, so the next call asks the server again.
        if (TextUtils.isEmpty(token)) {
            token = LoginUtil.readField(HttpApi.authorize("guest", "token"), "access_token");
            if (!TextUtils.isEmpty(token)) {
                prefs.putString(KEY_GUEST, token);
            }
        }
        return token;
    }

    /**
     * The token stored for that Facebook user, empty when none.
     */
    public static String getAccessToken(String facebookUserId) {
        // The key is KEY_FACEBOOK followed by the id, so id 42 is read under KEY_FACEBOOK + "42"
        // and each Facebook user has a slot of its own.
        return PreferencesHelper.getInstance(GameSdkApi.getContext()).getString(KEY_FACEBOOK + facebookUserId, "");
    }

    public static void setAccessToken(String facebookUserId, String token) {
        // Overwrites any token already stored for that user.
        PreferencesHelper.getInstance(GameSdkApi.getContext()).putString(KEY_FACEBOOK + facebookUserId, token);
    }
}
