/*
 * Manages one ad module of the ad SDK: it loads the module's ad data once the SDK is ready, then
 * shows or hides it according to the online ad type, and reports shows and clicks back to the SDK.
 * startLoading resets state and runs a retry task. That task reposts itself on GameHandler every 5
 * seconds until AdManager.sdkReady, then requestAdBean asks AdSdkApi for the bean with this object
 * as listener. The listener callbacks store the returned AdModuleInfoBean, advance loadState and
 * forward numbered messages to GameHandler. showAd needs the bean stored by onAdInfoFinish and
 * returns silently before that. Loading and showing stop early when the IS_NO_ADS preference is
 * true.
 */
package com.valrelor.raccoonrescue.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrelor.raccoonrescue.GameActivity;
import com.valrelor.raccoonrescue.GameApplication;
import com.valrelor.raccoonrescue.R;
import com.valrelor.raccoonrescue.core.GameHandler;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.jiubang.commerce.ad.AdSdkApi;
import com.jiubang.commerce.ad.AdSdkLogUtils;
import com.jiubang.commerce.ad.bean.AdInfoBean;
import com.jiubang.commerce.ad.bean.AdModuleInfoBean;
import com.jiubang.commerce.ad.http.bean.BaseModuleDataItemBean;
import com.jiubang.commerce.ad.manager.AdSdkManager;
import com.jiubang.commerce.ad.params.AdSdkParamsBuilder;
import com.jiubang.commerce.ad.params.AdSet;
import com.jiubang.commerce.ad.sdk.AdmobAdConfig;
import com.jiubang.commerce.ad.sdk.FacebookAdConfig;
import com.jiubang.commerce.ad.sdk.bean.SdkAdSourceAdInfoBean;
import com.jiubang.commerce.ad.sdk.bean.SdkAdSourceAdWrapper;
import com.jiubang.commerce.buychannel.BuyChannelApi;
import com.mopub.mobileads.MoPubView;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

class ModuleAdHelper implements AdSdkManager.ILoadAdvertDataListener {
    /**
     * Read from UnityPlayer.currentActivity when the object is built; only the IS_NO_ADS flag is
     * looked up, and it is read again on each call so a change takes effect without rebuilding the
     * helper.
     */
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
    Context context;
    /**
     * Built on the first startLoading and reused afterwards, so later calls rerun the same task
     * instead of stacking new ones.
     */
    Runnable loadRetryTask;
    int moduleId;
    String moduleIdText;
    /**
     * The retry task counts down from 0 on each 5-second wait (0, -1, -2, -3), so a third failed
     * wait also lands on -3 and the next run stops retrying, the same as after onAdFail.
     */
    int loadState;  // < 0: 等待SDK就绪（-3: 加载失败）  0: 开始加载  1: 已请求  2: 数据返回  3: 广告显示中  4: 广告已关闭
    AdModuleInfoBean adModuleInfo;
    boolean imageLoaded; // 广告图片是否下载成功
    /**
     * Sent with messages 8 and 9 from onAdShowed and onAdClosed; it is set in showAd even when
     * nothing ends up shown.
     */
    int nextModuleId; // 用于通知下一次要显示广告的ID
    /**
     * Label picked by the show branch and displayed as a Toast in onAdShowed only when
     * AdManager.switchAdToast is on.
     */
    String pendingToast;


    /**
     * The numeric text id is kept as its decimal string because the SDK request and statistic
     * calls take it as text.
     */
    ModuleAdHelper(Context context, int moduleId, int moduleIdText) {
        this.context = context;
        this.moduleId = moduleId;
        this.moduleIdText = String.valueOf(moduleIdText);
    }

