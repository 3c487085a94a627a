/*
 * Wraps the AdMob rewarded video API as ad channel 4 for VideoAdManager. The constructor reads the
 * ad unit id once and registers this object as listener. The id comes from manifest meta-data,
 * overridden by the "video_id_prefix4" preference that AbTestConfig.loadVideoIdConfig writes.
 * Loads go through preLoadRewardVideo, guarded by the inherited isLoading flag, and failed loads
 * retry up to three times. A reward is reported on close only if onRewarded fired during that
 * viewing.
 */
package com.valrelor.raccoonrescue.ad.video;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.lang.ref.WeakReference;

public class AdmobRewardVideo extends RewardVideoProvider implements RewardedVideoAdListener {
    private RewardedVideoAd mRewardedVideoAd;
    private String rewardVideoId;
    private AdRequest adRequest;
    private RewardVideoCallback mListener;

    /**
     * Set by onRewarded and checked in onRewardedVideoAdClosed, so a video closed before the
     * reward reports nothing.
     */
    private boolean rewardEarned = false;

    private WeakReference<Context> contextRef;

    public AdmobRewardVideo(Context context, RewardVideoCallback listener) {
        mListener = listener;
        contextRef = new WeakReference<Context>(context);
        initAdmob(contextRef.get());
    }

    @Override
    public boolean isRewardVideoReady() {
        boolean isLoaded = false;
        // Stays false when initAdmob failed and left the ad object null.
        if (mRewardedVideoAd != null) {
            isLoaded = mRewardedVideoAd.isLoaded();
        }
        Log.d("reward_video", "Admob is ready = " + isLoaded);
        return isLoaded;
    }

    @Override
    public void showRewardVideo() {
        mRewardedVideoAd.show();
    }

    @Override
    public void preLoadRewardVideo() {
        boolean isReady = false;
        if (mRewardedVideoAd != null) {
            // Loads only when nothing is loaded and no load is in flight. isLoading is set before
            // loadAd, so a second call during a load does nothing.
            isReady = !mRewardedVideoAd.isLoaded() && !isLoading;
        }
        if (isReady) {
            isLoading = true;
            mRewardedVideoAd.loadAd(rewardVideoId, adRequest);
        }
    }

    private void initAdmob(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data in the manifest, metaData is null. The resulting exception lands
            // in the generic catch and leaves mRewardedVideoAd null.
            rewardVideoId = appInfo.metaData.getString("admob.rewardedvideoid");
            //从远程配置中读取ID，同时读取缓存，当前ID变量是解析Manifest获得的
            rewardVideoId = context.getSharedPreferences("BubbleShooter", Context.MODE_PRIVATE).getString("video_id_prefix4",  rewardVideoId);
            Log.d("reward_video", "initAdmobSDk: ID = " + rewardVideoId);
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            adRequest = new AdRequest.Builder().build();
            mRewardedVideoAd.setRewardedVideoAdListener(this);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Resetting retryCount gives the next run of failures a fresh three retries.
        isLoading = false;
        retryCount = 0;
        mListener.onAdLoaded(4, rewardVideoId);
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {
        mListener.onAdStarted(4, rewardVideoId);
        // Cleared at each start, so a reward flag from an earlier viewing cannot grant this one.
        rewardEarned = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if(rewardEarned) {
            mListener.onRewardGranted(true, 4, rewardVideoId);
            rewardEarned = false;
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        rewardEarned = true;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // isLoading must be cleared first or preLoadRewardVideo would refuse to load. With
        // retryCount at 0, 1 and 2, a reload and an onAdError follow. The fourth failure in a row
        // does neither until a successful load resets the count.
        isLoading = false;
        if (retryCount < 3) {
            preLoadRewardVideo();
            retryCount++;
            if (mListener != null) {
                String errorMsg = "" + errorCode;
                mListener.onAdError(4, errorMsg);
            }
        }
    }
}
