/*
 * Purchase listener with three steps. Every step receives the OrderInfo, and only a failure adds a
 * PayResult explaining why.
 */
package com.tortetix.gamesdk.pay.callback;

import com.tortetix.gamesdk.common.bean.OrderInfo;
import com.tortetix.gamesdk.pay.core.PayResult;

/**
 * Steps of a purchase, called on the main thread: the server made the order, the purchase was
 * verified and consumed, or it failed with a PayResult.
 */
public interface IPayListener {
    void onOrderSuccess(OrderInfo orderInfo);

    void onPaySuccess(OrderInfo orderInfo);

    void onPayFailure(OrderInfo orderInfo, PayResult payResult);
}