    void startLoading() {
        boolean isNoAds = preferences.getBoolean("IS_NO_ADS", false);
        Log.d("DWM", "GomoAdHelper.loadAdBean: " + " moduleId=" + moduleId + ",isNoAds = " + isNoAds );
        if (isNoAds) {
            return;
        }
        // Created lazily once; the anonymous task reads loadState and context from this helper
        // each time it runs.
        if (loadRetryTask == null) {
            loadRetryTask = new Runnable() {
                @Override
                public void run() {
                    // Returns once a request is in flight or done (state above 0) or after a
                    // failure or three waits (-3), so a stale repost cannot send a second request.
                    if (loadState > 0 || loadState == -3) {
                        return;
                    }
                    if (!AdManager.sdkReady) {
                        // Not ready yet: count one wait down and repost in 5 seconds; with no
                        // GameHandler available nothing is reposted and loading stalls until
                        // startLoading is called again.
                        loadState --;
                        GameHandler handler = GameHandler.get(context);
                        if (handler != null) {
                            handler.postDelayed(this, 5000);
                        }
                    } else {
                        // Marked as requested before the call so any queued rerun of the task
                        // returns at the guard above.
                        loadState = 1;
                        requestAdBean();
                    }
                }
            };
        }
        // Clearing the old bean and image flag before the first run means showAd does nothing
        // until the new data arrives; the first attempt runs synchronously here.
        loadState = 0;
        adModuleInfo = null;
        imageLoaded = false;
        loadRetryTask.run();
    }
    private void requestAdBean() {
        // 禁广,则直接返回
        boolean isNoAds = preferences.getBoolean("IS_NO_ADS", false);
        if(isNoAds){
            return;
        }
        // The page id comes from the buy-channel bean and travels with the module id, channel and
        // text id in the request.
        Integer pageId = BuyChannelApi.getBuyChannelBean(context).a();
        // This helper is the listener, an empty AdSet is given as source filter, and AdMob and
        // Facebook are both configured for standard banner size.
        AdSdkParamsBuilder adSdkParamsBuilder = new AdSdkParamsBuilder.Builder(
                context,
                moduleId,
                GameApplication.getBuyChannel(),
                pageId,
                moduleIdText,
                this)
                .filterAdSourceArray(new AdSet.Builder()
                        .build())
                .isRequestData(true)
                .admobAdConfig(new AdmobAdConfig(com.google.android.gms.ads.AdSize.BANNER))
                .facebookAdConfig(new FacebookAdConfig(AdSize.BANNER_HEIGHT_50))
                .build();
        // Results come back asynchronously through onAdInfoFinish, onAdImageFinish or onAdFail.
        AdSdkApi.loadAdBean(adSdkParamsBuilder);
    }
    /**
     * 加载广告时判断使用哪种方式显示广告
     *
     * @param nextModuleId 广告显示后通知的下一个广告ID
     */
    void showAd(int nextModuleId) {
        boolean isNoAds = preferences.getBoolean("IS_NO_ADS", false);
        Log.d("DWM", "GomoAdHelper.showAd:  moduleId=" + moduleId + " nextModuleId=" + nextModuleId + "," +
                "isNoAds = " + isNoAds);
        if (isNoAds) {
            return;
        }
        // Cleared first so a label from an earlier show is never toasted for this one.
        pendingToast = null;
        this.nextModuleId = nextModuleId;
        if(adModuleInfo == null) {
            return;
        }
        int adType = adModuleInfo.getAdType();
        // 只支持SDK广告
        if (adType != 2) {
            throw new UnsupportedOperationException("GomoAdHelper.showOnlineApiOrOfflineAds is not yet implemented.");
        }
        BaseModuleDataItemBean dataItem = adModuleInfo.getModuleDataItemBean();
        if (dataItem == null) {
            return;
        }
        SdkAdSourceAdInfoBean adInfoBean = adModuleInfo.getSdkAdSourceAdInfoBean();
        if (adInfoBean == null) {
            return;
        }
        List<SdkAdSourceAdWrapper> adList = adInfoBean.getAdViewList();
        if (adList == null) {
            return;
        }
        // The online ad type picks the branch for every wrapper; the loop ends at the first
        // wrapper that is actually shown, and non-matching wrappers fall through to the next one.
        int advType = dataItem.getOnlineAdvType();
        for (SdkAdSourceAdWrapper wrapper : adList) {
            Object adObject = wrapper.getAdObject();
            switch (advType){
                // Interstitials are shown directly by the Facebook or AdMob object; the show is
                // reported later when the SDK calls onAdShowed.
                case 2: // 全屏
                    if (adObject instanceof InterstitialAd) {
                        Log.d("DWM", "GomoAdHelper.showAd: facebook fullscreen ad");
                        pendingToast = "showAd: facebook";
                        ((InterstitialAd) adObject).show();
                        return;
                    } else if (adObject instanceof com.google.android.gms.ads.InterstitialAd) {
                        Log.d("DWM", "GomoAdHelper.showAd: admob fullscreen ad");
                        pendingToast = "showAd: admob";
                        ((com.google.android.gms.ads.InterstitialAd) adObject).show();
                        return;
                    }
                    break;
                case 1: // 横幅
                    // 计费
                    AdSdkApi.sdkAdShowStatistic(context,
                            adModuleInfo.getModuleDataItemBean(), wrapper,
                            moduleIdText);
                    // Banner views are not attached here; message 10 hands the view object to
                    // GameHandler with this module id.
                    if (adObject instanceof AdView || adObject instanceof com.facebook.ads.AdView ||
                            adObject instanceof MoPubView) {
                        Log.d("DWM", "GomoAdHelper.showAd: banner ad");
                        GameHandler handler = GameHandler.get(context);
                        if (handler != null) {
                            handler.send(10, moduleId, 0, adObject);
                        }
                        return;
                    }
                    break;
                case 3: // 原生
                    // Like the banner branch, each native wrapper visited is reported as shown
                    // before the module id decides what happens to it.
                    AdSdkApi.sdkAdShowStatistic(context,
                            adModuleInfo.getModuleDataItemBean(), wrapper,
                            moduleIdText);
                    if (adObject instanceof NativeAd) {
                        switch (moduleId) {
                            // For these module ids native ads are only cached for later use, and
                            // the loop moves on to the remaining wrappers.
                            case 6462:
                            case 6640:
                            case 6641:
                                cacheNativeAd((NativeAd) adObject, moduleId);
                                continue;
                            // For these module ids the first native ad is rendered as a banner if
                            // loaded; the method returns either way, so an unloaded ad shows
                            // nothing.
                            case 6461:
                            case 6465:
                                // 显示广告
                                Log.d("DWM", "GomoAdHelper.showAd: facebook native ad");
                                pendingToast = "showAd: facebook native";
                                NativeAd adToUse = (NativeAd) adObject;
                                if (adToUse.isAdLoaded()) {
                                    showNativeBanner(adToUse, moduleId);
                                }
                                return;
                            default:
                                continue;
                        }
                    }
            }
        }
    }

