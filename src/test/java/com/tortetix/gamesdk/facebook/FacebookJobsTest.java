/*
 * Robolectric tests for the SDK's Facebook calls: login, logout, permission requests, link and
 * photo shares, invites, the page link, friends who play, and backups while signed in. Each call
 * starts a screen for result on the test activity. answer() plays the user's part by taking that
 * started intent and passing its request code, a result code and data to facebookResultHandler,
 * and the callback fires only after that. setUp starts the server and logs out of Facebook, so
 * every test begins signed out.
 */
package com.tortetix.gamesdk.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.facebook.FacebookActivity;
import com.tortetix.gamesdk.BackupCallback;
import com.tortetix.gamesdk.GameSdkApi;
import com.tortetix.gamesdk.account.guest.GuestAccount;
import com.tortetix.gamesdk.account.login.LoginUtil;
import com.tortetix.gamesdk.common.bean.GomoUser;
import com.tortetix.gamesdk.facebook.callback.FacebookGetFriendsCallback;
import com.tortetix.gamesdk.facebook.callback.FacebookInviteCallback;
import com.tortetix.gamesdk.facebook.callback.FacebookLoginCallback;
import com.tortetix.gamesdk.facebook.callback.FacebookPermissionRequestCallback;
import com.tortetix.gamesdk.facebook.callback.FacebookShareCallback;
import com.tortetix.gamesdk.net.HttpApi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {
    /**
     * Used both as the signed-in user and as the prefix expected on post ids.
     */
    private static final String ME = FacebookActivity.DEFAULT_USER_ID;
    private Activity activity;

    /** What the SDK told the game, for any of the five callbacks. */
    static class Rec implements FacebookLoginCallback, FacebookPermissionRequestCallback, FacebookShareCallback,
            FacebookInviteCallback, FacebookGetFriendsCallback, BackupCallback {
        /**
         * Holds whichever success value came last; each use site casts it to the type its call
         * returns.
         */
        volatile Object result;
        volatile boolean cancelled;
        volatile Exception error;

        public void onSuccess(GomoUser u) {
            result = u;
        }

        public void onSuccess(Set<String> p) {
            result = p;
        }

        public void onSuccess(String s) {
            result = s;
        }

        public void onSuccess(Map<String, String> m) {
            result = m;
        }

        public void onCancel() {
            cancelled = true;
        }

        public void onError(Exception e) {
            error = e;
        }

        public void onFailure(int code, Exception e) {
            error = e;
        }

        /**
         * Returns once any outcome is set; the fields are never cleared, so each Rec serves one
         * call.
         */
        Rec await() {
            TestSupport.waitUntil(() -> result != null || cancelled || error != null);
            return this;
        }
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameSdkApi.facebookLogout();
    }

    /** Answers the sign-in or share screen the activity started last, as its user would. */
    private Intent answer(int resultCode, Intent data) {
        // Must run after the SDK has started its screen; getNextStartedActivityForResult consumes
        // that screen, so each answer handles exactly one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Passes the screen's own request code back so the SDK routes the result to the pending
        // call.
        GameSdkApi.facebookResultHandler(started.requestCode, resultCode, data);
        return started.intent;
    }

    /**
     * RESULT_OK with EXTRA_USER_ID set to the given id acts as that user signing in; the GomoUser
     * from the callback is returned.
     */
    private GomoUser login(String facebookUser) {
        Rec r = new Rec();
        GameSdkApi.facebookLogin(activity, r);
        answer(Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_USER_ID, facebookUser));
        return (GomoUser) r.await().result;
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    @Test
    public void loginLinksTheSamePlayerEachTime() {
        GomoUser first = login(ME);
        // Logging in twice as the same Facebook user gives the same open id, the token is stored
        // under the Facebook user id, and a different Facebook user gets a different player.
        GomoUser again = login(ME);
        assertFalse(first.getOpenId().isEmpty());
        assertEquals(first.getOpenId(), again.getOpenId());
        assertEquals(first.getAccessToken(), GuestAccount.getAccessToken(ME));
        assertEquals(first.getOpenId(), LoginUtil.getOpenId());
        assertNotEquals(first.getOpenId(), login("200000000000001").getOpenId());
    }

    @Test
    public void loginCancelAndFailureReachTheCallback() {
        Rec cancelled = new Rec();
        GameSdkApi.facebookLogin(activity, cancelled);
        // RESULT_CANCELED reaches onCancel.
        answer(Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.await().cancelled);
        Rec failed = new Rec();
        GameSdkApi.facebookLogin(activity, failed);
        // RESULT_FIRST_USER is neither OK nor cancelled, so it reaches onError with no result and
        // leaves no session, and no permission check passes.
        answer(Activity.RESULT_FIRST_USER, null);
        assertTrue(failed.await().error != null && failed.result == null);
        assertFalse(GameSdkApi.checkFacebookPermissions(list("public_profile")));
    }

    @Test
    public void logoutEndsTheFacebookSession() {
        login(ME);
        // The default login grants public_profile and user_friends, and logout removes both.
        assertTrue(GameSdkApi.checkFacebookPermissions(list("public_profile", "user_friends")));
        GameSdkApi.facebookLogout();
        assertFalse(GameSdkApi.checkFacebookPermissions(list("public_profile")));
    }

    @Test
    public void permissionRequestsAddToTheSession() {
        login(ME);
        assertFalse(GameSdkApi.checkFacebookPermissions(list("email")));
        Rec read = new Rec();
        // Read permissions granted on RESULT_OK join the ones already held, so the returned set
        // holds email and public_profile; the permission check passes only when every listed
        // permission is held.
        GameSdkApi.facebookReadPermissionsRequest(activity, list("email"), read);
        answer(Activity.RESULT_OK, null);
        assertTrue(((Set<?>) read.await().result).containsAll(list("email", "public_profile")));
        assertTrue(GameSdkApi.checkFacebookPermissions(list("email", "public_profile")));
        assertFalse(GameSdkApi.checkFacebookPermissions(list("email", "publish_actions")));
        Rec publish = new Rec();
        // Publish permissions are requested separately but join the same session.
        GameSdkApi.facebookPublishPermissionsRequest(activity, list("publish_actions"), publish);
        answer(Activity.RESULT_OK, null);
        assertTrue(((Set<?>) publish.await().result).contains("publish_actions"));
        assertTrue(GameSdkApi.checkFacebookPermissions(list("email", "publish_actions")));
    }

    @Test
    public void cancelledPermissionRequestGrantsNothing() {
        login(ME);
        Rec cancelled = new Rec();
        // A cancelled request adds nothing, and the permissions from login remain.
        GameSdkApi.facebookPublishPermissionsRequest(activity, list("publish_pages"), cancelled);
        answer(Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.await().cancelled);
        assertFalse(GameSdkApi.checkFacebookPermissions(list("publish_pages")));
        assertTrue(GameSdkApi.checkFacebookPermissions(list("user_friends")));
    }

    @Test
    public void shareLinkPostsForTheSignedInUser() {
        login(ME);
        Rec r = new Rec();
        GameSdkApi.facebookShare(activity, "Raccoon", "Rescue", "https://game.example/r", "https://game.example/r.png", r);
        Intent screen = answer(Activity.RESULT_OK, null);
        // The share screen's intent carries the link as its "url" extra, and the returned post id
        // begins with the user id and an underscore.
        assertEquals("https://game.example/r", screen.getStringExtra("url"));
        assertTrue(((String) r.await().result).startsWith(ME + "_"));
    }

    @Test
    public void shareBitmapPostsThePhoto() {
        login(ME);
        Rec r = new Rec();
        GameSdkApi.facebookShareBitmap(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), r);
        Intent screen = answer(Activity.RESULT_OK, null);
        // A bitmap share marks its screen with type "photo".
        assertEquals("photo", screen.getStringExtra("type"));
        assertTrue(((String) r.await().result).startsWith(ME + "_"));
    }

    @Test
    public void inviteSendsTheAppInvite() {
        login(ME);
        Rec r = new Rec();
        GameSdkApi.facebookInvite(activity, "https://game.example/app", null, r);
        Intent screen = answer(Activity.RESULT_OK, null);
        // The invite screen gets the app link as its "app_link_url" extra and answers with a
        // string.
        assertEquals("https://game.example/app", screen.getStringExtra("app_link_url"));
        assertTrue(r.await().result instanceof String);
    }

    @Test
    public void shareAndInviteReportErrorsAndCancel() {
        Rec signedOut = new Rec();
        // Signed out, share fails at once through onError and starts no screen.
        GameSdkApi.facebookShare(activity, "t", "s", "https://game.example/r", null, signedOut);
        assertTrue(signedOut.await().error != null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        login(ME);
        Rec cancelled = new Rec();
        GameSdkApi.facebookInvite(activity, "https://game.example/app", null, cancelled);
        answer(Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.await().cancelled);
        // With a null callback, the share result must come back without throwing.
        GameSdkApi.facebookShare(activity, "t", "s", "https://game.example/r", null, null);
        answer(Activity.RESULT_OK, null);
    }

    @Test
    public void facebookPageOpensTheAppWhenInstalledElseTheWeb() {
        GameSdkApi.facebookPage(activity, "12345");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.facebook.com/12345", web.getDataString());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(app);
        GameSdkApi.facebookPage(activity, "12345");
        assertEquals("fb://page/12345", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void getFriendsGivesTheFriendsWhoPlay() throws Exception {
        String playing = "100000000000002";
        // Makes a second Facebook user a player straight through HttpApi: authorizing gives a
        // token, and that token gives the player's open id.
        String token = new JSONObject(HttpApi.authorizeFacebook("facebook", playing).getBody()).getString("access_token");
        String openId = new JSONObject(HttpApi.fetchOpenId(token).getBody()).getString("openid");
        login(ME);
        Rec r = new Rec();
        GameSdkApi.facebookGetFriends(r);
        // The result maps each playing friend's Facebook id to that friend's open id.
        assertEquals(Map.of(playing, openId), r.await().result);
    }

    @Test
    public void getFriendsNeedsASignedInUserAndMayFindNone() {
        Rec signedOut = new Rec();
        GameSdkApi.facebookGetFriends(signedOut);
        // Signed out, getFriends errors, while a signed-in user with no playing friends gets an
        // empty map rather than an error.
        assertTrue(signedOut.await().error != null);
        login("300000000000001");
        Rec none = new Rec();
        GameSdkApi.facebookGetFriends(none);
        assertEquals(Map.of(), none.await().result);
    }

    @Test
    public void getBackupDataUsesTheFacebookUsersTokenWhileSignedIn() throws Exception {
        GomoUser user = login(ME);
        Rec saved = new Rec();
        // Saves under the Facebook player's open id. While signed in, getBackupData uses that
        // user's token and finds the save; after logout it uses the guest's token and gets a reply
        // without it.
        GameSdkApi.backupData(user.getOpenId(), "fb_save", 1, new JSONObject().put("level", 7), saved);
        assertTrue(saved.await().result != null);
        Rec signedIn = new Rec();
        GameSdkApi.getBackupData("fb_save", signedIn);
        assertTrue(((String) signedIn.await().result).contains("level"));
        GameSdkApi.facebookLogout();
        Rec guest = new Rec();
        GameSdkApi.getBackupData("fb_save", guest);
        assertFalse(((String) guest.await().result).contains("level"));
    }
}
