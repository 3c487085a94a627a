// Stand-in for an Audience Network native ad: loaded content made from its placement id; clicks on registered views report to the ad's listener.
package com.facebook.ads;

import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.jiubang.commerce.ad.manager.AdSdkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private final AdSdkManager.ILoadAdvertDataListener listener;
    private final List<View> registered = new ArrayList<>();

    public NativeAd(String placementId, AdSdkManager.ILoadAdvertDataListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * Always true with no load; Audience Network's native ad reports false until its load
     * succeeds.
     */
    public boolean isAdLoaded() {
        return true;
    }

    public String getAdTitle() {
        return "Sponsored " + placementId;
    }

    public String getAdBody() {
        return "Ad " + placementId + " from the stand-in network";
    }

    public String getAdCallToAction() {
        return "Learn More";
    }

    public Image getAdIcon() {
        return new Image("https://ads.example/native/" + placementId + "/icon.png");
    }

    public Image getAdChoicesIcon() {
        return new Image("https://ads.example/adchoices/" + placementId);
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    /** Only the listed views take clicks; view is the ad's container. */
    public void registerViewForInteraction(View view, List<View> clickable) {
        unregisterView();
        for (View v : clickable) {
            v.setOnClickListener(x -> new Handler(Looper.getMainLooper()).post(() -> listener.onAdClicked(this)));
            registered.add(v);
        }
    }

    public void unregisterView() {
        for (View v : registered) v.setOnClickListener(null);
        registered.clear();
    }

    /** Shows a plain placeholder; nothing is fetched. */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
        view.setImageDrawable(new ColorDrawable(0xFF9E9E9E));
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
