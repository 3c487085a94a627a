// Stand-in for what the ad SDK loaded for one module: its config and its third-party ads.
package com.jiubang.commerce.ad.bean;

import com.jiubang.commerce.ad.http.bean.BaseModuleDataItemBean;
import com.jiubang.commerce.ad.sdk.bean.SdkAdSourceAdInfoBean;

import java.util.ArrayList;
import java.util.List;

public class AdModuleInfoBean {
    /** The module's ads come from a third-party SDK. */
    public static final int AD_TYPE_SDK = 2;

    private final BaseModuleDataItemBean moduleData;
    private final SdkAdSourceAdInfoBean sdkAds;
    private final List<AdInfoBean> adInfoList = new ArrayList<>();

    public AdModuleInfoBean(BaseModuleDataItemBean moduleData, SdkAdSourceAdInfoBean sdkAds) {
        this.moduleData = moduleData;
        this.sdkAds = sdkAds;
    }

    public int getAdType() {
        return AD_TYPE_SDK;
    }

    public BaseModuleDataItemBean getModuleDataItemBean() {
        return moduleData;
    }

    public SdkAdSourceAdInfoBean getSdkAdSourceAdInfoBean() {
        return sdkAds;
    }

    /** The module's own ads: none, as every ad here is a third-party one. */
    public List<AdInfoBean> getAdInfoList() {
        return adInfoList;
    }
}
