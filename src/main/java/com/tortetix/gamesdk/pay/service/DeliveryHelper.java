/*
 * Sends a purchase token to the server, either to acknowledge delivery for a customer order or to
 * acknowledge consumption of a product, and reports the outcome to a DeliveryListener on the main
 * thread. Both public methods follow the same path. The HTTP call runs inside a runnable given to
 * TaskExecutor.INSTANCE, and the body's errorResult.errorCode decides success or failure. Each
 * outcome is posted through a Handler on the main looper. Both methods log the gp_pay_delivery
 * statistics event inside the posted runnables, so a call with a null listener reports nothing and
 * logs nothing.
 */
package com.tortetix.gamesdk.pay.service;

import android.os.Handler;
import android.os.Looper;

import com.tortetix.gamesdk.GameSdkApi;
import com.tortetix.gamesdk.net.HttpApi;
import com.tortetix.gamesdk.pay.callback.DeliveryListener;
import com.tortetix.gamesdk.statistics.Statistics;
import com.tortetix.http.response.Response;
import com.valrelor.raccoonrescue.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryHelper {

    /**
     * 核销，结果在主线程回调
     */
    public static void deliver(final String customerOrderId, final String purchaseToken,
                               final DeliveryListener listener) {
        // Binding the Handler to the main looper rather than the caller's looper lets this be
        // called from any thread, including one without a looper, while the callback still arrives
        // on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        TaskExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                // The Response is final because the failure branch below reads it again inside a
                // posted runnable.
                final Response response = HttpApi.acknowledgeDelivery(customerOrderId,
                        purchaseToken);
                // HTTP success only means the body can be read; the server still reports the real
                // outcome in errorResult, so a successful response can still end in onFailure.
                if (response != null && response.isSuccessful()) {
                    String responseBody = response.getBody();
                    JSONObject error = null;
                    try {
                        // getJSONObject throws JSONException when the body is not a JSON object or
                        // has no errorResult, which sends control to the catch block instead of
                        // the switch.
                        error = new JSONObject(responseBody).getJSONObject("errorResult");
                        // optString yields an empty string for a missing errorCode, so the switch
                        // never sees null and a missing code falls to the default failure branch.
                        String errorCode = error.optString("errorCode");
                        final String errorMsg = error.optString("errorMsg");
                        switch (errorCode) {
                            case "SUCCESS":
                                if (listener != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onSuccess();
                                            Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_delivery, "1");
                                        }
                                    });
                                }

                                break;
                            // FAIL, INVALID_PARAM and any unknown code share one path: onFailure
                            // gets an Exception carrying errorMsg, and the statistics entry logs
                            // -1 in place of an HTTP code.
                            case "FAIL":
                            case "INVALID_PARAM":
                            default:
                                if (listener != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onFailure(new Exception(errorMsg));
                                            Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_delivery, "0", -1, errorMsg);
                                        }
                                    });
                                }
                                break;
                        }
                    } catch (final JSONException e) {
                        if (listener != null) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(e);
                                    Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_delivery, "0",
                                            -1, e.getMessage());
                                }
                            });
                        }
                    }
                } else {
                    // Reached when there is no response at all or the HTTP call did not succeed.
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A non-null response failed at the HTTP level, so its own message
                                // and code are passed on; a null response is reported as a
                                // connection failure and logged without a code.
                                if (response != null) {
                                    listener.onFailure(new Exception(response.getMessage()));
                                    Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_delivery, "0",
                                            response.getCode(), response.getMessage());
                                } else {
                                    listener.onFailure(new Exception("can't connect to server"));
                                    Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_delivery, "0",
                                            "can't connect to server");
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 消费，结果在主线程回调
     */
    public static void confirmDelivery(final String productId, final String purchaseToken,
                               final DeliveryListener listener) {
        // Uses the same main-looper Handler as deliver, so the consumption result also arrives on
        // the main thread whatever thread calls this.
        final Handler handler = new Handler(Looper.getMainLooper());
        TaskExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                // Only the request differs from deliver: consumption is acknowledged by product id
                // and token. Everything after this line, including the gp_pay_delivery statistics
                // event, matches deliver, so the two calls cannot be told apart in the logs.
                final Response response = HttpApi.acknowledgeConsumption(productId, purchaseToken);
                if (response != null && response.isSuccessful()) {
                    String responseBody = response.getBody();
                    JSONObject error = null;
                    try {
                        // Same parsing rule as deliver: a body without errorResult lands in the
                        // catch block, and an empty errorCode is treated as failure.
                        error = new JSONObject(responseBody).getJSONObject("errorResult");
                        String errorCode = error.optString("errorCode");
                        final String errorMsg = error.optString("errorMsg");
                        switch (errorCode) {
                            case "SUCCESS":
                                if (listener != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onSuccess();
                                            Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_delivery, "1");
                                        }
                                    });
                                }
                                break;
                            case "FAIL":
                            case "INVALID_PARAM":
                            default:
                                if (listener != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onFailure(new Exception(errorMsg));
                                            Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_delivery, "0", -1, errorMsg);
                                        }
                                    });
                                }
                                break;
                        }
                    } catch (final JSONException e) {
                        if (listener != null) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(e);
                                    Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_delivery, "0",
                                            -1, e.getMessage());
                                }
                            });
                        }
                    }
                } else {
                    // With a null response the listener gets "can't connect to server"; otherwise
                    // it gets the response's message, and the HTTP code is logged with it.
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    listener.onFailure(new Exception(response.getMessage()));
                                    Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_delivery, "0",
                                            response.getCode(), response.getMessage());
                                } else {
                                    listener.onFailure(new Exception("can't connect to server"));
                                    Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_delivery, "0",
                                            "can't connect to server");
                                }
                            }
                        });
                    }
                }
            }
        });
    }
}
