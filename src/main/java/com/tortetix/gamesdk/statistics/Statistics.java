/*
 * Static helpers that format one record and upload it; every overload ends in the four-argument
 * log, which holds the null check and the format.
 */
package com.tortetix.gamesdk.statistics;

import android.content.Context;

import com.gau.go.gostaticsdk.StatisticsManager;

/**
 * The SDK's own statistics: one record per call, "event||result||remark", sent through the
 * statistics SDK under protocol 103. Skipped while the context is null (before init).
 */
public class Statistics {
    static final int PROTOCOL = 103;

    public enum StatEvent {
        au_opt, dns_exce, get_openid, gp_pay_check, gp_pay_delivery, gp_pay_patcher,
        gp_pay_preorder, gp_pay_state, interface_time
    }

    public static void log(Context context, StatEvent event, String result) {
        log(context, event, result, "");
    }

    public static void log(Context context, StatEvent event, String result, String remark) {
        if (context != null) {
            // A null remark becomes "", so the record always has three fields; e.g. event
            // gp_pay_state, result "fail" and remark null give "gp_pay_state||fail||".
            StatisticsManager.getInstance(context).uploadStaticData(PROTOCOL,
                    event + "||" + result + "||" + (remark == null ? "" : remark));
        }
    }

    /** The remark becomes "code:msg". */
    public static void log(Context context, StatEvent event, String result, int code, String msg) {
        log(context, event, result, code + ":" + msg);
    }
}
