/*
 * Runs an in-app purchase through PayClient, keeping all flow state in static fields, so one
 * purchase flow is tracked at a time. After init sets up the client and records whether billing is
 * ready, pay does one of two things: it resumes a purchase whose order was cached under
 * "incomplete_info_" plus the SKU, or it asks the server for an order id, caches the order and
 * launches the purchase UI. A finished purchase is verified with the server on TaskExecutor, using
 * the SKU price queried from the client, and then consumed. The host activity must forward its
 * results to handleActivityResult so the client can complete the flow.
 */
package com.tortetix.gamesdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tortetix.gamesdk.GameSdkApi;
import com.tortetix.gamesdk.SdkLogger;
import com.tortetix.gamesdk.account.login.LoginUtil;
import com.tortetix.gamesdk.common.bean.OrderInfo;
import com.tortetix.gamesdk.net.HttpApi;
import com.tortetix.gamesdk.pay.callback.IPayListener;
import com.tortetix.gamesdk.pay.core.PayClient;
import com.tortetix.gamesdk.pay.core.PayException;
import com.tortetix.gamesdk.pay.core.PayResult;
import com.tortetix.gamesdk.pay.core.Purchase;
import com.tortetix.gamesdk.pay.core.PurchaseInventory;
import com.tortetix.gamesdk.pay.core.SkuDetail;
import com.tortetix.gamesdk.pay.service.OrderVerifier;
import com.tortetix.gamesdk.event.EventReporter;
import com.tortetix.gamesdk.statistics.Statistics;
import com.tortetix.gamesdk.util.PayCache;
import com.tortetix.gamesdk.resource.ResourceHelper;
import com.tortetix.gamesdk.widget.PayLoadingDialog;
import com.tortetix.http.ServicesLog;
import com.tortetix.http.response.Response;
import com.valrelor.raccoonrescue.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外提供交易服务
 */
public class PayService {

    /**
     * Set only by the setup callback in init. pay and handleActivityResult refuse to run until it
     * is true and the client is connected.
     */
    private static boolean billingReady = false;
    /**
     * Cleared at each point where a purchase, verify or consume step ends.
     */
    private static boolean purchasing = false;
    private static Context context;
    /**
     * The activity from the latest pay or restorePurchase call. It owns the loading and retry
     * dialogs and is cleared after a successful consume.
     */
    private static Activity activity;
    /**
     * Rebuilt on each call to showVerifyFailDialog. The button handlers dismiss it through this
     * field.
     */
    private static AlertDialog verifyDialog;
    /**
     * Reused across steps while its owner activity is alive. See showLoading.
     */
    private static PayLoadingDialog loadingDialog;
    private static PayClient payClient;
    /**
     * Shared by every callback in the flow. A later pay or restorePurchase call replaces it, so
     * callbacks still pending from an earlier flow report to the new listener.
     */
    private static IPayListener payListener;
    /**
     * Bracket the purchase UI so its duration can be logged as the interface_time statistic.
     */
    private static long purchaseStartTime, purchaseEndTime;
    /**
     * Network and verify work runs on TaskExecutor threads, so dialog and listener work is posted
     * here to reach the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Must run before any other method here: it stores the context used for the cache and
     * statistics and starts client setup asynchronously, so billingReady is false until that setup
     * calls back.
     */
    public static void init(Context context, String publicKey) {
        PayService.context = context;
        payClient = new PayClient(context, publicKey);
        payClient.enableDebugLogging(true);
        payClient.startSetup(new PayClient.SetupListener() {
            @Override
            public void onSetupFinished(PayResult result) {
                // Response code 3 forces the not-ready state; any other code follows the result's
                // success flag.
                if (result.getResponse() == 3) {
                    billingReady = false;
                } else {
                    billingReady = result.isSuccess();
                }
            }
        });
    }

