// Stand-in for Unity Ads: initialising makes the "rewardedVideo" placement ready; a show plays it to completion.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.function.Consumer;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INVALID_ARGUMENT, SHOW_ERROR }

    private static final String PLACEMENT = "rewardedVideo";
    private static volatile IUnityAdsListener listener;
    private static volatile boolean ready;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener l) {
        listener = l;
        if (TextUtils.isEmpty(gameId)) {
            post(x -> x.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "no game id"));
            return;
        }
        // Ready at once; Unity Ads first fetches an ad.
        ready = true;
        post(x -> x.onUnityAdsReady(PLACEMENT));
    }

    public static void setListener(IUnityAdsListener l) {
        listener = l;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity, final String placementId) {
        if (!ready || !PLACEMENT.equals(placementId)) {
            post(x -> x.onUnityAdsError(ready ? UnityAdsError.SHOW_ERROR
                    : UnityAdsError.NOT_INITIALIZED, "cannot show " + placementId));
            return;
        }
        // Nothing plays: COMPLETED follows Start at once, where Unity reports it after the ad
        // ends.
        post(x -> x.onUnityAdsStart(placementId));
        post(x -> x.onUnityAdsFinish(placementId, FinishState.COMPLETED));
    }

    /** Tells the listener set now, later on the main thread. */
    private static void post(Consumer<IUnityAdsListener> call) {
        IUnityAdsListener l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> call.accept(l));
    }
}
