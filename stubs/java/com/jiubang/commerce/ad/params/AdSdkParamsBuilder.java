// Stand-in for the ad SDK's load request: which module, for whom, and who hears the result.
package com.jiubang.commerce.ad.params;

import android.content.Context;

import com.jiubang.commerce.ad.manager.AdSdkManager;
import com.jiubang.commerce.ad.sdk.AdmobAdConfig;
import com.jiubang.commerce.ad.sdk.FacebookAdConfig;

public class AdSdkParamsBuilder {
    public final Context context;
    public final int moduleId;
    public final String buyChannel;
    public final Integer pageId;
    public final String tabCategory;
    public final AdSdkManager.ILoadAdvertDataListener listener;
    public final AdmobAdConfig admobAdConfig;

    private AdSdkParamsBuilder(Builder b) {
        context = b.context;
        moduleId = b.moduleId;
        buyChannel = b.buyChannel;
        pageId = b.pageId;
        tabCategory = b.tabCategory;
        listener = b.listener;
        admobAdConfig = b.admobAdConfig;
    }

    public static class Builder {
        private final Context context;
        private final int moduleId;
        private final String buyChannel;
        private final Integer pageId;
        private final String tabCategory;
        private final AdSdkManager.ILoadAdvertDataListener listener;
        private AdmobAdConfig admobAdConfig;

        public Builder(Context context, int moduleId, String buyChannel, Integer pageId,
                String tabCategory, AdSdkManager.ILoadAdvertDataListener listener) {
            this.context = context;
            this.moduleId = moduleId;
            this.buyChannel = buyChannel;
            this.pageId = pageId;
            this.tabCategory = tabCategory;
            this.listener = listener;
        }

        public Builder filterAdSourceArray(AdSet filter) {
            return this;
        }

        public Builder isRequestData(boolean requestData) {
            return this;
        }

        public Builder admobAdConfig(AdmobAdConfig config) {
            admobAdConfig = config;
            return this;
        }

        public Builder facebookAdConfig(FacebookAdConfig config) {
            return this;
        }

        public AdSdkParamsBuilder build() {
            return new AdSdkParamsBuilder(this);
        }
    }
}
