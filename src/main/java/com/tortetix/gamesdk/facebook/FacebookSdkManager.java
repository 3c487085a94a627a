/*
 * Bridges the Facebook SDK to the game: each entry point builds a Job that adapts one of five
 * callback interfaces, registers it on the shared sCallbackManager or calls it directly, then
 * starts a Facebook flow. Login runs in two stages. A Facebook sign-in yields an AccessToken, and
 * linkPlayer then trades that Facebook user id on TaskExecutor for a game token and openid through
 * HttpApi, GuestAccount and LoginUtil. Work done on TaskExecutor reports back through sHandler.
 * init must run before any method that uses sCallbackManager.
 */
package com.tortetix.gamesdk.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareContent;
import com.facebook.share.ShareDialog;
import com.tortetix.gamesdk.SdkLogger;
import com.tortetix.gamesdk.account.guest.GuestAccount;
import com.tortetix.gamesdk.account.login.LoginUtil;
import com.tortetix.gamesdk.common.bean.GomoUser;
import com.tortetix.gamesdk.common.error.SdkException;
import com.tortetix.gamesdk.facebook.callback.FacebookGetFriendsCallback;
import com.tortetix.gamesdk.facebook.callback.FacebookInviteCallback;
import com.tortetix.gamesdk.facebook.callback.FacebookLoginCallback;
import com.tortetix.gamesdk.facebook.callback.FacebookPermissionRequestCallback;
import com.tortetix.gamesdk.facebook.callback.FacebookShareCallback;
import com.tortetix.gamesdk.net.HttpApi;
import com.tortetix.http.response.Response;
import com.valrelor.raccoonrescue.TaskExecutor;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook for the game: sign-in linked to a game player, permissions, share, invite, the
 * Facebook page and the friends who play. Results of the activities it starts come back through
 * loginResultHandler; every callback runs on the main thread.
 */
public class FacebookSdkManager {
    /** What a login asks for; user_friends lets getFriends read the friends list. */
    private static final List<String> LOGIN_PERMISSIONS = Arrays.asList("public_profile", "user_friends");
    /** LoginUtil.loginWithToken's type for a token got through Facebook (1 is a guest). */
    private static final int LOGIN_TYPE_FACEBOOK = 2;
    /**
     * Main-looper handler that moves worker-thread outcomes back to the main thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every login and dialog; it is null until init runs, and each later init replaces
     * it.
     */
    private static CallbackManager sCallbackManager;

    public static void init(Application application) {
        FacebookSdk.sdkInitialize(application);
        sCallbackManager = new CallbackManager();
    }

    public static void login(Activity activity, FacebookLoginCallback callback) {
        // done is the final stage. The outer job starts linkPlayer only when the Facebook sign-in
        // succeeds, so the game's onSuccess waits for the server link. With a null callback the
        // outer job ignores success and linkPlayer never runs.
        Job<GomoUser> done = new Job<>(callback, u -> callback.onSuccess(u), () -> callback.onCancel(), e -> callback.onError(e));
        logIn(activity, LOGIN_PERMISSIONS, false,
                new Job<>(callback, t -> linkPlayer(t.getUserId(), done), () -> callback.onCancel(), e -> callback.onError(e)));
    }

