/*
 * Lets a player enter a promo code in a dialog and redeem it through the server. showPatcherDialog
 * checks the typed code locally, shows a shared loading dialog and calls redeemPatchCode.
 * redeemPatchCode posts its result to the main thread, where it is turned into a toast before both
 * dialogs close. On SUCCESS it builds an OrderInfo from the returned product id and starts a
 * consumption request through DeliveryHelper. Each outcome is logged as gp_pay_patcher.
 */
package com.tortetix.gamesdk.pay.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.tortetix.gamesdk.GameSdkApi;
import com.tortetix.gamesdk.common.bean.OrderInfo;
import com.tortetix.gamesdk.net.HttpApi;
import com.tortetix.gamesdk.resource.ResourceHelper;
import com.tortetix.gamesdk.pay.callback.PatcherListener;
import com.tortetix.gamesdk.statistics.Statistics;
import com.tortetix.gamesdk.widget.PayLoadingDialog;
import com.tortetix.http.HttpCallback;
import com.tortetix.http.response.Response;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the promo-code dialog and redeems a code for a player, passing the outcome to a
 * PatcherListener on the main thread.
 */
public class PatchCodeRedeemer {
    /**
     * One loading dialog is shared by all calls; showLoadingDialog replaces it when its activity
     * is gone or finishing, and the redeem callbacks dismiss whichever instance the field holds
     * when they run.
     */
    private static PayLoadingDialog loadingDialog;

    /**
     * listener must be non-null, because both redeem callbacks below call it without a check.
     */
    public static void showPatcherDialog(final Activity activity, final String openId,
                                         final PatcherListener listener) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(ResourceHelper.getInstance(activity.getApplication())
                .getLayoutId("gogame_patcher_dialog"), null);
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        final EditText patchField = view.findViewById(findResourceId(activity,
                "patchCode"));

        view.findViewById(findResourceId(activity, "patcher")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String patchCode = patchField.getText().toString();
                        // Invalid input only shows a toast and leaves the dialog open, so no
                        // request is sent until the code matches the pattern.
                        if (!isValidPatchCode(patchCode)) {
                            Toast.makeText(activity, "please input right promo code", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            showLoadingDialog(activity);
                            PatchCodeRedeemer.redeemPatchCode(openId, patchCode,
                                    new PatcherListener() {
                                        @Override
                                        public void onSuccess(String codeType, OrderInfo orderInfo) {
                                            // This runs on the main thread because redeemPatchCode
                                            // posts its results there, which lets the toasts and
                                            // dismiss calls here touch the UI.
                                            listener.onSuccess(codeType, orderInfo);
                                            Toast.makeText(activity, "You have successfully redeemed your code.", Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                            loadingDialog.dismiss();
                                        }

                                        @Override
                                        public void onFailure(String errorCode, Exception exception) {
                                            listener.onFailure(errorCode, exception);
                                            // SERVER_ERROR comes only from the network error path
                                            // in redeemPatchCode; JSON_EXCEPTION and any unlisted
                                            // server code fall through to the invalid-code
                                            // message.
                                            if ("SERVER_ERROR".equals(errorCode)) {
                                                Toast.makeText(activity, "Connetction timed out.", Toast.LENGTH_SHORT).show();
                                            } else if ("PATCH_CODE_HAS_CONSUMED".equals(errorCode) || "LIMIT_REACH".equals(errorCode)) {
                                                Toast.makeText(activity, "The promo code has been used.", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(activity, "Invalid promo code.", Toast.LENGTH_SHORT).show();
                                            }
                                            dialog.dismiss();
                                            loadingDialog.dismiss();
                                        }
                                    });
                        }
                    }
                });
        // Touching outside no longer closes the dialog; the back key still cancels it because the
        // dialog stays cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void showLoadingDialog(Activity activity) {
        // A new dialog is built when none exists, when it has no owner activity, or when that
        // activity is finishing, so the dialog is not shown on a finishing activity.
        if (loadingDialog == null || loadingDialog.getOwnerActivity() == null || loadingDialog.getOwnerActivity()
                .isFinishing()) {
            loadingDialog = new PayLoadingDialog(activity,
                    ResourceHelper.getInstance(activity.getApplication()).getStyleId("PayLoadingDialog"));
        }
        loadingDialog.show();
        loadingDialog.showText(false);
        loadingDialog.hideBackground();
    }

    private static int findResourceId(Context context, String id) {
        return ResourceHelper.getInstance(context).getId(id);
    }

    /**
     * Pattern.matches requires the whole string to match. PC_ab12CD34ef passes with ten characters
     * after the underscore, while P_ab12CD34ef fails with only one letter before the underscore. P
     * and C may appear in either order, such as CP or CC.
     */
    private static boolean isValidPatchCode(String patchCode) {
        //兑换码规则：两位P或C开头，下划线后为10~50位的字母数字混合
        return Pattern.matches("^([PC]{2})_([0-9a-zA-Z]{10,50})$", patchCode);
    }

    /**
     * 验证兑换码
     */
    public static void redeemPatchCode(final String openId, final String patchCode,
                                       final PatcherListener listener) {
        // Whatever thread HttpApi uses for onComplete or onError, every listener call below goes
        // through this main-looper Handler.
        final Handler handler = new Handler(Looper.getMainLooper());

        HttpApi.consumeCode(openId, patchCode, new HttpCallback() {
            @Override
            public void onComplete(Response response) {
                try {
                    // A body that is not JSON, lacks errorResult, or lacks data on SUCCESS throws
                    // JSONException, which is reported as JSON_EXCEPTION.
                    String responseBody = response.getBody();
                    final JSONObject body = new JSONObject(responseBody);
                    JSONObject error = body.getJSONObject("errorResult");
                    final String errorCode = error.optString("errorCode");
                    final String errorMsg = error.optString("errorMsg");
                    if ("SUCCESS".equals(errorCode)) {
                        // optString leaves productId and codeType empty when the server omits
                        // them, so success can be reported with blank values.
                        JSONObject data = body.getJSONObject("data");
                        final String productId = data.optString("productId");
                        final String codeType = data.optString("codeType");
                        if (listener != null) {
                            // OrderInfo is built from the openId and the product id returned by the
                            // server; the two remaining string fields are left blank.
                            final OrderInfo orderInfo = new OrderInfo(openId, productId, "", "" ,true);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(codeType, orderInfo);
                                }
                            });
                            // Because a null listener is passed, confirmDelivery posts nothing and
                            // logs nothing, and this call is made only when a listener was given
                            // to redeemPatchCode.
                            DeliveryHelper.confirmDelivery(openId, patchCode, null);
                        }

                        // Success is logged even when there is no listener, unlike the listener
                        // callbacks.
                        Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_patcher, "1");
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(errorCode, new Exception(errorMsg));
                                }
                            });
                        }

                        // Failure statistics record the server's errorMsg, while the listener
                        // receives the raw errorCode so the dialog can pick its message.
                        Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_patcher, "0", errorMsg);
                    }
                } catch (final JSONException e) {
                    Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_patcher, "0", e.toString());

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure("JSON_EXCEPTION", e);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(final Exception e) {

                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Network errors are reported under the fixed code SERVER_ERROR, which
                            // the dialog shows as a timeout.
                            listener.onFailure("SERVER_ERROR", e);
                        }
                    });
                }
                Statistics.log(GameSdkApi.sContext, Statistics.StatEvent.gp_pay_patcher, "0", e.toString());
            }
        });
    }
}
