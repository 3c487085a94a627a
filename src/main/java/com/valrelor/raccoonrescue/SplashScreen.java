/*
 * Shows a full-screen splash layout over the activity's content and animates a progress bar by
 * clipping its drawable to a growing width. show inflates the layout and starts an animator that
 * reposts itself every 16 ms on a Handler bound to the calling thread. startProgress and hide post
 * their changes to that same handler, so every state change runs on that thread between animator
 * ticks. Until startProgress runs, progress creeps toward a random target below 1. After it,
 * progress moves linearly to 1 over the given duration. startProgress and hide do nothing before
 * show has run.
 */
package com.valrelor.raccoonrescue;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrelor.raccoonrescue.ui.ClipLayout;

public class SplashScreen {
    Activity activity;
    View splashView;
    ImageView progressBar;
    ClipLayout clipLayout;
    Drawable progressDrawable;
    Rect progressBounds;

    long startTime;
    float targetProgress; // random between 0.7 and 0.9
    /**
     * Fraction of the bar's full width that is shown, from 0 to 1.
     */
    float progress;
    Handler handler;
    /**
     * Zero until startProgress runs; the animator's timed branch runs only while this is positive,
     * otherwise it creeps.
     */
    long durationMs;
    long progressStartTime;
    /**
     * In the timed branch progressFrom and progressTo are the interpolation endpoints; in the
     * creep branch progressTo is a moving goal that itself drifts toward targetProgress.
     */
    float progressFrom;
    float progressTo;
    Runnable animator;

    public SplashScreen(Activity activity) {
        this.activity = activity;
    }

    public void show(int layoutId) {
        // A second call while the splash is up returns here, so only one overlay and one animator
        // exist.
        if (splashView != null)
            return;

        splashView = activity.getLayoutInflater().inflate(layoutId, null);
        activity.addContentView(splashView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        clipLayout = splashView.findViewById(R.id.splash_clip);
        progressBar = splashView.findViewById(R.id.splash_progress_bar);
        progressDrawable = progressBar.getDrawable();
        startTime = SystemClock.elapsedRealtime();
        targetProgress = 0.7f + (float)Math.random() * 0.2f;
        progress = 0;

        // Handler() binds to the current thread's Looper, so show must run on a thread that has
        // one.
        handler = new Handler();
        // Runs on the thread that called show, every 16 ms, until progress reaches 1, hide runs or
        // the activity is destroyed.
        animator = new Runnable() {
            public void run() {
                if (progress >= 1 || activity.isDestroyed()) // finished
                    return;

                long now = SystemClock.elapsedRealtime();
                if (durationMs > 0) {
                    // Fraction can pass 1, but lerp clamps it, so progress lands exactly on 1 and
                    // the loop stops; e.g. from 0.4 over 2000 ms, at 500 ms progress is 0.4 + 0.6
                    // * 0.25 = 0.55.
                    float fraction = (float) (now - progressStartTime) / durationMs;
                    progress = lerp(progressFrom, progressTo, fraction);
                } else {
                    float prevProgress = progress;
                    // Creep: with progressTo starting at 0, the first tick moves nothing, so the
                    // check below lifts progressTo by 10% of targetProgress (e.g. 0.08 for 0.8);
                    // the next tick adds 0.08 * 0.035 = 0.0028.
                    progress += (progressTo - progress) * 0.035f;
                    // Whenever a step is 0.01 or less, or progress is within 0.01 of its goal, the
                    // goal moves 10% closer to targetProgress, so the bar never stalls but stays
                    // below that target.
                    if (progress - prevProgress <= 0.01f || progressTo - progress < 0.01f) {
                        progressTo += (targetProgress - progressTo) * 0.1f;
                    }
                }

                if (progressDrawable != null) {
                    Rect bounds = progressDrawable.getBounds();
                    // Full bounds are captured once, at the first tick with a laid-out, non-zero
                    // width, so later shrinking of the drawable cannot change the reference width.
                    if (bounds.width() > 0 && progressBounds == null)
                        progressBounds = new Rect(bounds);
                    if (progressBounds != null) {
                        // For bounds 0..600 and progress 0.5 the visible right edge is 300.
                        int right = (int)lerp(progressBounds.left, progressBounds.right, progress);
                        if (clipLayout != null) {
                            // With a ClipLayout the drawable keeps its size and only the clip
                            // changes; without one the drawable's own bounds are shortened
                            // instead.
                            clipLayout.setClipRect(progressBounds.left, progressBounds.top, right, progressBounds.bottom);
                        } else {
                            progressDrawable.setBounds(progressBounds.left, progressBounds.top, right, progressBounds.bottom);
                        }
                    }
                }
                handler.postDelayed(this, 16);
            }
        };
        // The first tick is posted rather than run directly, so it runs after show returns and the
        // view has had a chance to lay out.
        handler.post(animator);

        progressBar.setVisibility(View.VISIBLE);
    }

    private static float lerp(float a, float b, float t) {
        // t is clamped to 0..1, so the result always lies between a and b.
        return a + (b - a) * Math.max(0, Math.min(t, 1));
    }

    public void startProgress(final float durationSeconds) {
        if (handler == null)
            return;

        // Posted so the fields change on the animator's thread; progressFrom takes the current
        // progress so the bar continues without a jump.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressStartTime = SystemClock.elapsedRealtime();
                progressFrom = progress;
                progressTo = 1;
                // A duration under 1 ms, or a negative one, gives a value of 0 or less, which
                // leaves the animator in its creep branch.
                durationMs = (int)(durationSeconds * 1000);
            }
        });
    }

    public void hide() {
        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Pending ticks are cancelled before the overlay is detached, so no tick touches
                // the removed views.
                handler.removeCallbacks(animator);
                if (splashView != null) {
                    final ViewGroup contentArea = (ViewGroup)splashView.getParent();
                    contentArea.removeView(splashView);
                    // Clearing splashView lets show run again and makes a second hide a no-op.
                    splashView = null;
                    progressDrawable = null;
                }
            }
        });
    }
}
