/*
 * Tests the message plumbing without GameActivity: AdManager as a registry of BaseMessageHandler
 * parts, GameHandler instances kept per Context on the main looper, and DeviceUtil's network and
 * process checks. Part records each init, release and message in the shared seen list and accepts
 * only its takes code, so the order of entries shows which part was asked. The tests idle the main
 * looper first so messages queued by the app's own start do not land in the lists.
 */
package com.valrelor.raccoonrescue.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.valrelor.raccoonrescue.util.BaseMessageHandler;
import com.valrelor.raccoonrescue.util.UnityMessageSender;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules the game's messages rest on: the per-Context handlers, the registry, the checks. */
@RunWith(RobolectricTestRunner.class)
public class MessageRoutingTest {
    private final List<String> seen = new ArrayList<>();

    /** Records what it is given; takes the codes it is told to take. */
    private class Part extends BaseMessageHandler {
        final String name;
        final int takes;

        Part(String name, int takes) {
            this.name = name;
            this.takes = takes;
        }

        @Override
        protected void initAds() {
            // Records whether hostActivity and messageSender were already set when initAds ran, so
            // register must set both before calling it.
            seen.add(name + " init " + (hostActivity != null) + " " + (messageSender != null));
        }

        @Override
        protected void releaseAds() {
            seen.add(name + " release");
        }

        @Override
        public boolean handleMessage(Activity activity, Message msg) {
            seen.add(name + " " + msg.what);
            // Returning true claims the message, and no later part is asked.
            return msg.what == takes;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rangesGoToTheirHandlerOthersToEachUntilTaken() {
        idle();   // the start's own messages
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        UnityMessageSender sender = (o, m, w, a1, a2, x) -> { };
        AdManager registry = new AdManager(activity, sender);
        // register calls initAds at once, so each part is initialised in registration order.
        registry.register(new Part("a", 7), 4300, 4400);
        registry.register(new Part("b", 9), 100, 200);
        assertEquals(List.of("a init true true", "b init true true"), seen);
        seen.clear();
        Context owner = new ContextWrapper(activity);
        GameHandler handler = GameHandler.create(owner, registry);
        handler.send(150, 0, 0);   // b's range, b refuses: nobody else is asked
        handler.send(7, 0, 0);     // taken by a
        handler.send(9, 0, 0);     // a refuses, b takes
        handler.send(12, 0, 0);    // nobody takes
        idle();
        // Codes inside a registered range go only to that range's part; other codes go to the
        // parts in order until one returns true.
        assertEquals(List.of("b 150", "a 7", "a 9", "b 9", "a 12", "b 12"), seen);
        seen.clear();
        // After release, a sent message reaches no part at all.
        registry.release();
        handler.send(7, 0, 0);
        idle();
        assertEquals(List.of("a release", "b release"), seen);
        // The handler is removed so this Context's registration does not reach the next test.
        GameHandler.destroy(owner);
    }

    @Test
    public void handlersPerContextDispatchDelayAndDestroy() {
        idle();
        Context app = RuntimeEnvironment.getApplication();
        Context one = new ContextWrapper(app), two = new ContextWrapper(app);
        // No handler exists for a Context until create is called for it.
        assertNull(GameHandler.get(one));
        List<String> got = new ArrayList<>();
        GameHandler h1 = GameHandler.create(one, m -> got.add("1:" + m.what + "," + m.arg1 + "," + m.arg2 + "," + m.obj));
        GameHandler.create(two, m -> got.add("2:" + m.what + "," + m.obj));
        assertSame(h1, GameHandler.get(one));
        assertSame(Looper.getMainLooper(), h1.getLooper());

        // dispatch sends to every Context's handler, so both lists receive 17.
        GameHandler.dispatch(17, 0, 0, "chan");
        h1.send(18, "id");
        // A delay of 1000 ms keeps the message out of a plain idle and lets it run only after the
        // clock moves one second.
        h1.sendDelayed(4300, 5, 6, "x", 1000);
        idle();
        assertTrue(got.containsAll(List.of("1:17,0,0,chan", "2:17,chan", "1:18,0,0,id")));
        assertFalse(got.contains("1:4300,5,6,x"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(got.contains("1:4300,5,6,x"));

        got.clear();
        h1.sendDelayed(4300, 1, 2, 1000);
        // Destroying drops the pending delayed message and takes the handler out of dispatch, so
        // only two receives "later".
        GameHandler.destroy(one);
        GameHandler.dispatch(17, 0, 0, "later");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(GameHandler.get(one));
        assertEquals(List.of("2:17,later"), got);
        GameHandler.destroy(two);
    }

    @Test
    public void networkAndProcessChecks() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with a connected active network.
        assertTrue(DeviceUtil.isNetworkAvailable(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A disconnected network and no active network both count as unavailable.
        assertFalse(DeviceUtil.isNetworkAvailable(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(DeviceUtil.isNetworkAvailable(app));

        assertTrue(DeviceUtil.isMainProcess(app) && DeviceUtil.shouldInitStatistics(app));
        ActivityManager.RunningAppProcessInfo remote = new ActivityManager.RunningAppProcessInfo();
        // A process named after the package plus a suffix, with this process's pid, makes both the
        // main-process check and the statistics check false.
        remote.processName = app.getPackageName() + ":process2";
        remote.pid = Process.myPid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(remote));
        assertFalse(DeviceUtil.isMainProcess(app) || DeviceUtil.shouldInitStatistics(app));
    }
}
