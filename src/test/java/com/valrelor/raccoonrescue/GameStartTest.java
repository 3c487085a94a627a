/*
 * Checks the game's start as launch performs it, the same launch GameLauncher uses. The
 * application must be GameApplication, and the Unity container must hold exactly one UnityPlayer
 * whose currentActivity is this activity. The splash, with its progress bar visible, must sit over
 * the player, and the banner frame must exist. The guest open id must be non-empty.
 */
package com.valrelor.raccoonrescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    /** The start as the host runs it: the server up, GameActivity created, the guest logged in. */
    static GameActivity launch() {
        TestSupport.startServer();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Waiting for a 4308 message besides the open id makes sure the start's own reports to
        // Unity have already been sent.
        TestSupport.waitUntil(() -> activity.openId != null
                && TestSupport.logs("Unity").stream().anyMatch(m -> m.contains("\"what\":4308")));
        return activity;
    }

    @Test
    public void startShowsUnityAndSplashLoadsVideosAndLogsIn() {
        GameActivity activity = launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        ViewGroup container = activity.findViewById(R.id.unity_container);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        // The splash is the last view in the content frame, so it is drawn over the Unity view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of the content frame is the one drawn on top.
        View top = content.getChildAt(content.getChildCount() - 1);
        assertNotNull(top.findViewById(R.id.splash_clip));
        assertEquals(View.VISIBLE, top.findViewById(R.id.splash_progress_bar).getVisibility());
        assertNotNull(activity.findViewById(R.id.banner));
        assertTrue(activity.openId.length() > 0);
    }
}
