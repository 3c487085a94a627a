/*
 * Drives Unity Ads as channel 1. The constructor needs an Activity, because the context is cast to
 * one and kept weakly for show(). The game id comes from the "video_id_prefix1" preference, with a
 * fixed fallback. Loading is left to the SDK, so preLoadRewardVideo is empty. The inner listener
 * turns SDK events into RewardVideoCallback calls, with ready and finish events limited to the
 * "rewardedVideo" placement.
 */
package com.valrelor.raccoonrescue.ad.video;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.lang.ref.WeakReference;

public class UnityRewardVideo extends RewardVideoProvider {
    private RewardVideoCallback callback;
    private UnityAdsListener listener = new UnityAdsListener();

    private WeakReference<Activity> activityRef;

    public UnityRewardVideo(Context context, RewardVideoCallback callback) {
        this.callback = callback;
        activityRef = new WeakReference<Activity>((Activity) context);
        initUnityAds(activityRef.get());
    }

    @Override
    public boolean isRewardVideoReady() {
        boolean isReady = UnityAds.isReady();
        Log.d("reward_video", "Unity is ready = " + isReady);
        return isReady;
    }

    @Override
    public void showRewardVideo() {
        // Shows the fixed "rewardedVideo" placement, the only one whose ready and finish events
        // are forwarded.
        UnityAds.show(activityRef.get(), "rewardedVideo");
    }

    @Override
    public void preLoadRewardVideo() {
    }

    private void initUnityAds(Activity context) {
        SharedPreferences prefs = context.getSharedPreferences("BubbleShooter", Context.MODE_PRIVATE);
        String gameId = prefs.getString("video_id_prefix1", "YOUR_UNITY_GAME_ID");
        Log.d("reward_video", "initUnity: ID = " + gameId);
        // The same listener object is given to initialize and set again through setListener.
        UnityAds.initialize(context, gameId, listener);
        UnityAds.setListener(listener);
    }

    private class UnityAdsListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady(String placement) {
            // Readiness of any other placement is ignored.
            if (callback != null && "rewardedVideo".equals(placement)) {
                callback.onAdLoaded(1, null);
            }
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            // Unlike ready and finish, the start event is forwarded for any placement.
            if (callback != null) {
                callback.onAdStarted(1, null);
            }
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) {
            // Only a completed view of rewardedVideo grants a reward; skipped or errored views
            // report nothing.
            if (state == UnityAds.FinishState.COMPLETED) {
                if (placementId.equals("rewardedVideo")) {
                    if (callback != null) {
                        callback.onRewardGranted(true, 1, null);
                    }
                }
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
            // Errors are forwarded without any retry, unlike the other providers.
            if (callback != null) {
                callback.onAdError(1, message);
            }
        }
    }
}