    /**
     * 发起购买
     */
    public static void pay(final Activity activity, final int requestCode, final OrderInfo info, final IPayListener listener) {
        // Fails synchronously on the caller's thread with code 5000 when billing is not ready or
        // the client is disconnected, before any state is touched.
        if (!billingReady || payClient.isDisconnected()) {
            Statistics.log(context, Statistics.StatEvent.gp_pay_state, "0", "Can not connect to Google play");
            if (listener != null)
                listener.onPayFailure(info, new PayResult(5000, "Can not connect to Google play"));
            return;
        }
        PayService.activity = activity;
        payListener = listener;

        // For SKU "coin_100" the key is "incomplete_info_coin_100". A cached entry means an
        // earlier purchase of this SKU was not finished, so its customer order id is copied into
        // info and the restore path runs instead of a new preorder.
        String incompleteInfoCache = PayCache.getInstance(context).getString("incomplete_info_" + info.getSku(), "");
        if (!TextUtils.isEmpty(incompleteInfoCache)) {
            OrderInfo orderInfo = OrderInfo.jsonToItem(incompleteInfoCache);
            info.setCustomerOrderId(orderInfo.getCustomerOrderId());
            restorePurchase(activity, info, listener);
        } else {
            requestPreorder(activity, requestCode, info);
        }
    }

