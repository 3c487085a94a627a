/*
 * Events every provider reports. adChannel is 1 for Unity, 4 for AdMob and 5 for Facebook,
 * matching the indices of VideoAdManager's providers.
 */
package com.valrelor.raccoonrescue.ad.video;

import android.support.annotation.Nullable;

public interface RewardVideoCallback {
    void onAdLoaded(int adChannel, @Nullable String placementId);
    /**
     * Every provider here passes true; Unity passes a null placementId.
     */
    void onRewardGranted(boolean hasRewarded, int adChannel, @Nullable String placementId);
    void onAdStarted(int adChannel, @Nullable String placementId);
    void onAdError(int adChannel, String errorMsg);
}
