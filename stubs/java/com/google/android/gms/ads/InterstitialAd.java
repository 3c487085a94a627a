// Stand-in for AdMob's fullscreen ad: a show is seen and then closed by the player.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import com.jiubang.commerce.ad.manager.AdSdkManager;

public class InterstitialAd {
    private final AdSdkManager.ILoadAdvertDataListener listener;

    public InterstitialAd(AdSdkManager.ILoadAdvertDataListener listener) {
        this.listener = listener;
    }

    /**
     * Shows with no load; AdMob's interstitial shows nothing until an ad has loaded.
     */
    public void show() {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.onAdShowed(this));
        main.post(() -> listener.onAdClosed(this));
    }
}
