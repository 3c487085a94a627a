// Stand-in for AdMob's reward: the player earned the video's reward.
package com.google.android.gms.ads.reward;

/**
 * Has no type or amount, unlike AdMob's RewardItem with getType and getAmount.
 */
public class RewardItem {
}
