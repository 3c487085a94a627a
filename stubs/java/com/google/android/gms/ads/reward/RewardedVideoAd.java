// Stand-in for AdMob's reward video: a load with an ad unit id succeeds; a show plays to the end and rewards.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    /** AdMob's error code for a request without an ad unit id. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private volatile RewardedVideoAdListener listener;
    private volatile boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * This stub ignores the request and loads any non-empty unit id, unlike AdMob, which fetches
     * over the network and may find no ad.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        if (TextUtils.isEmpty(adUnitId)) {
            post(() -> listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST));
        } else {
            post(() -> {
                loaded = true;
                listener.onRewardedVideoAdLoaded();
            });
        }
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        post(() -> listener.onRewardedVideoAdOpened());
        post(() -> listener.onRewardedVideoStarted());
        post(() -> listener.onRewarded(new RewardItem()));
        post(() -> listener.onRewardedVideoAdClosed());
    }

    private void post(Runnable call) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(call);
    }
}
