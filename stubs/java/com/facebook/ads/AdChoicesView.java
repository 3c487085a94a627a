// Stand-in for the Audience Network AdChoices badge: shows the native ad's AdChoices icon.
package com.facebook.ads;

import android.content.Context;
import android.widget.ImageView;

public class AdChoicesView extends ImageView {
    public AdChoicesView(Context context, NativeAd ad) {
        this(context, ad, false);
    }

    /**
     * expandable is ignored here; Audience Network's badge can expand.
     */
    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
        NativeAd.downloadAndDisplayImage(ad.getAdChoicesIcon(), this);
    }
}
