// Stand-in for the MoPub banner view: the app only checks for it; nothing here serves MoPub ads.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * This stub has only the constructor, unlike MoPub's MoPubView, which also has setAdUnitId, loadAd
 * and destroy.
 */
public class MoPubView extends FrameLayout {
    public MoPubView(Context context) {
        super(context);
    }
}
