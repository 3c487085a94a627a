// Stand-in for the Unity engine's player view: a plain dark surface in place of the game, and a log line per message to the game.
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(ContextWrapper context) {
        super(context);
        if (context instanceof Activity) currentActivity = (Activity) context;
        View surface = new View(context);
        surface.setBackgroundColor(0xFF202833);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Messages from Java to a game object's method, as the game would receive them. */
    public static void UnitySendMessage(String obj, String method, String msg) {
        // Only logged here; Unity calls the named method on the game object.
        Log.i("Unity", obj + "." + method + " " + msg);
    }

    /** Ends the engine; the real one ends the process, this one only drops its surface. */
    protected void kill() {
    }

    public void quit() {
        removeAllViews();
        kill();
    }

    /**
     * Empty, as are the hooks below; Unity's player pauses its engine here.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void lowMemory() {
    }

    public void configurationChanged(Configuration config) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /** The placeholder takes no input, so the event stays with the activity. */
    public boolean injectEvent(InputEvent event) {
        return false;
    }
}
