/*
 * Wraps the Facebook rewarded video ad as channel 5 for VideoAdManager. initSdk takes the
 * placement id from manifest meta-data, overridden by the "video_id_prefix5" preference, and
 * builds the ad with this class as listener. showRewardVideo reports the start itself. Completion
 * grants the reward and starts the next load at once. Load errors retry up to three times,
 * following the same rule as AdmobRewardVideo.
 */
package com.valrelor.raccoonrescue.ad.video;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.lang.ref.WeakReference;

public class FacebookRewardVideo extends RewardVideoProvider implements RewardedVideoAdListener {
    private RewardedVideoAd facebookAd;
    private String placementId;
    private RewardVideoCallback mListener;

    private WeakReference<Context> contextRef;

    public FacebookRewardVideo(Context context, RewardVideoCallback listener) {
        mListener = listener;
        contextRef = new WeakReference<Context>(context);
        initSdk(contextRef.get());
    }

    @Override
    public boolean isRewardVideoReady() {
        boolean isLoaded = false;
        if (facebookAd != null) {
            isLoaded = facebookAd.isAdLoaded();
        }
        Log.d("reward_video", "mFacebookRewardVideo is ready = " + isLoaded);
        return isLoaded;
    }

    @Override
    public void showRewardVideo() {
        facebookAd.show();
        // Reported right after show() is called, not from an SDK callback.
        mListener.onAdStarted(5, placementId);
    }

    @Override
    public void preLoadRewardVideo() {
        boolean isReady = false;
        Log.d("reward_video",  "mFacebookRewardVideo != null " + (facebookAd != null));
        Log.d("reward_video",  "!mIsLoadingRewardVideo " + !isLoading);
        Log.d("reward_video",  "!mFacebookRewardVideo.isAdLoaded() " + !facebookAd.isAdLoaded());
        if (facebookAd != null) {
            // Loads only when nothing is loaded and no load is pending; isLoading blocks repeat
            // calls until onAdLoaded or onError clears it.
            isReady = !facebookAd.isAdLoaded() && !isLoading;
        }
        if (isReady) {
            isLoading = true;
            facebookAd.loadAd();
        }
    }

    private void initSdk(Context context) {
        Log.d("reward_video","init facebook SDK");
        try{
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // If the package lookup fails, facebookAd stays null and isRewardVideoReady returns
            // false.
            placementId = appInfo.metaData.getString("facebook.rewardedvideoid");
            //从远程配置中读取ID，同时读取缓存，当前ID变量是解析Manifest获得的
            placementId = context.getSharedPreferences("BubbleShooter", Context.MODE_PRIVATE).getString("video_id_prefix5",  placementId);
            Log.d("reward_video", "initFacebookSDk: ID = " + placementId);
            facebookAd = new RewardedVideoAd(context, placementId);
            facebookAd.setAdListener(this);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        // The reward is granted on completion, before the ad closes, and preloading here lets a
        // new video be ready for the next request.
        mListener.onRewardGranted(true, 5, placementId);
        preLoadRewardVideo();
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onRewardedVideoClosed() {

    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Each of the first three failures triggers a reload and an onAdError carrying the SDK
        // message. After that nothing is reported until onAdLoaded resets retryCount.
        isLoading = false;
        if (retryCount < 3) {
            preLoadRewardVideo();
            retryCount++;
            if (mListener != null) {
                mListener.onAdError(5, adError.getErrorMessage());
            }
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        isLoading = false;
        retryCount = 0;
        mListener.onAdLoaded(5, placementId);
    }

    @Override
    public void onAdClicked(Ad ad) {

    }
}
