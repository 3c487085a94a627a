/*
 * Lazy singleton that initializes the ad SDK once and keeps one ModuleAdHelper per module id. init
 * and setGoogleAdId are static, synchronized and share sdkReady and googleAdId. An id set before
 * init is passed to initSDK, and one set after init is pushed to the SDK directly. loadAd and
 * showAd create helpers on demand, and showAd limits ids 6463 and 6464 to one show per 60 seconds
 * between them. getInstance keeps the first caller's context until reset drops the instance.
 */
package com.valrelor.raccoonrescue.ad;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.valrelor.raccoonrescue.GameApplication;
import com.gau.go.gostaticsdk.StatisticsManager;
import com.jiubang.commerce.ad.AdSdkApi;

public class AdManager {
    static volatile boolean sdkReady;
    private static volatile String googleAdId;
    private static AdManager instance;

    public long lastLoadTime = 0;
    private Context context;
    private boolean enabled = true;
    private SparseArray<ModuleAdHelper> adLoaders = new SparseArray<ModuleAdHelper>();
    public static boolean switchAdToast;

    private AdManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        // Runs once per process; later calls, and calls with a null context, do nothing.
        if (!sdkReady && context != null) {
            AdSdkApi.setEnableLog(false);
            // An id already stored through setGoogleAdId is kept rather than fetched again.
            if (googleAdId == null) {
                googleAdId = GameApplication.getAdvertisingId(context);
            }

            context.getSharedPreferences("BubbleShooter", Context.MODE_PRIVATE);
            AdSdkApi.initSDK(context, context.getPackageName(),
                    StatisticsManager.getGOID(context.getApplicationContext()),
                    googleAdId, "200", null);
            Log.d("DWM", "AdManager.initSdk: done, googleAdId=" + googleAdId);
            sdkReady = true;
        }
    }

    public static synchronized void setGoogleAdId(Context context, String googleAdId) {
        // Invalid, empty or unchanged ids are ignored; before init the id is only stored, to be
        // used by init.
        if (GameApplication.isValidAdvertisingId(googleAdId) && !TextUtils.isEmpty(googleAdId) && !googleAdId.equals(AdManager.googleAdId)) {
            Log.d("DWM", "AdManager.setGoogleAdId: googleAdId=" + AdManager.googleAdId + " -> " + googleAdId + " sdkInit=" + sdkReady);
            AdManager.googleAdId = googleAdId;
            if (sdkReady) {
                AdSdkApi.setGoogleAdvertisingId(context, googleAdId);
            }
        }
    }

    public static AdManager getInstance(Context context) {
        if (instance == null)
            instance = new AdManager(context);
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public void loadAd(int moduleDataId) {
        if (enabled) {
            ModuleAdHelper loader = adLoaders.get(moduleDataId);
            if (loader == null) {
                loader = new ModuleAdHelper(context, moduleDataId, 2);
                adLoaders.put(moduleDataId, loader);
            }
            loader.startLoading();
        }
    }

    public void showAd(int moduleDataId, int adSeq) {
        if (enabled && (lastLoadTime == 0 || ((moduleDataId != 6464 && moduleDataId != 6463)
                || (lastLoadTime != 0 && System.currentTimeMillis() - lastLoadTime >= 60 * 1000)))) {
            if (moduleDataId == 6464 || moduleDataId == 6463) {
                lastLoadTime = System.currentTimeMillis();
            }
            ModuleAdHelper loader = adLoaders.get(moduleDataId);
            // The first request for an id only creates its helper and starts loading; nothing is
            // shown until a later call finds the helper.
            if (loader == null) {
                loader = new ModuleAdHelper(context, moduleDataId, 2);
                adLoaders.put(moduleDataId, loader);
                loader.startLoading();
            } else {
                loader.showAd(adSeq);
            }
        }
    }

    public void closeAd(int moduleDataId) {
        if (enabled) {
            ModuleAdHelper loader = adLoaders.get(moduleDataId);
            // Without a helper for the id there is nothing to hide.
            if (loader != null) {
                loader.hideAd();
            }
        }
    }
}
