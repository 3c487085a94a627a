// Stand-in for the ad SDK's holder of one third-party ad object.
package com.jiubang.commerce.ad.sdk.bean;

public class SdkAdSourceAdWrapper {
    private final Object adObject;

    public SdkAdSourceAdWrapper(Object adObject) {
        this.adObject = adObject;
    }

    public Object getAdObject() {
        return adObject;
    }
}
