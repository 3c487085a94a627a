// Stand-in for AdMob's entry point: hands out a reward video ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new ad on each call, whereas AdMob returns one shared instance.
        return new RewardedVideoAd();
    }
}
