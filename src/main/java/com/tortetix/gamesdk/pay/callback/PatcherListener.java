/*
 * Promo-code redemption outcome: success pairs the code type with an OrderInfo, and failure pairs
 * an error code string with its exception.
 */
package com.tortetix.gamesdk.pay.callback;

import com.tortetix.gamesdk.common.bean.OrderInfo;

/**
 * Result of redeeming a promo code: its code type and the order it grants, or the error code
 * ("SERVER_ERROR", "JSON_EXCEPTION" or the server's) with the cause.
 */
public interface PatcherListener {
    void onSuccess(String codeType, OrderInfo orderInfo);

    void onFailure(String errorCode, Exception exception);
}