    /**
     * 服务器获取订单号(customerOrderId)
     */
    public static void requestPreorder(final Activity activity, final int requestCode, final OrderInfo info) {
        // The loading dialog is shown in its non-verify mode with empty text while the preorder
        // request runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showLoading(false, "");
            }
        });
        TaskExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                // Blocking HTTP call, made on the executor thread. A null response is reported as
                // 5002 below.
                final Response response = HttpApi.preorderPayment(LoginUtil.getAccessToken(), activity.getPackageName(), info.getSku());
                if (response != null && response.isSuccessful()) {
                    String result = response.getBody();
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        // Expects
                        // {"errorResult":{"errorCode","errorMsg"},"data":{"verificationId"}}. If
                        // errorResult is missing, or data or verificationId is missing on success,
                        // a JSONException is thrown and reported as 5003.
                        JSONObject errorResult = resultObj.getJSONObject("errorResult");
                        String errorCode = errorResult.optString("errorCode");
                        final String errorMsg = errorResult.optString("errorMsg");
                        // Only "SUCCESS" continues. Any other code, including an empty one, fails
                        // with 5004 and the server's message.
                        switch (errorCode) {
                            case "SUCCESS":
                                JSONObject dataInfo = resultObj.getJSONObject("data");
                                String orderId = dataInfo.getString("verificationId");
                                info.setCustomerOrderId(orderId);
                                // The order is cached and the purchase is launched whether or not
                                // a listener is set. Only the callback and the statistic depend on
                                // the listener.
                                if (payListener != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            payListener.onOrderSuccess(info);
                                            if (loadingDialog != null && loadingDialog.isShowing())
                                                loadingDialog.dismiss();
                                        }
                                    });
                                    Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_preorder, "1");
                                }
                                // Written before the purchase UI opens, so an interrupted purchase
                                // leaves a record that pay and getIncompleteOrders can find later.
                                String incompleteInfoCache = OrderInfo.itemToJson(info);
                                PayCache.getInstance(context).putString("incomplete_info_" + info.getSku(), incompleteInfoCache);
                                // Called from the executor thread, not the main thread.
                                launchPurchase(activity, requestCode, info);
                                break;
                            default:
                                purchasing = false;
                                if (payListener != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            payListener.onPayFailure(info, new PayResult(5004, errorMsg));
                                            if (loadingDialog != null && loadingDialog.isShowing())
                                                loadingDialog.dismiss();
                                        }
                                    });
                                    Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_preorder, "0", 5004, errorMsg);
                                }
                                break;
                        }
                    } catch (final JSONException e) {
                        purchasing = false;
                        if (payListener != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    payListener.onPayFailure(info, new PayResult(5003, e.getMessage()));
                                    if (loadingDialog != null && loadingDialog.isShowing())
                                        loadingDialog.dismiss();
                                }
                            });
                            Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_preorder, "0", 5003, e.getMessage());
                        }
                    }
                } else {
                    // Reached when the response is null or not successful. A non-null response
                    // passes its own code and message to the listener.
                    purchasing = false;
                    if (payListener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    payListener.onPayFailure(info, new PayResult(response.getCode(), response.getMessage()));
                                    Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_preorder, "0", response.getCode(), response.getMessage());
                                } else {
                                    payListener.onPayFailure(info, new PayResult(5002, "can't connect to server"));
                                    Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_preorder, "0", "can't connect to server");
                                }
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    // Clearing the field makes the next showLoading build a fresh
                                    // dialog.
                                    loadingDialog = null;
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * SDK 并发起购买请求
     */
    private static void launchPurchase(final Activity activity, final int requestCode, final OrderInfo info) {
        // Starts the purchase UI for an "inapp" item and routes its outcome: a failure ends or
        // restores the flow, and a success moves on to verification.
        purchaseStartTime = System.currentTimeMillis();
        String sku = info.getSku();
        String extraData = info.getExtraData();
        // extraData from the order is passed through as the client's last argument.
        payClient.launchPurchaseFlow(activity, sku, "inapp", requestCode, new PayClient.PurchaseCallback() {
            @Override
            public void onPurchaseFinished(PayResult result, Purchase purchase) {
                SdkLogger.logDebug("onIabPurchaseFinished:" + result.isSuccess());
                if (result.isFailure()) {
                    purchasing = false;
                    // Response code 7 goes to restorePurchase and keeps the cache entry. Any other
                    // failure removes the entry, so the next pay for this SKU starts a new
                    // preorder.
                    if (result.getResponse() == 7) {
                        restorePurchase(activity, info, payListener);
                    } else {
                        PayCache.getInstance(context).remove("incomplete_info_" + info.getSku());
                        if (payListener != null) {
                            SdkLogger.logDebug("PayService", result.getMessage());
                            payListener.onPayFailure(info, result);
                        }
                    }
                    return;
                }
                purchaseEndTime = System.currentTimeMillis();
                SdkLogger.logDebug("buy consume time:" + (purchaseEndTime - purchaseStartTime));
                // Elapsed milliseconds as a string; for example, a start of 1000 and an end of
                // 4500 log "3500".
                Statistics.log(context, Statistics.StatEvent.interface_time, "4", (purchaseEndTime - purchaseStartTime) + "");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PayService.showLoading(true, ResourceHelper.getInstance(context).getString("gomo_progress_dialog_message"));
                    }
                });
                // Verification runs only after a successful purchase, with the loading dialog
                // switched to verify mode.
                verifyPurchase(purchase, info);
            }
        }, extraData);
    }

    /**
     * Google商户号查询商品价格
     */
    private static String getSkuPrice(String sku) {
        // Returns an empty string when the inventory is null, has no detail for the SKU, or the
        // query throws PayException. The query blocks, so this is called only from the executor.
        String result = "";
        List<String> list = new ArrayList<>();
        list.add(sku);
        PurchaseInventory pi;
        try {
            pi = payClient.queryInventory(true, list);
            if (pi != null) {
                boolean containsSku = pi.hasDetails(sku);
                SkuDetail detail = pi.getSkuDetail(sku);
                if (containsSku && detail != null) {
                    result = pi.getSkuDetail(sku).getPrice();
                }
            }
        } catch (PayException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 消耗商品(谷歌商户号)
     */
    private static void consumePurchase(final Purchase purchase, final OrderInfo info) {
        // Consumes a verified purchase and reports the final outcome to the listener.
        payClient.consume(purchase, new PayClient.ConsumeCallback() {
            @Override
            public void onConsumeFinished(Purchase purchase, PayResult result) {
                purchasing = false;
                // On failure the listener gets -4 and the cache entry is kept, so a later pay for
                // this SKU goes through restorePurchase.
                if (result.isFailure()) {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    if (payListener != null)
                        payListener.onPayFailure(info, new PayResult(-4, "consume fail"));
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            // Releases the activity once the flow has succeeded.
                            activity = null;
                            if (payListener != null) {
                                payListener.onPaySuccess(info);
                                EventReporter.report(context, info.getSku(), "j005", "1", purchase.getName(), "");
                            }
                        }
                    });
                    // The cache entry is removed only after a successful consume, which ends the
                    // flow.
                    PayCache.getInstance(context).remove("incomplete_info_" + info.getSku());
                }
            }
        });
    }

    /**
     * 查询商品价格后向服务器校验订单
     */
    private static void verifyPurchase(final Purchase purchase, final OrderInfo info) {
        // Reads the purchase fields on the caller's thread, then fetches the price and calls the
        // server on TaskExecutor.
        final String orderId = purchase.getOrderId();
        final String sku = purchase.getSku();
        final String token = purchase.getToken();
        TaskExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // May be an empty string if the price lookup failed; it is still sent for
                    // verification.
                    final String price = getSkuPrice(sku);
                    final String accessToken = LoginUtil.getAccessToken();
                    String name = purchase.getName();
                    // An empty purchase name is replaced with "default order".
                    OrderVerifier.verifyOrder(
                            TextUtils.isEmpty(name) ? "default order" : name,
                            accessToken,
                            orderId,
                            sku,
                            token,
                            price,
                            info,
                            new OrderVerifier.VerifyCallback() {
                                @Override
                                public void onVerified(OrderInfo orderInfo) {
                                    SdkLogger.logDebug("pay verify successorderId = " + orderInfo.getCustomerOrderId());
                                    purchasing = false;
                                    // The order returned by the server is re-cached before
                                    // consuming, so a failed consume leaves the verified order for
                                    // restorePurchase.
                                    String payInfo = OrderInfo.itemToJson(orderInfo);
                                    PayCache.getInstance(context).putString("incomplete_info_" + orderInfo.getSku(), payInfo);
                                    consumePurchase(purchase, orderInfo);
                                }

                                @Override
                                public void onVerifyFailed(OrderInfo info, String errMsg) {
                                    purchasing = false;
                                    // A rejected verification does not fail the flow at once: it
                                    // offers the retry dialog on the main thread.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SdkLogger.logDebug("pay verify fail");
                                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                                loadingDialog = null;
                                            }
                                            showVerifyFailDialog(purchase, info);
                                        }
                                    });
                                }
                            }
                    );
                } catch (Exception e) {
                    // Logs the gp_pay_check statistic for any exception thrown while fetching the
                    // price or starting verification.
                    Statistics.log(context, Statistics.StatEvent.gp_pay_check, "0", e.toString());
                    // Only an exception whose message is exactly "timeout" offers the retry
                    // dialog. Any other exception fails the flow with 5001. Both run on the main
                    // thread.
                    final String msg = e.getMessage();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            if ("timeout".equals(msg)) {
                                showVerifyFailDialog(purchase, info);
                            } else if (payListener != null) {
                                payListener.onPayFailure(info, new PayResult(5001, "Pay order verify fail"));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Offers a retry for verification when the stored activity is alive. Otherwise it only
     * dismisses any earlier retry dialog, and the listener gets no callback from here.
     */
    private static void showVerifyFailDialog(final Purchase purchase, final OrderInfo info) {
        if (activity != null && !activity.isFinishing()) {
            ResourceHelper resourceHelper = ResourceHelper.getInstance(GameSdkApi.sContext);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(resourceHelper.getString("gomo_dialog_title"))
                    .setMessage(resourceHelper.getString("gomo_dialog_message"))
                    .setPositiveButton(resourceHelper.getString("gomo_dialog_positive_button_text"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry re-verifies the same purchase and order and shows the
                            // verify-mode loading dialog again.
                            verifyDialog.dismiss();
                            verifyPurchase(purchase, info);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(true, ResourceHelper.getInstance(context).getString("gomo_progress_dialog_message"));
                                }
                            });
                        }
                    })
                    .setNegativeButton(resourceHelper.getString("gomo_dialog_negative_button_text"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Giving up reports 5001. The cache entry stays, so a later pay for
                            // this SKU resumes through restorePurchase.
                            if (payListener != null) {
                                payListener.onPayFailure(info, new PayResult(5001, "Pay order verify fail"));
                            }
                            verifyDialog.dismiss();
                            Statistics.log(context, Statistics.StatEvent.gp_pay_check, "0", 5001, "Pay order verify fail");
                        }
                    });

            // Not cancelable by the back key or an outside touch, so the user has to choose one of
            // the two buttons.
            verifyDialog = builder.setCancelable(false).create();
            verifyDialog.setCanceledOnTouchOutside(false);
            verifyDialog.show();
        } else {
            if (verifyDialog != null && verifyDialog.isShowing()) {
                verifyDialog.dismiss();
                verifyDialog = null;
            }
        }
    }

    /**
     * 当购买或者恢复购买的时候显示进度条
     */
    private static void showLoading(boolean isVerify, String message) {
        // A new dialog is built on the current activity field whenever there is none, or its owner
        // activity is null or finishing. Otherwise the existing dialog is shown again, so activity
        // must be set before this runs.
        if (loadingDialog == null || loadingDialog.getOwnerActivity() == null || loadingDialog.getOwnerActivity().isFinishing())
            loadingDialog = new PayLoadingDialog(activity, ResourceHelper.getInstance(GameSdkApi.sContext).getStyleId("PayLoadingDialog"));
        loadingDialog.show();
        // isVerify switches the dialog's text display. The preorder step passes false; the verify
        // and restore steps pass true.
        loadingDialog.showText(isVerify);
        loadingDialog.setText(message);
    }

    /**
     * 支付完成的响应回调
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) throws PayException {
        // Uses the same readiness check as pay, but throws the 5000 PayException instead of
        // calling a listener.
        if (!billingReady || payClient.isDisconnected()) {
            Statistics.log(context, Statistics.StatEvent.gp_pay_state, "0", "Can not connect to Google play");
            throw new PayException(5000, "Can not connect to Google play");
        }
        // Returns the client's answer on whether it handled this request code.
        return payClient.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * 查询SKU
     */
    public static SkuDetail querySku(String sku) {
        // Wraps querySkus for one SKU and returns the first detail, or null when there is none.
        ArrayList<String> moreItemSkus = new ArrayList<>();
        moreItemSkus.add(sku);
        List<SkuDetail> details = querySkus(moreItemSkus);
        if (details != null && details.size() > 0) {
            return details.get(0);
        }
        return null;
    }

    public static List<SkuDetail> querySkus(ArrayList<String> skus) {
        List<SkuDetail> skuDetails = null;
        try {
            // Returns null when init has not created the client or the query throws. Exceptions
            // are swallowed.
            if (payClient != null)
                skuDetails = payClient.querySkuDetails(skus);
        } catch (Exception e) {
        }
        return skuDetails;
    }

    /**
     * 恢复交易
     */
    public static void restorePurchase(final Activity activity, final OrderInfo info, final IPayListener listener) {
        // Replaces the shared listener and activity, so every later callback and dialog belongs to
        // this restore.
        payListener = listener;
        PayService.activity = activity;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showLoading(true, ResourceHelper.getInstance(context).getString("gomo_progress_dialog_incomplete_message"));
            }
        });
        String sku = info.getSku();
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        // Queries owned purchases and details for this one SKU without blocking the caller.
        payClient.queryInventoryAsync(true, skuList, new PayClient.InventoryCallback() {
            @Override
            public void onQueryInventoryFinished(PayResult result, PurchaseInventory inventory) {
                // A failed query reports the client's result and keeps the cache entry.
                if (result.isFailure()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (payListener != null)
                                payListener.onPayFailure(info, result);
                            if (loadingDialog != null && loadingDialog.isShowing())
                                loadingDialog.dismiss();
                        }
                    });
                    return;
                }
                Purchase purchase = inventory.getPurchase(info.getSku());
                // An owned purchase for the SKU goes on to verification. With none, the query's
                // own result is passed to onPayFailure and the cache entry is removed, since there
                // is nothing left to resume.
                if (purchase != null) {
                    verifyPurchase(purchase, info);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null && loadingDialog.isShowing())
                                loadingDialog.dismiss();
                            if (payListener != null)
                                payListener.onPayFailure(info, result);
                        }
                    });
                    PayCache.getInstance(context).remove("incomplete_info_" + info.getSku());
                }
            }
        });
    }

    /**
     * 之前的交易未完成的订单
     */
    public static List<OrderInfo> getIncompleteOrders() {
        // Every key in PayCache is read, not only the "incomplete_info_" ones, and each non-empty
        // value is parsed as an OrderInfo. An empty cache gives an empty list.
        List<OrderInfo> orderInfoList = new ArrayList<>();
        for (String key : PayCache.getInstance(context).getAll().keySet()) {
            ServicesLog.d("PayService", "key = " + key);
            if (!TextUtils.isEmpty(key)) {
                String incompleteInfoCache = PayCache.getInstance(context).getString(key, "");
                if (!TextUtils.isEmpty(incompleteInfoCache)) {
                    OrderInfo orderInfoItem = OrderInfo.jsonToItem(incompleteInfoCache);
                    orderInfoList.add(orderInfoItem);
                }
            }
        }
        return orderInfoList;
    }
}
