// Stand-in for the ad SDK's Audience Network settings: the banner size.
package com.jiubang.commerce.ad.sdk;

import com.facebook.ads.AdSize;

public class FacebookAdConfig {
    public final AdSize adSize;

    public FacebookAdConfig(AdSize adSize) {
        this.adSize = adSize;
    }
}
