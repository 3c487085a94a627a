// Stand-in for the Audience Network banner view: the app only checks for it; the stand-in ad SDK serves AdMob banners.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }
}
