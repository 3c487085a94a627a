// Stand-in for AdMob's banner view: a plain box of the banner's size that reports itself shown each time it is attached to a window.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jiubang.commerce.ad.manager.AdSdkManager;

public class AdView extends android.widget.FrameLayout {
    private final AdSdkManager.ILoadAdvertDataListener listener;

    public AdView(Context context, AdSize size, AdSdkManager.ILoadAdvertDataListener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(0xFF37474F);
        setMinimumHeight((int) (size.getHeight() * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Reports a show on every attach with no loadAd call; AdMob's banner shows nothing until an ad
     * loads.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdShowed(this));
    }
}
