// Stand-in for the Audience Network fullscreen ad: a show is seen and then closed by the player.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import com.jiubang.commerce.ad.manager.AdSdkManager;

public class InterstitialAd implements Ad {
    private final AdSdkManager.ILoadAdvertDataListener listener;

    public InterstitialAd(AdSdkManager.ILoadAdvertDataListener listener) {
        this.listener = listener;
    }

    /**
     * Always true, loaded or not; Audience Network's show returns false before a load.
     */
    public boolean show() {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.onAdShowed(this));
        main.post(() -> listener.onAdClosed(this));
        return true;
    }
}
