/*
 * Common base for the ad providers. isLoading and retryCount are state each subclass manages
 * itself, and UnityRewardVideo leaves them unused.
 */
package com.valrelor.raccoonrescue.ad.video;

public abstract class RewardVideoProvider {
    abstract boolean isRewardVideoReady();
    abstract void showRewardVideo();
    abstract void preLoadRewardVideo();
    boolean isLoading = false;
    int retryCount = 0;
}
