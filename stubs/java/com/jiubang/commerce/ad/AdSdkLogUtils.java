// Stand-in for the ad SDK's log helper: names a failed load's status.
package com.jiubang.commerce.ad;

public class AdSdkLogUtils {
    public static String getFailStatusDescription(int status) {
        return status == AdSdkApi.FAIL_STATUS_NO_MODULE ? "no ad module with this id" : "fail status " + status;
    }
}
