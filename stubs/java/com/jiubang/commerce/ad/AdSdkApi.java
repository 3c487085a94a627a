// Stand-in for the commerce ad SDK: serves each module id from its own small table (as the ad server's module config would) and logs show and click counts.
package com.jiubang.commerce.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jiubang.commerce.ad.bean.AdModuleInfoBean;
import com.jiubang.commerce.ad.http.bean.BaseModuleDataItemBean;
import com.jiubang.commerce.ad.manager.AdSdkManager;
import com.jiubang.commerce.ad.params.AdSdkParamsBuilder;
import com.jiubang.commerce.ad.sdk.bean.SdkAdSourceAdInfoBean;
import com.jiubang.commerce.ad.sdk.bean.SdkAdSourceAdWrapper;

import java.util.Collections;

public class AdSdkApi {
    /** onAdFail status: the ad server has no module with this id. */
    public static final int FAIL_STATUS_NO_MODULE = 18;
    private static final String TAG = "AdSdkApi";
    private static volatile boolean enableLog;
    private static volatile String googleAdId;

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void initSDK(Context context, String processName, String goId, String googleAdId,
            String productId, String extra) {
        AdSdkApi.googleAdId = googleAdId;
        debug("initSDK process=" + processName + " goId=" + goId + " product=" + productId);
    }

    public static void setGoogleAdvertisingId(Context context, String googleAdId) {
        AdSdkApi.googleAdId = googleAdId;
        debug("setGoogleAdvertisingId " + googleAdId);
    }

    /** Answers on the main thread: the module and its ad, then its images; or a failure. */
    public static void loadAdBean(final AdSdkParamsBuilder p) {
        debug("loadAdBean module=" + p.moduleId + " channel=" + p.buyChannel + " page=" + p.pageId
                + " tab=" + p.tabCategory + " gadid=" + googleAdId);
        final AdSdkManager.ILoadAdvertDataListener l = p.listener;
        final Handler main = new Handler(Looper.getMainLooper());
        if (p.moduleId <= 0) {
            main.post(() -> l.onAdFail(FAIL_STATUS_NO_MODULE));
            return;
        }
        main.post(() -> {
            AdModuleInfoBean module = serve(p);
            l.onAdInfoFinish(true, module);
            main.post(() -> l.onAdImageFinish(module));
        });
    }

    /** The module table: natives and fullscreens by id, a banner for any other id. */
    private static AdModuleInfoBean serve(AdSdkParamsBuilder p) {
        int type;
        Object ad;
        switch (p.moduleId) {
            case 6461: case 6462: case 6465: case 6640: case 6641:
                type = 3;
                ad = new NativeAd(String.valueOf(p.moduleId), p.listener);
                break;
            case 6463: case 6464:
                type = 2;
                ad = new InterstitialAd(p.listener);
                break;
            default:
                type = 1;
                ad = new AdView(p.context, p.admobAdConfig != null ? p.admobAdConfig.adSize : AdSize.BANNER, p.listener);
        }
        return new AdModuleInfoBean(new BaseModuleDataItemBean(p.moduleId, type),
                new SdkAdSourceAdInfoBean(Collections.singletonList(new SdkAdSourceAdWrapper(ad))));
    }

    public static void sdkAdShowStatistic(Context context, BaseModuleDataItemBean module,
            SdkAdSourceAdWrapper wrapper, String tab) {
        count("show", module, wrapper, tab);
    }

    public static void sdkAdClickStatistic(Context context, BaseModuleDataItemBean module,
            SdkAdSourceAdWrapper wrapper, String tab) {
        count("click", module, wrapper, tab);
    }

    private static void count(String what, BaseModuleDataItemBean module, SdkAdSourceAdWrapper wrapper, String tab) {
        Log.i(TAG, what + " module=" + module.getVirtualModuleId() + " tab=" + tab
                + " ad=" + wrapper.getAdObject().getClass().getSimpleName());
    }

    private static void debug(String msg) {
        if (enableLog) Log.d(TAG, msg);
    }
}
