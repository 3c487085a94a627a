// Stand-in for the ad SDK's manager: only its load listener is used.
package com.jiubang.commerce.ad.manager;

import com.jiubang.commerce.ad.bean.AdModuleInfoBean;

public class AdSdkManager {
    /** What a load and its ads report, always on the main thread. */
    public interface ILoadAdvertDataListener {
        void onAdInfoFinish(boolean success, AdModuleInfoBean module);

        void onAdImageFinish(AdModuleInfoBean module);

        void onAdFail(int status);

        void onAdShowed(Object ad);

        void onAdClicked(Object ad);

        void onAdClosed(Object ad);
    }
}