    /**
     * Mirrors the banner path of showAd: only a banner-type module with an AdMob, Facebook or
     * MoPub view sends message 19 for the first such view; other ad types are left alone.
     */
    public void hideAd() {
        if (adModuleInfo == null || adModuleInfo.getAdType() != 2) {
            return;
        }
        BaseModuleDataItemBean dataItem = adModuleInfo.getModuleDataItemBean();
        if (dataItem == null) {
            return;
        }
        SdkAdSourceAdInfoBean adInfoBean = adModuleInfo.getSdkAdSourceAdInfoBean();
        if (adInfoBean == null) {
            return;
        }
        List<SdkAdSourceAdWrapper> adList = adInfoBean.getAdViewList();
        if (adList == null) {
            return;
        }
        int advType = dataItem.getOnlineAdvType();
        for (SdkAdSourceAdWrapper wrapper : adList) {
            Object adObject = wrapper.getAdObject();
            // 只隐藏横幅广告
            if (advType == 1 && (adObject instanceof AdView || adObject instanceof com.facebook.ads.AdView ||
                    adObject instanceof MoPubView)) {
                Log.d("DWM", "GomoAdHelper.hideAd: admob banner ad");
                GameHandler handler = GameHandler.get(context);
                if (handler != null) {
                    handler.send(19, moduleId, 0, adObject);
                }
                return;
            }
        }
    }