    /** Ends the Facebook session; HttpApi then uses the guest token again. */
    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    /** Call from the onActivityResult of the activity that started a login, request or share. */
    public static void loginResultHandler(int requestCode, int resultCode, Intent data) {
        sCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /** True when a live Facebook session holds every one of the permissions. */
    public static boolean checkPermissions(List<String> permissions) {
        // A live token holding public_profile and user_friends passes for [user_friends], and any
        // session passes for an empty list. No session or an expired one always fails.
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired() && token.getPermissions().containsAll(permissions);
    }

    public static void facebookRequestPublishPermissions(Activity activity, List<String> permissions,
                                                         FacebookPermissionRequestCallback callback) {
        // publish true selects logInWithPublishPermissions; otherwise this matches the read
        // request.
        logIn(activity, permissions, true, permissionJob(callback));
    }

    public static void facebookRequestReadPermissions(Activity activity, List<String> permissions,
                                                      FacebookPermissionRequestCallback callback) {
        logIn(activity, permissions, false, permissionJob(callback));
    }

    public static void share(Activity activity, String title, String subtitle, String shareUrl, String imageUrl,
                             FacebookShareCallback callback) {
        show(activity, ShareContent.link(title, subtitle, shareUrl, imageUrl), shareJob(callback));
    }

    public static void shareBitmap(Activity activity, Bitmap bitmap, FacebookShareCallback callback) {
        show(activity, ShareContent.photo(bitmap), shareJob(callback));
    }

    public static void invite(Activity activity, String appLinkUrl, String previewImageUrl,
                              FacebookInviteCallback callback) {
        show(activity, ShareContent.appInvite(appLinkUrl, previewImageUrl),
                new Job<>(callback, r -> callback.onSuccess(r), () -> callback.onCancel(), e -> callback.onError(e)));
    }

    /** Opens the page in the Facebook app when it is installed, else in the browser. */
    public static void startFBPage(Activity activity, String pageId) {
        String url;
        try {
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            url = "fb://page/" + pageId;
        } catch (PackageManager.NameNotFoundException e) {
            url = "https://www.facebook.com/" + pageId;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The signed-in user's Facebook friends who play, by Facebook user id, with their openids. */
    public static void getFriends(FacebookGetFriendsCallback callback) {
        Job<Map<String, String>> job = new Job<>(callback, m -> callback.onSuccess(m), () -> callback.onCancel(),
                e -> callback.onError(e));
        // Facebook supplies the friend ids, and the game server then tells which of them play.
        GraphRequest.requestMyFriends(AccessToken.getCurrentAccessToken(), (friendIds, error) -> {
            if (error != null) {
                // A Graph error fails the job at once, on the thread that delivered the error.
                job.fail(error);
                return;
            }
            // HttpApi runs on TaskExecutor, and both outcomes are posted back through sHandler.
            TaskExecutor.INSTANCE.execute(() -> {
                try {
                    Map<String, String> players = new LinkedHashMap<>();
                    // With no friends the server call is skipped and an empty map is answered.
                    if (!friendIds.isEmpty()) {
                        // Ids are sent comma-joined; ids 11 and 22 go as 11,22.
                        Response rsp = HttpApi.queryFacebookUsers(String.join(",", friendIds));
                        if (rsp == null || !rsp.isSuccessful()) {
                            // A null or unsuccessful response is turned into an exception, so the
                            // catch below reports it the same way as a parse error.
                            throw new SdkException("facebook users query failed");
                        }
                        // {"users":[{"facebook_id":..,"openid":..}]}: the asked ids that play.
                        JSONArray users = new JSONObject(rsp.getBody()).getJSONArray("users");
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject u = users.getJSONObject(i);
                            // getString throws on a missing field, which fails the whole query.
                            // LinkedHashMap keeps the server's order, and a repeated facebook_id
                            // keeps its last openid.
                            players.put(u.getString("facebook_id"), u.getString("openid"));
                        }
                    }
                    sHandler.post(() -> job.onSuccess(players));
                } catch (Exception e) {
                    sHandler.post(() -> job.fail(e));
                }
            });
        });
    }

    /**
     * Off the main thread: the game server's player for the Facebook user, its token kept for that
     * user, then a login with the token.
     */
    private static void linkPlayer(String facebookUserId, Job<GomoUser> done) {
        TaskExecutor.INSTANCE.execute(() -> {
            try {
                // A missing token, whether from a failed request or from a body without
                // access_token, stops the link here.
                String token = LoginUtil.readField(HttpApi.authorizeFacebook("facebook", facebookUserId), "access_token");
                if (TextUtils.isEmpty(token)) {
                    throw new SdkException("facebook authorize failed for " + facebookUserId);
                }
                // Stored before the login attempt, so the token stays kept for this user even when
                // the login below fails.
                GuestAccount.setAccessToken(facebookUserId, token);
                String openId = LoginUtil.loginWithToken(token, LOGIN_TYPE_FACEBOOK);
                // A failed login answers the last login's openid, kept with another token.
                if (TextUtils.isEmpty(openId) || !token.equals(LoginUtil.getAccessToken())) {
                    throw new SdkException("login with the facebook token failed");
                }
                // The user carries the token the login was made with.
                GomoUser user = new GomoUser(openId);
                user.setAccessToken(token);
                sHandler.post(() -> done.onSuccess(user));
            } catch (Exception e) {
                // Every failure, whether thrown here or by the calls above, reaches the game's
                // onError on the main thread.
                sHandler.post(() -> done.fail(e));
            }
        });
    }

    /** A sign-in asking for permissions; its result goes to job. */
    private static void logIn(Activity activity, List<String> permissions, boolean publish, Job<AccessToken> job) {
        LoginManager manager = LoginManager.getInstance();
        // Registered before the login starts, so the result delivered through loginResultHandler
        // reaches this job.
        manager.registerCallback(sCallbackManager, job);
        if (publish) {
            manager.logInWithPublishPermissions(activity, permissions);
        } else {
            manager.logInWithReadPermissions(activity, permissions);
        }
    }

    private static Job<AccessToken> permissionJob(FacebookPermissionRequestCallback c) {
        return new Job<>(c, t -> c.onSuccess(t.getPermissions()), () -> c.onCancel(), e -> c.onError(e));
    }

    private static Job<String> shareJob(FacebookShareCallback c) {
        return new Job<>(c, r -> c.onSuccess(r), () -> c.onCancel(), e -> c.onError(e));
    }

    private static void show(Activity activity, ShareContent content, Job<String> job) {
        // Each call creates a new dialog and registers its job on the shared manager, so the
        // result also arrives through loginResultHandler.
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(sCallbackManager, job);
        dialog.show(content);
    }

    /** One job's outcomes, the same three for the five callback types; a null callback hears none. */
    private static final class Job<T> implements FacebookCallback<T> {
        /**
         * Only tested for null; the lambdas passed in already capture the typed callback, which
         * lets one class serve all five interfaces.
         */
        private final Object callback;
        private final Consumer<T> success;
        private final Runnable cancel;
        private final Consumer<Exception> error;

        Job(Object callback, Consumer<T> success, Runnable cancel, Consumer<Exception> error) {
            this.callback = callback;
            this.success = success;
            this.cancel = cancel;
            this.error = error;
        }

        @Override
        public void onSuccess(T result) {
            if (callback != null) success.accept(result);
        }

        @Override
        public void onCancel() {
            if (callback != null) cancel.run();
        }

        @Override
        public void onError(FacebookException e) {
            // Facebook errors take the same path as the exceptions raised by this class's worker
            // tasks.
            fail(e);
        }

        void fail(Exception e) {
            // Logged even when the callback is null, so a failure always leaves a log line.
            SdkLogger.logError("facebook: " + e);
            if (callback != null) error.accept(e);
        }
    }
}
