/*
 * Builds and sends the SDK's HTTP calls to two servers. An account server at baseUrl handles
 * authorization, openid lookup, Facebook users, feedback, FAQ, backups, config and statistics, and
 * a payment server at payUrl handles preorder, verification, acknowledgement and consumable codes.
 * The static block picks both hosts once, and every request starts from newGetBuilder or
 * newPostBuilder, which stamp the client id, timestamp, signature and user-agent header. Blocking
 * methods call execute() on the caller's thread, keep a response only when isValidResponse accepts
 * it, log timing or failure to Statistics, and otherwise return null. Callback methods queue an
 * AsyncCall on the shared HttpClient.
 */
package com.tortetix.gamesdk.net;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.tortetix.gamesdk.BackupCallback;
import com.tortetix.gamesdk.ConfigCallback;
import com.tortetix.gamesdk.FeedbackListener;
import com.tortetix.gamesdk.GameSdkApi;
import com.tortetix.gamesdk.SdkLogger;
import com.tortetix.gamesdk.account.guest.GuestAccount;
import com.tortetix.gamesdk.account.login.LoginUtil;
import com.tortetix.gamesdk.common.device.DeviceInfo;
import com.tortetix.gamesdk.common.error.SdkErrorLog;
import com.tortetix.gamesdk.common.error.SdkException;
import com.tortetix.gamesdk.statistics.Statistics;
import com.tortetix.gamesdk.statistics.Statistics.StatEvent;
import com.tortetix.gamesdk.storage.PreferencesHelper;
import com.tortetix.gamesdk.widget.GuideDialog;
import com.tortetix.http.HttpCallback;
import com.valrelor.raccoonrescue.TaskExecutor;
import com.tortetix.http.HttpClient;
import com.tortetix.http.HttpMethod;
import com.tortetix.http.call.AsyncCall;
import com.tortetix.http.dns.DNSUtils;
import com.tortetix.http.request.Request;
import com.tortetix.http.response.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {
    /**
     * Filled in by the static block below, so every method sees either the test value or the live
     * value.
     */
    private static String baseUrl = "";
    /**
     * Sent as an explicit host header by several account calls, and registered with DNSUtils
     * alongside the payment host.
     */
    private static String host = "";

    // 支付相关
    private static String payUrl = "";

    static {
        // Runs once when the class loads, so changing test mode afterwards does not move these
        // endpoints. The DNSUtils.cache call pairs the account host with the payment host before
        // any request is built.
        if (GameSdkApi.isTest()) {
            host = "staging-api.example";
            DNSUtils.cache(true, host, "staging-pay.example");
            baseUrl = "https://staging-api.example";
            payUrl = "https://staging-pay.example";
        } else {
            host = "api.example";
            DNSUtils.cache(true, host, "pay.example");
            baseUrl = "https://api.example";
            payUrl = "https://pay.example";
        }
    }

    /**
     * Unlike newPostBuilder, GET requests also carry the device JSON as a query parameter. Both
     * builders sign with the app secret from GameSdkApi, so the client id and secret must be set
     * before any request is made.
     */
    private static Request.Builder newGetBuilder() {
        // Read again on every call, as is the timestamp, so each request reports the current
        // device state.
        String deviceJson = DeviceInfo.getDeviceInfo(GameSdkApi.sContext);
        return new Request.Builder()
                .addParams("timestamp", String.valueOf(System.currentTimeMillis()))
                .method(HttpMethod.GET)
                .sign(true, GameSdkApi.USER_SIGN, GameSdkApi.sAppSecret)
                .addHeader(GameSdkApi.USER_AGENT, GameSdkApi.DEFAULT_HEADER)
                .addParams("client_id", GameSdkApi.sClientId)
                .addParams("device", deviceJson);
    }

    /**
     * Leaves out the device parameter, so callers add it themselves, either as a query parameter
     * (feedback, backup, statistics) or inside the JSON body (payment calls). It is public so
     * other code can build its own signed POSTs.
     */
    public static Request.Builder newPostBuilder() {
        Request.Builder builder = new Request.Builder();
        builder.method(HttpMethod.POST)
                .addHeader(GameSdkApi.USER_AGENT, GameSdkApi.DEFAULT_HEADER)
                .sign(true, GameSdkApi.USER_SIGN, GameSdkApi.sAppSecret)
                .addParams("client_id", GameSdkApi.sClientId)
                .addParams("timestamp", String.valueOf(System.currentTimeMillis()));
        return builder;

    }

    /**
     * Blocking GET to /oauth2/authorize, so call it off the main thread. It returns the response
     * only when isValidResponse accepts it, and returns null otherwise or on IOException. A null
     * scope or responseType is only logged, and the request is still sent with those values.
     */
    public static Response authorize(String scope, String responseType) {
        Response response = null;
        if (responseType == null || scope == null) {
            SdkErrorLog.log("responseType or scope can't be null");
        }
        try {
            long startTime = System.currentTimeMillis();
            Response rsp = newGetBuilder().url(baseUrl).path("/oauth2/authorize")
                    .tag("AUTHORIZE")
                    .addHeader("host", host)
                    .addParams("scope", scope)
                    .addParams("response_type", responseType)
                    .build().execute();
            // Elapsed wall-clock milliseconds, reported under code "1" only on the valid branch;
            // for example, a start of 1000 and an end of 1250 logs "250".
            long timeConsuming = System.currentTimeMillis() - startTime;
            // A null response, a missing server value or a different server is counted as dns_exce
            // and leaves the result null.
            if (!isValidResponse(rsp)) {
                Statistics.log(GameSdkApi.sContext, StatEvent.dns_exce, "");
            } else {
                Statistics.log(GameSdkApi.sContext, StatEvent.interface_time, "1", timeConsuming + "");
                response = rsp;
            }
        } catch (IOException e) {
            Statistics.log(GameSdkApi.sContext, StatEvent.au_opt, "0", e.toString());
        }
        return response;
    }


    /**
     * Unlike the other lookups, an empty or null token throws SdkException before any request is
     * made. Network errors do not throw; they are logged as get_openid "0" and null is returned,
     * so callers must handle both the exception and a null result.
     */
    public static Response fetchOpenId(String accessToken) throws SdkException {
        Response response = null;
        if (TextUtils.isEmpty(accessToken)) {
            throw new SdkException("token is invalid");
        }
        try {
            long startTime = System.currentTimeMillis();
            Response rsp = newGetBuilder().url(baseUrl).path("/oauth2/me")
                    .tag("OPENID")
                    .addHeader("host", host)
                    .addParams("access_token", accessToken)
                    .build().execute();
            long timeConsuming = System.currentTimeMillis() - startTime;
            if (!isValidResponse(rsp)) {
                Statistics.log(GameSdkApi.sContext, StatEvent.dns_exce, "");
            } else {
                Statistics.log(GameSdkApi.sContext, StatEvent.interface_time, "2", timeConsuming + "");
                // Counts a successful openid fetch in addition to the timing event.
                Statistics.log(GameSdkApi.sContext, StatEvent.get_openid, "1");
                response = rsp;
            }
        } catch (IOException e) {
            Statistics.log(GameSdkApi.sContext, StatEvent.get_openid, "0", e.toString());
        }

        return response;
    }


    /**
     * Blocking GET to /facebook/users, passing the openids string through as one parameter. No
     * statistics are logged, and both a rejected response and an IOException give null.
     */
    public static Response queryFacebookUsers(String openIds) {
        Response response = null;
        if (openIds == null) {
            SdkErrorLog.log("openIds can't be null");
        }
        try {
            Response rsp = newGetBuilder().url(baseUrl).path("/facebook/users")
                    .addHeader("host", host)
                    .addParams("openids", openIds)
                    .build().execute();
            if (isValidResponse(rsp)) {
                response = rsp;
            }
        } catch (IOException e) {
            SdkLogger.logError(e.getMessage());
        }
        return response;
    }


    /**
     * Blocking GET to /authorize/facebook. An IOException is only printed as a stack trace, so a
     * null result can mean either a failed request or a rejected response.
     */
    public static Response authorizeFacebook(String socialType, String openId) {
        Response response = null;
        if (socialType == null || openId == null) {
            SdkErrorLog.log("socialType or openId can't be null");
        }
        try {
            Response rsp = newGetBuilder().url(baseUrl).path("/authorize/facebook")
                    .addHeader("host", host)
                    .addParams("social_type", socialType)
                    .addParams("openid", openId)
                    .build().execute();
            if (isValidResponse(rsp)) {
                response = rsp;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Blocking POST of a JSON body to the payment server's preorder endpoint, with packageName and
     * productId nested under payload beside payType, openId and device. No argument is checked. A
     * JSONException and an IOException both end in null, but only the IOException is counted in
     * statistics.
     */
    public static Response preorderPayment(String openId, String packageName, String productId) {
        Response response = null;
        try {

            // Built inside-out: the payload object first, then the root object that embeds it.
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("packageName", packageName);
            payloadObject.put("productId", productId);

            JSONObject rootObject = new JSONObject();
            rootObject.put("payType", "GOOGLE_PRODUCT_PURCHASE");
            rootObject.put("openId", openId);
            rootObject.put("payload", payloadObject);
            // The device info is a String here, so it is stored as a string value inside the body
            // rather than as a nested object.
            rootObject.put("device", DeviceInfo.getDeviceInfo(GameSdkApi.sContext));

            SdkLogger.logError("payOrder : " + rootObject);
            long startTime = System.currentTimeMillis();
            // Sent to payUrl without the explicit host header that the account calls add.
            Response rsp = newPostBuilder().url(payUrl).path("/v2/payment/verification/preorder")
                    .addHeader("Content-Type", "application/json")
                    .tag("PAY")
                    .content(rootObject.toString())
                    .build()
                    .execute();
            long timeConsuming = System.currentTimeMillis() - startTime;
            if (!isValidResponse(rsp)) {
                Statistics.log(GameSdkApi.sContext, StatEvent.dns_exce, "");
            } else {
                Statistics.log(GameSdkApi.sContext, StatEvent.interface_time, "6", timeConsuming + "");
                response = rsp;
            }
        } catch (JSONException e) {
            SdkLogger.logError("Http.java PayVerify", e.toString());
        } catch (IOException e) {
            Statistics.log(GameSdkApi.sContext, StatEvent.gp_pay_preorder, "0", e.toString());
        }
        return response;
    }

    /**
     * Blocking POST to /v2/payment/verification carrying the purchase token, order id, price and
     * verificationId in payload. Empty required fields are only logged, and the request is still
     * sent. The method returns the response when it is valid and null in every other case.
     */
    public static Response verifyPayment(String orderId, String openId, String packageName, String productId, String token, String price, String verificationId) {
        if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(packageName)
                || TextUtils.isEmpty(productId) || TextUtils.isEmpty(token)) {
            SdkErrorLog.log("orderId or openId or packageName or productId or token can not be null");
        }
        try {
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("packageName", packageName);
            payloadObject.put("productId", productId);
            payloadObject.put("token", token);
            payloadObject.put("orderId", orderId);
            payloadObject.put("price", price);
            payloadObject.put("verificationId", verificationId);

            JSONObject rootObject = new JSONObject();
            rootObject.put("openId", openId);
            rootObject.put("payType", "GOOGLE_PRODUCT_PURCHASE");
            rootObject.put("payload", payloadObject);
            rootObject.put("device", DeviceInfo.getDeviceInfo(GameSdkApi.sContext));

            SdkLogger.logError("payVerification : " + rootObject);
            long startTime = System.currentTimeMillis();
            Response rsp = newPostBuilder().url(payUrl).path("/v2/payment/verification")
                    .addHeader("Content-Type", "application/json")
                    .tag("PAY")
                    .content(rootObject.toString())
                    .build()
                    .execute();
            long timeConsuming = System.currentTimeMillis() - startTime;
            // Returns early instead of falling through, so interface_time code "5" is logged only
            // for accepted responses.
            if (!isValidResponse(rsp)) {
                Statistics.log(GameSdkApi.sContext, StatEvent.dns_exce, "");
                return null;
            }
            Statistics.log(GameSdkApi.sContext, StatEvent.interface_time, "5", timeConsuming + "");
            return rsp;
        } catch (JSONException e) {
            SdkLogger.logError("Http.java PayVerify", e.toString());
        } catch (IOException e) {
            Statistics.log(GameSdkApi.sContext, StatEvent.gp_pay_check, "0", e.toString());
        }
        return null;
    }

    /**
     * Blocking POST to the acknowledgement endpoint, with only the verificationId in payload; this
     * is the same field that verifyPayment sends.
     */
    public static Response acknowledgeDelivery(String openId, String verificationId) {
        Response response = null;
        try {
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("verificationId", verificationId);

            JSONObject rootObject = new JSONObject();
            rootObject.put("payType", "GOOGLE_PRODUCT_PURCHASE");
            rootObject.put("openId", openId);
            rootObject.put("payload", payloadObject);
            rootObject.put("device", DeviceInfo.getDeviceInfo(GameSdkApi.sContext));

            SdkLogger.logError("deliveryVerification : " + rootObject);
            long startTime = System.currentTimeMillis();
            Response rsp = newPostBuilder().url(payUrl).path("/v2/payment/verification/acknowledgement")
                    .addHeader("Content-Type", "application/json")
                    .tag("PAY")
                    .content(rootObject.toString())
                    .build()
                    .execute();
            long timeConsuming = System.currentTimeMillis() - startTime;
            if (!isValidResponse(rsp)) {
                Statistics.log(GameSdkApi.sContext, StatEvent.dns_exce, "");
            } else {
                Statistics.log(GameSdkApi.sContext, StatEvent.interface_time, "7", timeConsuming + "");
                response = rsp;
            }
        } catch (JSONException e) {
            SdkLogger.logError("Http.java PayVerify", e.toString());
        } catch (IOException e) {
            // Network failures here share the gp_pay_delivery event with acknowledgeConsumption,
            // so on success the two are told apart only by the interface_time codes "7" and "8".
            Statistics.log(GameSdkApi.sContext, StatEvent.gp_pay_delivery, "0", e.toString());
        }
        return response;
    }

    /**
     * Asynchronous POST to the consumable-code consumption endpoint. It uses
     * DeviceInfo.getDeviceData for the device field, and the response is not passed through
     * isValidResponse; both outcomes are forwarded to callback unchanged.
     */
    public static void consumeCode(String openId, String consumptionCode, final HttpCallback callback) {
        try {
            JSONObject rootObject = new JSONObject();
            rootObject.put("openId", openId);
            rootObject.put("code", consumptionCode);
            rootObject.put("device", DeviceInfo.getDeviceData(GameSdkApi.sContext));

            SdkLogger.logError("patcherObject : " + rootObject);
            Request request = newPostBuilder().url(payUrl).path("/v1/consumablecode/consumption")
                    .addHeader("Content-Type", "application/json")
                    .tag("PAY")
                    .content(rootObject.toString())
                    .build();
            // Both forwarding methods call callback directly, so callback must be non-null
            // whenever the body is built successfully.
            AsyncCall call = new AsyncCall(request, new HttpCallback() {
                @Override
                public void onComplete(Response response) {
                    callback.onComplete(response);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
            HttpClient.getInstance().sendAsyncCall(call);
        } catch (JSONException e) {
            SdkLogger.logError("Http.java PayVerify", e.toString());
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Blocking POST that confirms a consumed code. The body holds payType, openId and code but no
     * device field, and a valid response logs interface_time "8".
     */
    public static Response acknowledgeConsumption(String openId, String consumptionCode) {
        Response response = null;
        try {
            JSONObject rootObject = new JSONObject();
            rootObject.put("payType", "GOOGLE_PRODUCT_PURCHASE");
            rootObject.put("openId", openId);
            rootObject.put("code", consumptionCode);

            SdkLogger.logError("deliveryVerification : " + rootObject);
            long startTime = System.currentTimeMillis();
            Response rsp = newPostBuilder().url(payUrl).path("/v1/consumablecode/consumption/acknowledgement")
                    .addHeader("Content-Type", "application/json")
                    .tag("PAY")
                    .content(rootObject.toString())
                    .build()
                    .execute();
            long timeConsuming = System.currentTimeMillis() - startTime;
            if (!isValidResponse(rsp)) {
                Statistics.log(GameSdkApi.sContext, StatEvent.dns_exce, "");
            } else {
                Statistics.log(GameSdkApi.sContext, StatEvent.interface_time, "8", timeConsuming + "");
                response = rsp;
            }
        } catch (JSONException e) {
            SdkLogger.logError("Http.java PayVerify", e.toString());
        } catch (IOException e) {
            Statistics.log(GameSdkApi.sContext, StatEvent.gp_pay_delivery, "0", e.toString());
        }
        return response;
    }


    /**
     * Async POST to /feedback. The openid is read from LoginUtil when the method is called rather
     * than passed in. The listener gets onSuccess for any completed response whatever its status
     * code, and onFailure for transport errors; a null listener is allowed.
     */
    public static void sendFeedback(List<String> options, String text, String contact,
                                    final FeedbackListener listener) {
        JSONObject rootObject = new JSONObject();
        try {
            // A JSONException from any put skips sending entirely and goes straight to the
            // listener's onFailure.
            rootObject.put("options", new JSONArray(options));
            rootObject.put("text", text);
            rootObject.put("contact", contact);
            rootObject.put("openid", LoginUtil.getOpenId());
            String deviceJson = DeviceInfo.getDeviceInfo(GameSdkApi.sContext);
            Request request = newPostBuilder()
                    .url(baseUrl)
                    .path("/feedback").addHeader("host", host)
                    .addHeader("Content-Type", "application/json")
                    .addParams("device", deviceJson)
                    .content(rootObject.toString()).build();
            AsyncCall call = new AsyncCall(request, new HttpCallback() {
                @Override
                public void onComplete(Response response) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (listener != null) {
                        listener.onFailure(e);
                    }

                }
            });
            HttpClient.getInstance().sendAsyncCall(call);
        } catch (JSONException e) {
            SdkLogger.logError(e.getMessage());
            if (listener != null) {
                listener.onFailure(e);
            }
        }
    }


    /**
     * Accepts a response only when it is non-null and its server value exactly equals the fixed
     * name below (a case-sensitive equals). The status code is not examined, so a 500 from the
     * matching server passes, while a 200 naming any other server fails.
     */
    private static boolean isValidResponse(Response response) {
        boolean result = true;
        if (response == null) {
            result = false;
        } else {
            String server = response.getServer();
            if (TextUtils.isEmpty(server)) {
                result = false;
            } else {
                SdkLogger.logDebug(server);
                result = server.equals("GOMO");
            }
        }
        return result;
    }

    /**
     * Returns a URL string instead of a Request, and it is not signed. Only the device JSON is
     * encoded with Uri.encode; the client id and timestamp are inserted as they are.
     */
    public static String getFaqUrl() {
        return baseUrl + "/faq?client_id=" + GameSdkApi.sClientId +
                "&device=" + Uri.encode(DeviceInfo.getDeviceInfo(GameSdkApi.sContext)) +
                "&timestamp=" + System.currentTimeMillis();
    }

    /**
     * Async POST to /backup that wraps data as one item (name, version, and content as data's
     * string form) inside a data array beside the openid. A JSONException is only logged, and the
     * request is still sent with whatever fields were set. Results reach callback on the main
     * thread: code 200 gives the body, other codes give the code and message, and transport errors
     * give -1.
     */
    public static void backupData(String openId, String type, int version, JSONObject data, final BackupCallback callback) {
        // Created on the calling thread but bound to the main looper, so callbacks run on the UI
        // thread whichever thread HttpClient completes on.
        final Handler handler = new Handler(Looper.getMainLooper());
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject item = new JSONObject();
        try {
            item.put("name", type);
            item.put("version", version);
            item.put("content", data.toString());
            // The array always holds one item, so each call backs up one named record.
            array.put(item);

            object.put("openid", openId);
            object.put("data", array);
        } catch (JSONException e) {
            SdkLogger.logDebug("数据备份异常：" + e);
        }
        String deviceJson = DeviceInfo.getDeviceInfo(GameSdkApi.sContext);
        Request request = newPostBuilder()
                .url(baseUrl)
                .path("/backup")
                .addHeader("Content-Type", "application/json")
                .addParams("device", deviceJson)
                .content(object.toString()).build();
        AsyncCall call = new AsyncCall(request, new HttpCallback() {
            @Override
            public void onComplete(final Response response) {
                // Read before posting so the runnable only needs the final code; a null callback
                // skips the post altogether.
                final int code = response.getCode();
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only exactly 200 counts as success; for example, a 201 or 204 goes
                            // to onFailure with that code.
                            if (code == 200) {
                                callback.onSuccess(response.getBody());
                            } else {
                                callback.onFailure(code, new Exception(response.getMessage()));
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final Exception e) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // -1 marks a transport failure, kept separate from any HTTP status.
                            callback.onFailure(-1, e);
                        }
                    });
                }

            }
        });
        HttpClient.getInstance().sendAsyncCall(call);
    }

    /**
     * execute() blocks, so the request runs on TaskExecutor and every result is posted back
     * to the main thread. The callback is used without a null check, so it must be non-null.
     */
    public static void fetchBackup(final String names, final BackupCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        TaskExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                // Chooses which token to send: with no current Facebook token, or an expired one,
                // the guest token is used; otherwise GuestAccount is asked for the token tied to
                // that Facebook user id.
                AccessToken token = AccessToken.getCurrentAccessToken();

                String accessToken = "";
                if (token == null || token.isExpired()) {
                    accessToken = GuestAccount.getAccessToken();
                } else {
                    accessToken = GuestAccount.getAccessToken(token.getUserId());
                }
                try {
                    // Runs synchronously on the executor thread. Only the status code decides the
                    // outcome, since this response is not passed through isValidResponse.
                    final Response response = newGetBuilder()
                            .url(baseUrl)
                            .path("/backup")
                            .addParams("names", names)
                            .addParams("access_token", accessToken)
                            .build().execute();
                    final int code = response.getCode();
                    if (code == 200) {
                        // The body is read here on the worker thread, so only the string is handed
                        // to the main thread.
                        final String body = response.getBody();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(body);
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(code, new Exception(response.getMessage()));
                            }
                        });
                    }
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(-1, e);
                        }
                    });

                }

            }
        });

    }

    /**
     * 显示好评对话框
     */
    public static void showRatingGuide(final Activity activity, final String dialogContent) {
        // Reads isRated from preferences first; when it is true, no request is made. Otherwise it
        // asks the config server for is_open_rating_guide and shows GuideDialog only when the
        // returned JSON holds true for that key. A missing key, malformed JSON or failed request
        // shows nothing.
        boolean isRated = PreferencesHelper.getInstance(GameSdkApi.getContext()).getBoolean("isRated", false);
        SdkLogger.logDebug("isRated = " + isRated);
        if (!isRated) {//没有提交评论过
            fetchConfig("is_open_rating_guide", new ConfigCallback() {
                @Override
                public void onSuccess(String resultJson) {
                    try {
                        JSONObject object = new JSONObject(resultJson);
                        final boolean isOpen = object.optBoolean("is_open_rating_guide", false);
                        SdkLogger.logDebug("isOpen = " + isOpen);
                        if (isOpen) {
                            // fetchConfig does not switch threads itself, so the dialog is posted
                            // to the main looper before it touches the activity.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    GuideDialog dialog = new GuideDialog(activity, dialogContent);
                                    dialog.show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                    }

                }

                @Override
                public void onFailure(int errorCode, String resultJson) {

                }
            });
        }
    }

    /**
     * Async signed GET to /config with config_names. Unlike backupData, it delivers results on
     * whatever thread HttpClient uses and calls callback without a null check, so callback must be
     * non-null. A non-200 response passes its code and body, and a transport error passes -1 with
     * the exception message.
     */
    public static void fetchConfig(String configName, final ConfigCallback callback) {
        Request request = newGetBuilder().url(baseUrl).path("/config").addParams("config_names", configName).build();
        AsyncCall call = new AsyncCall(request, new HttpCallback() {
            @Override
            public void onComplete(Response response) {
                // Exactly 200 is success; any other code, including other 2xx codes, goes to
                // onFailure with the raw body.
                if (response.getCode() == 200) {
                    callback.onSuccess(response.getBody());
                } else {
                    callback.onFailure(response.getCode(), response.getBody());
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onFailure(-1, e.getMessage());
            }
        });
        HttpClient.getInstance().sendAsyncCall(call);

    }

    /**
     * Async POST to /ua/statis with the device JSON as a query parameter. The body is an empty
     * object when openId is null or empty and holds only openid otherwise. The given HttpCallback
     * receives the raw result with no wrapping or thread switch.
     */
    public static void reportStatistics(String openId, HttpCallback callback) {
        String deviceJson = DeviceInfo.getDeviceInfo(GameSdkApi.sContext);
        JSONObject object = new JSONObject();
        if (!TextUtils.isEmpty(openId)) {
            try {
                object.put("openid", openId);
            } catch (JSONException e) {
            }
        }
        Request request = newPostBuilder()
                .url(baseUrl)
                .path("/ua/statis")
                .addHeader("Content-Type", "application/json")
                .addParams("device", deviceJson)
                .content(object.toString()).build();
        AsyncCall call = new AsyncCall(request, callback);
        HttpClient.getInstance().sendAsyncCall(call);
    }

}