    @Override
    public void onAdInfoFinish(boolean success, AdModuleInfoBean adModuleInfoBean) {
        //请求模块数据结束
        this.adModuleInfo = adModuleInfoBean;
        loadState = 2;
        Log.d("DWM", "GomoAdHelper.onAdInfoFinish: moduleId=" + moduleId + " AdModuleInfoBean=" + adModuleInfoBean);

        BaseModuleDataItemBean dataItemBean;
        // Used only for the log line; -1 means the bean or its data item was absent.
        int virtualModuleId = -1;
        int adType = -1;
        if (adModuleInfoBean != null && ((dataItemBean = adModuleInfoBean.getModuleDataItemBean()) != null)) {
            virtualModuleId = dataItemBean.getVirtualModuleId();
            adType = dataItemBean.getOnlineAdvType();
        }

        Log.d("DWM", "AdManager.loadAd.onAdInfoFinish: virtualModuleId=" + virtualModuleId + " adType=" + adType);

        GameHandler handler = GameHandler.get(context);
        if (handler != null) {
            // Message 7 tells the game this module's data has returned, whatever the success flag
            // says.
            handler.send(7, moduleId, 0);
        }
    }

    @Override
    public void onAdImageFinish(AdModuleInfoBean adModuleInfoBean) {
        // True only when the SDK passes back a non-null bean.
        imageLoaded = adModuleInfoBean != null;
    }

    @Override
    public void onAdFail(int error) {
        // -3 makes any pending retry task stop, and dropping the bean disables showAd and hideAd
        // until the next startLoading.
        loadState = -3;
        adModuleInfo = null;
        Log.d("DWM", "GomoAdHelper.onAdFail: moduleId=" + moduleId + " error=" + AdSdkLogUtils.getFailStatusDescription(error));
    }

