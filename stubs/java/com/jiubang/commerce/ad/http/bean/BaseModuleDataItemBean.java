// Stand-in for an ad module's config as the ad server gives it.
package com.jiubang.commerce.ad.http.bean;

public class BaseModuleDataItemBean {
    private final int virtualModuleId;
    private final int onlineAdvType;

    /** onlineAdvType: 1 banner, 2 fullscreen, 3 native. */
    public BaseModuleDataItemBean(int virtualModuleId, int onlineAdvType) {
        this.virtualModuleId = virtualModuleId;
        this.onlineAdvType = onlineAdvType;
    }

    public int getVirtualModuleId() {
        return virtualModuleId;
    }

    public int getOnlineAdvType() {
        return onlineAdvType;
    }
}
