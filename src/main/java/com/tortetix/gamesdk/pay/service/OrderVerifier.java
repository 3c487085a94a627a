/*
 * Checks a purchase with the server and tells a VerifyCallback whether the order counts as paid.
 * verifyOrder sends the purchase details with the order's customer order id and reads
 * errorResult.errorCode from the reply. On SUCCESS it hands the body to handleVerifyResult, which
 * also requires the data flags. Other server codes go through reportVerifyFailure, which logs a
 * gp_pay_check failure before calling onVerifyFailed. The callback runs on the thread that called
 * verifyOrder.
 */
package com.tortetix.gamesdk.pay.service;

import com.tortetix.gamesdk.GameSdkApi;
import com.tortetix.gamesdk.net.HttpApi;
import com.tortetix.gamesdk.common.bean.OrderInfo;
import com.tortetix.gamesdk.statistics.Statistics;
import com.tortetix.http.response.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderVerifier {

    public static void verifyOrder(String productId, String sign, String signData, String token,
                            String developerPayload, String payChannel, final OrderInfo orderInfo,
                            VerifyCallback callback) {
        // orderInfo must be non-null, since its customer order id is read before any check; the
        // response's HTTP status is not checked, so only the parsed errorResult decides the
        // outcome.
        Response response = HttpApi.verifyPayment(productId, sign, signData, token,
                developerPayload, payChannel, orderInfo.getCustomerOrderId());
        JSONObject body;
        try {
            if (response != null) {
                String responseBody = response.getBody();
                body = new JSONObject(responseBody);
                JSONObject error = body.getJSONObject("errorResult");
                String errorCode = error.optString("errorCode");
                String errorMsg = error.optString("errorMsg");
                // A missing errorCode reads as an empty string and takes the default branch, the
                // same as FAIL.
                switch (errorCode) {
                    case "SUCCESS":
                        handleVerifyResult(callback, response, body, errorMsg, productId, orderInfo);
                        break;
                    case "FAIL":
                    case "INVALID_PARAM":
                    default:
                        reportVerifyFailure(callback, response, errorMsg, productId, orderInfo);
                        break;
                }
            } else {

                if (callback != null) {
                    callback.onVerifyFailed(orderInfo, "net error");
                }
            }
        } catch (JSONException e) {
            // JSON failures are logged with the exception text and reported with its message,
            // without going through reportVerifyFailure.
            Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_check, "0", e.toString());
            e.printStackTrace();
            if (callback != null) {
                callback.onVerifyFailed(orderInfo, e.getMessage());
            }
        }


    }

    private static void handleVerifyResult(VerifyCallback callback, Response response, JSONObject body, String errorMsg, String productId,
                                           OrderInfo orderInfo) {
        JSONObject data = body.optJSONObject("data");
        // Both verifySuccess and paySuccess must be true; a missing data object or flag counts as
        // false.
        boolean isVerified = data != null && data.optBoolean("verifySuccess");
        if (isVerified) {
            boolean isPaid = data.optBoolean("paySuccess");
            if (isPaid) {
                Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_check, "1");
                //验证成功
                if (callback != null) {
                    // The paid flag is set on the order only when a callback is present, so a null
                    // callback leaves orderInfo unchanged.
                    orderInfo.setPay(true);
                    callback.onVerified(orderInfo);
                }
            } else {
                //验证失败
                reportVerifyFailure(callback, response, errorMsg, productId, orderInfo);
            }
        } else {
            //验证失败
            reportVerifyFailure(callback, response, errorMsg, productId, orderInfo);
        }
    }

    private static void reportVerifyFailure(VerifyCallback callback, Response response,
                                            String errorMsg, String productId, OrderInfo orderInfo) {
        // The statistics entry records the HTTP code and the product id; errorMsg goes only to the
        // callback.
        Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_check, "0",
                response.getCode(), productId);
        if (callback != null) {
            callback.onVerifyFailed(orderInfo, errorMsg);
        }
    }

    public interface VerifyCallback {
        void onVerified(OrderInfo orderInfo);
        void onVerifyFailed(OrderInfo orderInfo, String errorMsg);

    }
}