    @Override
    public void onAdShowed(Object adViewObj) {
        Log.d("DWM", "GomoAdHelper.onAdShowed: moduleId=" + moduleId + " adViewObj=" + adViewObj);
        loadState = 3;
        GameHandler handler = GameHandler.get(context);
        if (handler != null) {
            // Sends nextModuleId unless it equals this module: with moduleId 6461, next 6465 sends
            // 6465, but next 6461 sends 0.
            handler.send(8, moduleId, moduleId == nextModuleId ? 0 : nextModuleId);
        }
        if (adModuleInfo == null) {
            return;
        }
        SdkAdSourceAdInfoBean adInfoBean = adModuleInfo.getSdkAdSourceAdInfoBean();
        if (adInfoBean == null) {
            return;
        }

        // 查找出当前广告对应的wrapper
        SdkAdSourceAdWrapper matchAdWrapper = null;
        // The SDK callback gives only the ad object, so its wrapper is found by reference identity
        // to report the show statistic.
        List<SdkAdSourceAdWrapper> adList = adInfoBean.getAdViewList();
        if (adList != null) {
            for (SdkAdSourceAdWrapper wrapper : adList) {
                if (wrapper.getAdObject() == adViewObj) {
                    matchAdWrapper = wrapper;
                    break;
                }
            }
        }
        if (matchAdWrapper != null) {
            AdSdkApi.sdkAdShowStatistic(context, adModuleInfo.getModuleDataItemBean(), matchAdWrapper, moduleIdText);
        }

        if(AdManager.switchAdToast && pendingToast != null){
            Toast.makeText(context, pendingToast, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAdClicked(Object adViewObj) {
        Log.d("DWM", "GomoAdHelper.onAdClicked: moduleId= " + moduleId + " adViewObj=" + adViewObj);
        if(adModuleInfo == null){
            return;
        }
        SdkAdSourceAdInfoBean adSourceBean = adModuleInfo.getSdkAdSourceAdInfoBean();
        if(adSourceBean == null){
            return;
        }
        // For the two native-banner module ids a click also sends message 19, before the click
        // statistic is sent.
        if (moduleId == 6465 || moduleId == 6461) {
            GameHandler handler = GameHandler.get(context);
            if (handler != null) {
                handler.send(19, moduleId, 0, adViewObj);
            }
        }
        List<SdkAdSourceAdWrapper> adList = adSourceBean.getAdViewList();
        if(adList == null){
            return;
        }
        //从缓存中查找点击上报需要的wrapper对象,找到再上报
        for (SdkAdSourceAdWrapper wrapper : adList) {
            if(wrapper.getAdObject() == adViewObj){
                AdSdkApi.sdkAdClickStatistic(context,
                        adModuleInfo.getModuleDataItemBean(), wrapper,
                        moduleIdText);
                break;
            }
        }

    }

    @Override
    public void onAdClosed(Object adViewObj) {
        Log.d("DWM", "GomoAdHelper.onAdClosed: moduleId=" + moduleId);
        loadState = 4;
        GameHandler handler = GameHandler.get(context);
        if (handler != null) {
            // Opposite rule to onAdShowed: nextModuleId is passed only when it equals this module,
            // so 6461 with next 6461 sends 6461 and with next 6465 sends 0.
            handler.send(9, moduleId, moduleId == nextModuleId ? nextModuleId : 0);
        }
        // 删除已显示的广告
        if (adModuleInfo != null) {
            // With two or more AdInfoBeans the first is removed so the bean stays usable; with one
            // or none the whole bean is dropped and the module needs reloading.
            List<AdInfoBean> infoList =  adModuleInfo.getAdInfoList();
            if (infoList != null && infoList.size() > 1) {
                infoList.remove(0);
            } else {
                adModuleInfo = null;
            }
        }
    }

    public void showNativeBanner(final NativeAd ad, int id){
        // Unregistered first so the ad can be bound afresh to the new container built below.
        ad.unregisterView();

        // Inflated without a parent, which is why layout params are set explicitly further down.
        ViewGroup container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.ad_banner, null);
        final LinearLayout fakeBannerAdChoiceContainer = container.findViewById(R.id.fake_banner_adchoice);
        ImageView fakeBannerIcon = container.findViewById(R.id.fake_banner_icon);
        TextView fakeBannerTitle = container.findViewById(R.id.fake_banner_title);
        TextView fakeBannerContent = container.findViewById(R.id.fake_banner_content);
        ImageView fakeBannerClose = container.findViewById(R.id.fake_banner_close);
        final TextView fakeBannerTurnButton = container.findViewById(R.id.fake_banner_turn_button);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        NativeAd.downloadAndDisplayImage(ad.getAdIcon(), fakeBannerIcon);
        fakeBannerTitle.setText(ad.getAdTitle());
        fakeBannerContent.setText(ad.getAdBody());
        AdChoicesView adChoicesView;
        if(ad.getAdChoicesIcon() != null){
            adChoicesView = new AdChoicesView(context, ad, true);
        }else{
            adChoicesView = new AdChoicesView(context, ad);
        }
        fakeBannerAdChoiceContainer.removeAllViews();
        // Sizes scale from a 1080-pixel reference width: on a 720-pixel-wide screen the AdChoices
        // box is (int)(720/1080f*40) = 26 pixels square.
        fakeBannerAdChoiceContainer.addView(adChoicesView, new LinearLayout.LayoutParams( (int)(metrics.widthPixels/1080f*40), (int)(metrics.widthPixels/1080f*40)));
        fakeBannerTurnButton.setText(ad.getAdCallToAction());
        List<View> clickList = new ArrayList<>();
        // In debug builds only the call-to-action button is registered as clickable.
        if(!GameActivity.isDebug) {
            clickList.add(fakeBannerIcon);
            clickList.add(fakeBannerTitle);
            clickList.add(fakeBannerContent);
        }
        clickList.add(fakeBannerTurnButton);
        ad.registerViewForInteraction(container, clickList);
        // Full screen width and 144/1080 of it in height, e.g. 96 pixels on a 720-pixel-wide
        // screen.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(metrics.widthPixels, (int)(metrics.widthPixels/1080f*144));
        container.setLayoutParams(layoutParams);
        // Closing sends message 20 for module 4313 and empties the activity's banner frame; the
        // cast needs context to be an Activity.
        fakeBannerClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                GameHandler handler = GameHandler.get(context);
                if (handler != null) {
                    handler.send(20, 4313, 0, "");
                }
                FrameLayout bannerParent = ((Activity)context).findViewById(R.id.banner);
                bannerParent.removeAllViews();
            }
        });
        GameHandler handler = GameHandler.get(context);
        if (handler != null) {
            // Message 10 passes the built container to GameHandler under the given id, the same
            // message used for SDK banner views.
            handler.send(10, id, 0, container);
        }
    }

    private void cacheNativeAd(NativeAd adObject, int moduleId) {
        //缓存该广告数据
        GameActivity.nativeAds.put(moduleId, adObject);
    }
}
