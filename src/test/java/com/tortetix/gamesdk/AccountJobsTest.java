/*
 * Robolectric tests that drive the SDK's static entry points against a local game server started
 * before each test. They cover guest login, daily foreground reports, feedback, cloud backups,
 * configs, the rating guide, purchase delivery and promo codes. Tests that point the SDK somewhere
 * else, such as a closed port, a capture server or an empty-JSON server, call
 * TestSupport.startServer in finally, and they rely on it to point the SDK back at a live server
 * for later tests. The nested Rec turns every callback answer into a string in arrival order, so a
 * test reads answers by their position.
 */
package com.tortetix.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;
import com.tortetix.gamesdk.account.guest.GuestAccount;
import com.tortetix.gamesdk.account.login.LoginUtil;
import com.tortetix.gamesdk.common.bean.GomoUser;
import com.tortetix.gamesdk.common.bean.OrderInfo;
import com.tortetix.gamesdk.net.HttpApi;
import com.tortetix.gamesdk.pay.callback.DeliveryListener;
import com.tortetix.gamesdk.pay.callback.PatcherListener;
import com.tortetix.gamesdk.storage.PreferencesHelper;
import com.tortetix.gamesdk.widget.GuideDialog;
import com.valrelor.raccoonrescue.R;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.GameServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Started in setUp; closedHosts reads its port and hosts string and rewrites them.
     */
    private GameServer server;
    private Application app;

    /** Records every answer of the SDK's callbacks, and whether all came on the main thread. */
    static class Rec implements BackupCallback, FeedbackListener, ConfigCallback, DeliveryListener, PatcherListener {
        /**
         * Written by whichever thread calls back while the test thread reads it in await, hence a
         * copy-on-write list and a volatile flag.
         */
        final List<String> got = new CopyOnWriteArrayList<>();
        volatile boolean onMain = true;

        void add(String s) {
            // The &= makes the flag sticky: a single answer off the main looper leaves it false
            // for the rest of the test, so one check of onMain at the end covers every answer.
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            got.add(s);
        }

        /**
         * n is 1-based and counts all answers so far, not new ones: await(2) after await(1) waits
         * for the second answer, and get(n - 1) returns it.
         */
        String await(int n) {
            TestSupport.waitUntil(() -> got.size() >= n);
            return got.get(n - 1);
        }

        public void onSuccess() { add("ok"); }
        public void onSuccess(String r) { add("ok " + r); }
        public void onSuccess(String type, OrderInfo o) { add("ok " + type + " " + o.getSku()); }
        public void onFailure(Exception e) { add("fail " + e.getMessage()); }
        public void onFailure(int code, Exception e) { add("fail " + code); }
        public void onFailure(int code, String msg) { add("fail " + code); }
        public void onFailure(String code, Exception e) { add("fail " + code); }
    }

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /** The SDK's hosts at a port nothing listens on. */
    private String closedHosts() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        return server.hosts().replace(":" + server.getPort(), ":" + port);
    }

    /**
     * Sleeps first so background work has time to post its results, then runs everything queued on
     * the main looper, so callbacks posted to the main thread actually run.
     */
    private static void idleFor(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guestLoginKeepsOnePlayerAndFallsBackToTheStoredOpenId() throws Exception {
        // With no server reachable, guest login still returns a user, but its open id and token
        // are empty, and loginStatus is false for the empty id.
        String hosts = closedHosts();
        System.setProperty("gamesdk.hosts", hosts);
        GomoUser none = GameSdkApi.guestLogin();
        assertEquals("", none.getOpenId());
        assertEquals("", none.getAccessToken());
        assertFalse(GameSdkApi.loginStatus(""));

        // Restarting the server points the SDK at a live host again, so this login creates a real
        // player whose open id starts with "p".
        TestSupport.startServer();
        GomoUser user = GameSdkApi.guestLogin();
        assertTrue(user.getOpenId().startsWith("p"));
        assertFalse(user.getAccessToken().isEmpty());
        // After init, guestlogin returns the stored open id, and a second guestLogin keeps the
        // same token, so the device stays one player.
        GameSdkApi.init(app);
        assertEquals(user.getOpenId(), GameSdkApi.guestlogin());
        assertEquals(user.getAccessToken(), GameSdkApi.guestLogin().getAccessToken());
        assertTrue(GameSdkApi.loginStatus(user.getOpenId()));
        assertFalse(GameSdkApi.loginStatus("p-someone-else"));

        // A token the server refuses keeps the stored login.
        assertEquals(user.getOpenId(), LoginUtil.loginWithToken("unknown-token", 1));
        // The stored token is also unchanged; the refused login does not clear it.
        assertEquals(user.getAccessToken(), LoginUtil.getAccessToken());

        // Breaking the network again after a successful login shows that guestlogin falls back to
        // the stored open id instead of returning an empty one.
        System.setProperty("gamesdk.hosts", hosts);
        try {
            assertEquals(user.getOpenId(), GameSdkApi.guestlogin());
        } finally {
            TestSupport.startServer();
        }
    }

    @Test
    public void foregroundReportsTheOpenIdAtMostFiveTimesADay() throws Exception {
        // Makes sure a player exists, so the report has an open id to send.
        String openId = GameSdkApi.guestlogin();
        List<String> posts = new CopyOnWriteArrayList<>();
        // Captures each request in posts, and the asserted form "<path> <body>" below relies on
        // that format; finally stops it and restarts the normal server.
        HttpServer capture = TestSupport.answerEmptyJson(posts);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        try {
            // One setup, pause and stop cycle brings the app to the foreground once, which
            // triggers the report.
            Robolectric.buildActivity(Activity.class).setup().pause().stop();
            // GOGAME_UP_COUNTS rising above zero marks a finished report; idling after that lets
            // every post land before they are counted.
            TestSupport.waitUntil(() -> prefs.getInt("GOGAME_UP_COUNTS", 0) > 0);
            idleFor(300);
            int sent = posts.size();
            assertTrue(sent > 0);
            for (String post : posts) {
                assertEquals("/ua/statis {\"openid\":\"" + openId + "\"}", post);
            }
            // A return within five minutes of the last report sends nothing.
            Robolectric.buildActivity(Activity.class).setup().pause().stop();
            idleFor(300);
            assertEquals(sent, posts.size());
            // Five successful reports use up the day; a new day starts a new count.
            prefs.edit().putInt("GOGAME_UP_COUNTS", 5).putLong("GOGAME_UP_TIME", 0).commit();
            Robolectric.buildActivity(Activity.class).setup().pause().stop();
            idleFor(300);
            assertEquals(sent, posts.size());
            // today % 28 + 1 always gives a day from 1 to 28 that differs from today: day 5 gives
            // 6, day 28 gives 1 and day 31 gives 4. Stored as the last report day, it makes the
            // SDK see a new day and start a new count.
            int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            prefs.edit().putInt("GOGAME_UP_DAY", today % 28 + 1).commit();
            // setup alone is enough to report here; the wait passes once any post beyond the
            // earlier ones arrives.
            Robolectric.buildActivity(Activity.class).setup();
            TestSupport.waitUntil(() -> posts.size() > sent);
        } finally {
            capture.stop(0);
            TestSupport.startServer();
        }
    }

    @Test
    public void feedbackReachesTheServer() {
        // Logging is on so the HttpClient log line can be checked; finally switches it off again
        // for the other tests.
        GameSdkApi.enableLog(true);
        try {
            Rec rec = new Rec();
            GameSdkApi.feedback(Collections.singletonList("crash"), "It froze", "me@example.com", rec);
            assertEquals("ok", rec.await(1));
            // The request must appear in the log with the feedback path and a status ending in "->
            // 200".
            assertTrue(TestSupport.logs("HttpClient").stream().anyMatch(m -> m.contains("/feedback?") && m.endsWith("-> 200")));
        } finally {
            GameSdkApi.enableLog(false);
        }
    }

    @Test
    public void backupComesBackAndAnUnknownTokenGetsTheServersCode() throws Exception {
        // Clearing the Facebook token first makes these calls use the guest login's token.
        AccessToken.setCurrentAccessToken(null);
        String openId = GameSdkApi.guestlogin();
        JSONObject save = new JSONObject().put("level", 7);
        Rec rec = new Rec();
        // Saves the JSON under key save1 at version 3.
        GameSdkApi.backupData(openId, "save1", 3, save, rec);
        assertTrue(rec.await(1).startsWith("ok"));
        GameSdkApi.getBackupData("save1", rec);
        // substring(3) strips Rec's "ok " prefix and leaves the server's JSON reply; the saved
        // item is the first entry of its data array, with its content held as a string.
        JSONObject item = new JSONObject(rec.await(2).substring(3)).getJSONArray("data").getJSONObject(0);
        assertEquals(save.toString(), item.getString("content"));
        assertEquals(3, item.getInt("version"));
        assertTrue(rec.onMain);

        // A live Facebook session uses the token stored for that user.
        GuestAccount.setAccessToken("fb-42", "unknown-token");
        // A token that expires at Long.MAX_VALUE keeps the session live. The token stored for
        // fb-42 is one the server refuses, so the server's 401 reaches the callback as "fail 401".
        AccessToken.setCurrentAccessToken(new AccessToken("fb-42", Collections.emptyList(), new java.util.Date(Long.MAX_VALUE)));
        try {
            GameSdkApi.getBackupData("save1", rec);
            assertEquals("fail 401", rec.await(3));
        } finally {
            // Cleared in finally so the live session does not carry into other tests.
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void configsAndRatingGuideAskUntilRated() throws Exception {
        Rec rec = new Rec();
        // The reply holds only the requested key, in Rec's "ok <json>" form.
        GameSdkApi.getConfigs("is_open_rating_guide", rec);
        assertEquals("ok {\"is_open_rating_guide\":true}", rec.await(1));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The guide appears asynchronously, hence the wait until the latest dialog is a
        // GuideDialog.
        GameSdkApi.ratingGuide(activity, "com.example.game");
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof GuideDialog);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button closes the dialog without starting the store screen; because the
        // player has not rated, the next call asks again.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertFalse(first.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        GameSdkApi.ratingGuide(activity, "com.example.game");
        // Waiting for a dialog other than the first proves that a new guide was shown.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != first);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(second instanceof GuideDialog);
        // The positive button opens the store page for the package and stores isRated as true in
        // the SDK preferences.
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertFalse(second.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.game", store.getDataString());
        assertTrue(PreferencesHelper.getInstance(app).getBoolean("isRated", false));

        // Once the player has rated, no guide is shown: after idling, the latest dialog is still
        // the second one.
        GameSdkApi.ratingGuide(activity, "com.example.game");
        idleFor(500);
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void faqAddressCarriesClientDeviceAndTime() {
        // Expected form: the configured client id, the URL-encoded device JSON (%7B%22 is an
        // encoded opening brace and quote), and a trailing numeric timestamp.
        String url = GameSdkApi.getFAQAddress();
        assertTrue(url, url.startsWith("https://api.example/faq?client_id=raccoonrescue-client&device=%7B%22"));
        assertTrue(url, url.matches(".*&timestamp=\\d+$"));
    }

    @Test
    public void deliveryAnswersOnTheMainThread() throws Exception {
        String openId = GameSdkApi.guestlogin();
        String product = "com.gomogame.bubbleshooter.coins35";
        String pkg = app.getPackageName();
        // Preorders and verifies straight through HttpApi, passing the preorder reply's
        // verificationId to verify, so the server holds a verified order for delivery to find.
        String vid = new JSONObject(HttpApi.preorderPayment(openId, pkg, product).getBody()).optJSONObject("data").optString("verificationId");
        assertTrue(HttpApi.verifyPayment("GPA.1", openId, pkg, product, "purchase-1", "USD", vid).getBody().contains("SUCCESS"));
        Rec rec = new Rec();
        // The verified purchase token delivers, while an unknown one gets the "order not verified"
        // failure.
        GameSdkApi.delivery("GPA.1", "purchase-1", rec);
        assertEquals("ok", rec.await(1));
        GameSdkApi.delivery("GPA.2", "purchase-unknown", rec);
        assertEquals("fail order not verified", rec.await(2));
        assertTrue(rec.onMain);
    }

    @Test
    public void promoCodeRedeemsOnce() {
        String openId = GameSdkApi.guestlogin();
        Rec rec = new Rec();
        // The first redemption answers through the type-and-order overload with the reward type
        // and SKU; the second gets the code PATCH_CODE_HAS_CONSUMED.
        GameSdkApi.patcher("PC_RACCOON0005", openId, rec);
        assertEquals("ok noads com.gomogame.bubbleshooter.noads", rec.await(1));
        GameSdkApi.patcher("PC_RACCOON0005", openId, rec);
        assertEquals("fail PATCH_CODE_HAS_CONSUMED", rec.await(2));
        assertTrue(rec.onMain);
    }

    @Test
    public void repliesWithoutAnErrorResultReachTheListenerAsFailures() throws Exception {
        String openId = GameSdkApi.guestlogin();
        // Every request now gets empty JSON back, so replies carry neither a success result nor an
        // error result.
        HttpServer empty = TestSupport.answerEmptyJson(new CopyOnWriteArrayList<>());
        try {
            Rec rec = new Rec();
            GameSdkApi.delivery("GPA.1", "purchase-1", rec);
            // For delivery only the "fail " prefix is checked, while the promo code path must
            // report JSON_EXCEPTION.
            assertTrue(rec.await(1).startsWith("fail "));
            GameSdkApi.patcher("PC_RACCOON0005", openId, rec);
            assertEquals("fail JSON_EXCEPTION", rec.await(2));
            assertTrue(rec.onMain);
        } finally {
            empty.stop(0);
            TestSupport.startServer();
        }
    }

    @Test
    public void promoCodeDialogChecksTheFormatThenRedeemsAndCloses() throws Exception {
        String openId = GameSdkApi.guestlogin();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Rec rec = new Rec();
        GameSdkApi.enableLog(true);
        try {
            // The dialog is shown synchronously, so it is the latest dialog right after the call.
            GameSdkApi.patcherWithUI(activity, openId, rec);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            EditText field = dialog.findViewById(R.id.patchCode);
            // A malformed code is rejected locally: a toast appears, the dialog stays open, no
            // callback fires and no "consumption" request shows in the HTTP log.
            field.setText("PC_SHORT");
            dialog.findViewById(R.id.patcher).performClick();
            idleFor(300);
            assertEquals("please input right promo code", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            assertTrue(rec.got.isEmpty());
            assertFalse(TestSupport.logs("HttpClient").stream().anyMatch(m -> m.contains("consumption")));

            // A valid, unused code redeems: the patcher dialog closes, the dialog shown after it
            // is already closed as well, and the success toast is the latest one.
            field.setText("PC_RACCOON0006");
            dialog.findViewById(R.id.patcher).performClick();
            assertEquals("ok noads com.gomogame.bubbleshooter.noads", rec.await(1));
            assertFalse(dialog.isShowing());
            assertNotSame(dialog, ShadowDialog.getLatestDialog());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("You have successfully redeemed your code.", ShadowToast.getTextOfLatestToast());
        } finally {
            GameSdkApi.enableLog(false);
        }
    }

    @Test
    public void enableTestNeedsInitThenToastsAndSetsTheFlag() {
        try {
            // With no context, enableTest shows no toast and leaves the flag off; finally restores
            // sContext and switches test mode off.
            GameSdkApi.sContext = null;
            GameSdkApi.enableTest(true);
            assertEquals(0, ShadowToast.shownToastCount());
            assertFalse(GameSdkApi.isTest());

            GameSdkApi.sContext = app;
            GameSdkApi.enableTest(true);
            // With a context set, the same call shows the toast and sets the flag.
            assertEquals("测试环境", ShadowToast.getTextOfLatestToast());
            assertTrue(GameSdkApi.isTest());
        } finally {
            GameSdkApi.sContext = app;
            GameSdkApi.enableTest(false);
        }
    }
}
