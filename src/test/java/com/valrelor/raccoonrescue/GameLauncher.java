/*
 * Prints the player's open id, every message logged under "Unity", and whether the splash clip and
 * banner frame are in the view tree, once GameStartTest.launch has brought the game up. It asserts
 * nothing, so it fails only if launch throws or times out.
 */
package com.valrelor.raccoonrescue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestSupport;

/**
 * The start, not a test: Robolectric plays Android's part. Starts the stand-in game server, lets
 * Robolectric create GameApplication from the manifest and start GameActivity, waits for the guest
 * login and prints what the game shows. Run it with `mvn -q test -Dtest=GameLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    @Test
    public void run() {
        GameActivity activity = GameStartTest.launch();
        System.out.println("player openid: " + activity.openId);
        System.out.println("messages sent to Unity:");
        for (String message : TestSupport.logs("Unity")) {
            System.out.println("  " + message);
        }
        System.out.println("splash shown: " + (activity.findViewById(R.id.splash_clip) != null));
        System.out.println("banner frame present: " + (activity.findViewById(R.id.banner) != null));
    }
}
