/*
 * Exercises GameActivity through the entry points Unity calls: sendMessage, postMessage, pay, the
 * Fw native-ad methods and the lifecycle. Outcomes are checked through lines TestSupport logs
 * under "Unity", "AdSdkApi", "AbtestSdk" and "StatisticsManager", through toasts and through the
 * banner frame. start resets the static ad state a previous test may have left, builds
 * GameActivity and waits until the guest open id is set and AdManager's private sdkReady flag is
 * true. told and count match logged messages by code and first argument. idle advances the main
 * looper's clock so posted and delayed work runs. tearDown finishes the controller unless a test
 * already did and set it to null.
 */
package com.valrelor.raccoonrescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.valrelor.raccoonrescue.abtest.AbTestConfig;
import com.valrelor.raccoonrescue.ad.AdManager;
import com.valrelor.raccoonrescue.ad.video.VideoAdManager;
import com.valrelor.raccoonrescue.core.GameHandler;
import com.valrelor.raccoonrescue.ui.ClipLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.billing.PlayBillingStandIn;
import testsupport.PlayBilling;
import testsupport.TestSupport;

/** The game's jobs through GameActivity's entry points, as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    /**
     * Kept so tearDown and lifecycle tests can drive the activity; null once a test has destroyed
     * it itself.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    /** GameActivity started against the stand-in server, ads set up by the app's own start, the guest logged in. */
    private GameActivity start() {
        // The server must be up before the activity starts, because the guest login runs during
        // start.
        TestSupport.startServer();
        // Singletons a test that left its activity alive may still hold.
        AdManager.reset();
        VideoAdManager.clearInstance();
        AdManager.switchAdToast = false;
        UnityPlayerActivity.adShowing = false;
        UnityPlayerActivity.nativeAds.clear();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        // Both must hold: the login sets openId, and the ad SDK setup runs in the background.
        TestSupport.waitUntil(() -> game.openId != null && adSdkReady());
        return game;
    }

    /** Whether AdManager.init has set the ad SDK up, as GameApplication's background setup does. */
    private static boolean adSdkReady() {
        try {
            // Reads a private static field by name; a missing or renamed field fails the test with
            // AssertionError.
            Field ready = AdManager.class.getDeclaredField("sdkReady");
            ready.setAccessible(true);
            return ready.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the activity and set controller to null.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Whether the game told Unity's AdManager this code with this first argument. */
    private static boolean told(int what, int arg1) {
        return count(what, arg1) > 0;
    }

    private static long count(int what, int arg1) {
        // For what 4305 and arg1 6460 the prefix is AdManager.HandleMessage
        // {"what":4305,"arg1":6460, and the trailing comma stops 6460 from also matching 64600.
        String key = "AdManager.HandleMessage {\"what\":" + what + ",\"arg1\":" + arg1 + ",";
        return TestSupport.logs("Unity").stream().filter(m -> m.startsWith(key)).count();
    }

    private void idle(int seconds) {
        // Moves Robolectric's main-looper clock forward and runs everything that falls due,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private FrameLayout banner() {
        return game.findViewById(R.id.banner);
    }

    @Test
    public void splashBarRunsToFullThenHides() {
        start();
        ClipLayout clip = game.findViewById(R.id.splash_clip);
        List<Rect> clips = new ArrayList<>();
        // Every clipRect call is recorded as a copy of its rectangle, so the clips the layout sets
        // can be compared afterwards.
        Canvas canvas = new Canvas() {
            @Override
            public boolean clipRect(Rect r) {
                return clips.add(new Rect(r));
            }
        };
        // A ClipLayout not taken from the splash sets no clip at all.
        new ClipLayout(game).draw(canvas);
        assertTrue(clips.isEmpty());
        idle(1);
        // progressBounds is the whole bar; after one second the clip's right edge is still short
        // of it.
        Rect full = game.splashScreen.progressBounds;
        clip.draw(canvas);
        // Creeping toward at most 0.9 of the bar.
        assertTrue(full.width() > 0 && clips.get(0).right < full.right);
        // Once readyToHideSplashScreen is called, one second is enough for a single clip equal to
        // the full bar.
        game.readyToHideSplashScreen(0.5f);
        idle(1);
        clips.clear();
        clip.draw(canvas);
        assertEquals(List.of(full), clips);
        // Hiding removes the splash from the view tree, and the clip's parent is detached from its
        // own parent too.
        game.hideSplashScreen();
        idle(1);
        assertNull(game.findViewById(R.id.splash_clip));
        assertNull(clip.getParent().getParent());
    }

    @Test
    public void splashStopsWhenHiddenEarlyOrDestroyed() {
        start();
        // Hiding early freezes progress: its value does not change over the next second.
        game.hideSplashScreen();
        idle(1);
        float left = game.splashScreen.progress;
        idle(1);
        assertEquals(left, game.splashScreen.progress, 0);
        // The splash is shown again, and destroying the activity must also stop its progress.
        game.showSplash(R.layout.splash);
        idle(1);
        controller.pause().stop().destroy();
        controller = null;
        left = game.splashScreen.progress;
        idle(1);
        assertEquals(left, game.splashScreen.progress, 0);
    }

    @Test
    public void bannerLoadsShowsAndCloses() {
        start();
        // Code 4300 for 6460 is answered with 4305 for 6460; the show is posted with a 100 ms
        // delay, so a one-second idle is needed before it runs.
        game.sendMessage(4300, 6460, 0);
        TestSupport.waitUntil(() -> told(4305, 6460));
        game.postMessage(4301, 6460, 0, 100);
        idle(1);
        // After the show, 4306 is reported and the banner frame holds an AdView; 4302 then brings
        // 4307 and empties the frame.
        TestSupport.waitUntil(() -> told(4306, 6460));
        assertTrue(banner().getChildAt(0) instanceof AdView);
        game.sendMessage(4302, 6460, 0);
        TestSupport.waitUntil(() -> told(4307, 6460));
        assertEquals(0, banner().getChildCount());
    }

    @Test
    public void fullscreenShowReportsShownAndClosedWithToastWhenSwitchedOn() {
        start();
        // Code 15 with arg 1 and "switch_ad_toast" turns on the toast that names the ad source
        // when an ad is shown.
        game.sendMessage(15, 1, 0, "switch_ad_toast");
        game.sendMessage(4300, 6464, 0);
        TestSupport.waitUntil(() -> told(4305, 6464));
        game.sendMessage(4301, 6464, 0);
        // A fullscreen show is followed by both 4306 and 4307 for the same id.
        TestSupport.waitUntil(() -> told(4306, 6464) && told(4307, 6464));
        assertEquals("showAd: facebook", ShadowToast.getTextOfLatestToast());
        // Code 21 shows the given text as a toast once the main looper runs.
        game.sendMessage(21, 0, 0, "Level cleared");
        idle(0);
        assertEquals("Level cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeBannerShowsAndItsCloseSends4313() {
        start();
        game.sendMessage(4300, 6461, 0);
        TestSupport.waitUntil(() -> told(4305, 6461));
        game.sendMessage(4301, 6461, 0);
        // The show places one view in the banner frame that carries a close button.
        TestSupport.waitUntil(() -> banner().getChildCount() == 1);
        View close = banner().findViewById(R.id.fake_banner_close);
        assertNotNull(close);
        close.performClick();
        // Clicking close reports 4313 with first argument 0 and empties the frame.
        TestSupport.waitUntil(() -> told(4313, 0));
        assertEquals(0, banner().getChildCount());
    }

    @Test
    public void rewardVideoReportsAndPlays() {
        start();
        // The start's own 4308 report is waited for first, so the later check for 4308 with arg1 7
        // cannot be met by it.
        TestSupport.waitUntil(() -> TestSupport.logs("Unity").stream().anyMatch(m -> m.contains("\"what\":4308")));
        game.sendMessage(4303, 7, 8);
        TestSupport.waitUntil(() -> told(4308, 7));
        // Code 4304 leads to both 4309 and 4310 being reported to Unity.
        game.sendMessage(4304, 7, 8);
        TestSupport.waitUntil(() -> TestSupport.logs("Unity").stream().anyMatch(m -> m.contains("\"what\":4310")));
        assertTrue(TestSupport.logs("Unity").stream().anyMatch(m -> m.contains("\"what\":4309")));
    }

    @Test
    public void rewardVideoOfflineWithNoneReadyShowsToast() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // An order naming no provider: no video is ever ready.
        app.getSharedPreferences("BubbleShooter", 0).edit().putString("video_choices", "9").commit();
        start();
        // With the network available and no video ready, nothing is toasted.
        game.sendMessage(4304, 7, 8);
        idle(0);
        assertNull(ShadowToast.getLatestToast());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the game treat the device as offline, so the request is
        // refused with the connect-network toast and 4308 is never sent for 7.
        shadowOf(cm).setActiveNetworkInfo(null);
        game.sendMessage(4303, 7, 8);
        game.sendMessage(4304, 7, 8);
        idle(0);
        assertEquals(app.getString(R.string.connect_network_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(told(4308, 7));
    }

    @Test
    public void nativeAdInfoForUnityThenViewMoreAdChoiceAndClose() throws Exception {
        start();
        // An id with no loaded ad yields an empty JSON object.
        assertEquals("{}", game.FwAdInfo(6641));
        game.sendMessage(4300, 6462, 0);
        TestSupport.waitUntil(() -> told(4305, 6462));
        // After a load, the ad's info is a JSON object with title, body, icon and adChoice fields
        // that all carry the ad id.
        JSONObject info = new JSONObject(game.FwAdInfo(6462));
        assertEquals("Sponsored 6462", info.getString("title"));
        assertTrue(info.getString("body").contains("6462"));
        assertTrue(info.getString("icon").endsWith("/6462/icon.png"));
        assertTrue(UnityPlayerActivity.adShowing);
        game.FwViewMore(6462);
        TestSupport.waitUntil(() -> TestSupport.logs("AdSdkApi").stream().anyMatch(m -> m.startsWith("click module=6462 ")));
        // The adChoice link from the info is opened as the data of the next started activity.
        game.FwAdChoiceUrlClick(6462);
        assertEquals(info.getString("adChoice"), shadowOf(game).getNextStartedActivity().getDataString());
        // Closing clears adShowing and makes the game load again, which shows up as a second 4305
        // for 6462.
        game.FwClose(6462);
        assertFalse(UnityPlayerActivity.adShowing);
        TestSupport.waitUntil(() -> count(4305, 6462) == 2);
    }

    @Test
    public void payNoAdsOnceThenOwnedAndLoginFirst() throws Exception {
        start();
        PlayBillingStandIn play = PlayBilling.connect();
        play.setPaying(true);
        game.sendMessage(10, 6460, 0, new View(game));
        game.pay(1);
        TestSupport.waitUntil(() -> shadowOf(game).getLastIntentSenderRequest() != null);
        Object request = shadowOf(game).getLastIntentSenderRequest();
        // The result goes through GameActivity's own onActivityResult with request code 4369, and
        // success is reported to Unity as 4005 with first argument 1.
        game.onActivityResult(4369, Activity.RESULT_OK, play.purchaseResult());
        TestSupport.waitUntil(() -> told(4005, 1));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game);
        // The purchase is stored in default preferences, 4307 is sent for 6461 and 6465, and the
        // banner frame is emptied.
        assertTrue(prefs.getBoolean("IS_NO_ADS", false));
        assertTrue(told(4307, 6461) && told(4307, 6465));
        assertEquals(0, banner().getChildCount());

        // A second purchase of an item already owned only toasts, without opening Play.
        game.pay(1);
        idle(0);
        assertEquals("You already own this item", ShadowToast.getTextOfLatestToast());
        String openId = game.openId;
        game.openId = null;
        // With open id cleared, pay logs the guest in first and gets the same id back; the last
        // intent sender request is the same object, so no new purchase was launched.
        game.pay(2);
        TestSupport.waitUntil(() -> game.openId != null);
        assertEquals(openId, game.openId);
        assertSame(request, shadowOf(game).getLastIntentSenderRequest());
    }

    @Test
    public void buyChannelLoadsTheFourAbConfigs() throws Exception {
        // The private static retry count is set to 0 through reflection, both before start and
        // again before the second round.
        Field retries = AbTestConfig.class.getDeclaredField("choiceRetries");
        retries.setAccessible(true);
        retries.setInt(null, 0);
        start();
        SharedPreferences prefs = game.getSharedPreferences("BubbleShooter", 0);
        // The start's own requests, for the stored channel, come first.
        TestSupport.waitUntil(() -> game.IsShowRate() && "4,1,5".equals(prefs.getString("video_choices", "")));
        UnityPlayerActivity.showRate = false;
        // The stored choices and prefixes are removed so the second round must load them again.
        prefs.edit().remove("video_choices").remove("video_id_prefix1").remove("video_id_prefix4").remove("video_id_prefix5").commit();
        retries.setInt(null, 0);

        // Code 17 carries the buy channel and goes to every live handler.
        GameHandler.dispatch(17, 0, 0, "gp_test");
        TestSupport.waitUntil(() -> game.IsShowRate() && "4,1,5".equals(prefs.getString("video_choices", ""))
                && prefs.contains("video_id_prefix1") && prefs.contains("video_id_prefix4") && prefs.contains("video_id_prefix5"));
        assertEquals("gp_test", GameApplication.getBuyChannel());
        for (int sid : new int[] {395, 382, 376, 178})
            assertTrue(TestSupport.logs("AbtestSdk").contains("getAbTestConfig is called : sid = " + sid + " channel is gp_test"));
        assertTrue(TestSupport.logs("StatisticsManager").stream().anyMatch(r -> r.startsWith("101 ") && r.contains("||gp_test||abtest_id||")));
    }

    @Test
    public void foregroundAfterLongAbsenceAsksForAdAndBackgroundUploadsLevelTime() throws Exception {
        start();
        controller.pause().stop();
        // Stopping the activity uploads a level-time statistic.
        assertTrue(TestSupport.logs("StatisticsManager").stream().anyMatch(r -> r.startsWith("101 ") && r.contains("||bs_level_time||")));
        // The tracker reads the wall clock, which Robolectric leaves running: move its stop time back.
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        Object tracker = ((List<?>) callbacks.get(game.getApplication())).stream()
                .filter(c -> c instanceof GameApplication.ForegroundTracker).findFirst().get();
        Field stopped = GameApplication.ForegroundTracker.class.getDeclaredField("backgroundTime");
        stopped.setAccessible(true);
        // Moving the stop time back by 10000 ms makes a 10-second absence, which must not ask for
        // 6463.
        stopped.setLong(tracker, stopped.getLong(tracker) - 10000);
        controller.restart().resume();
        idle(0);
        assertFalse(told(4305, 6463));
        controller.pause().stop();
        // Each stop records a fresh time, so this makes a 31-second absence, which is answered
        // with 4305 for 6463; the cut-off lies between those two absences.
        stopped.setLong(tracker, stopped.getLong(tracker) - 31000);
        controller.restart().resume();
        TestSupport.waitUntil(() -> told(4305, 6463));
    }

    @Test
    public void bthsGivesHexAndHiddenStringsStayAsGiven() throws Exception {
        start();
        // Each byte becomes two lowercase hex digits, so -1 gives ff and -128 gives 80.
        assertEquals("00ff7f80", game.bths(new byte[] {0, -1, 127, -128}));
        byte[] data = {1, 2};
        // dt hands back the very same array and sds the same string.
        assertSame(data, game.dt(data, "key"));
        assertEquals("abc", game.sds("abc"));
        // getMethod only finds public methods, so isHost must stay public.
        assertNotNull(GameActivity.class.getMethod("isHost"));
    }
}
