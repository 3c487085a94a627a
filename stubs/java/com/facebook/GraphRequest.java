// Stand-in for the Facebook SDK's Graph request for the signed-in user's friends. There is no
// Facebook service: each stand-in user's friends are kept in FRIENDS, and the answer comes later
// on the main thread, as the real one does.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

public final class GraphRequest {
    /** Friends' user ids by user id; the default stand-in user has two. */
    public static final Map<String, List<String>> FRIENDS = Map.of(FacebookActivity.DEFAULT_USER_ID,
            List.of("100000000000002", "100000000000003"));

    public interface Callback {
        /** friendIds is null when error is set. */
        void onCompleted(List<String> friendIds, FacebookException error);
    }

    public static void requestMyFriends(AccessToken token, Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token == null || token.isExpired() || !token.getPermissions().contains("user_friends")) {
                callback.onCompleted(null, new FacebookException("no signed-in user with user_friends"));
            } else {
                callback.onCompleted(FRIENDS.getOrDefault(token.getUserId(), List.of()), null);
            }
        });
    }
}
