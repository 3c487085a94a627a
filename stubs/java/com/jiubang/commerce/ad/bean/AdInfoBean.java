// Stand-in for one of the ad SDK's own (offline or API) ads; the stand-in serves only third-party SDK ads, so it makes none.
package com.jiubang.commerce.ad.bean;

public class AdInfoBean {
}
