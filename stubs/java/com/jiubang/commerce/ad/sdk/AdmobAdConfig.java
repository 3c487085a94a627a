// Stand-in for the ad SDK's AdMob settings: the banner size.
package com.jiubang.commerce.ad.sdk;

import com.google.android.gms.ads.AdSize;

public class AdmobAdConfig {
    public final AdSize adSize;

    public AdmobAdConfig(AdSize adSize) {
        this.adSize = adSize;
    }
}
