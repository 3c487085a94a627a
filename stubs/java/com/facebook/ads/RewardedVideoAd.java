// Stand-in for the Audience Network reward video: a load with a placement id succeeds; a show plays to the end and uses the ad up.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class RewardedVideoAd implements Ad {
    private final String placementId;
    private volatile RewardedVideoAdListener listener;
    private volatile boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Never fetches: any non-empty placement id loads, unlike Audience Network, which requests an
     * ad from its servers.
     */
    public void loadAd() {
        if (TextUtils.isEmpty(placementId)) {
            post(() -> listener.onError(this, new AdError("no placement id")));
        } else {
            post(() -> {
                loaded = true;
                listener.onAdLoaded(this);
            });
        }
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        post(() -> listener.onLoggingImpression(this));
        post(() -> listener.onRewardedVideoCompleted());
        post(() -> listener.onRewardedVideoClosed());
        return true;
    }

    private void post(Runnable call) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(call);
    }
}
