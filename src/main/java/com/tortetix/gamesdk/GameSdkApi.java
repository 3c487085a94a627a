/*
 * Static entry point of the game SDK. init must run first with the Application. It stores the
 * context, turns on logging when a gamesdk path exists on external storage, starts statistics, and
 * sets up Facebook if its classes load. It then reads the client id, secret and public key from
 * the app config, starts PayService with that key, and registers the lifecycle tracker. Almost all
 * other methods forward straight to FacebookSdkManager, PayService, HttpApi, LoginUtil,
 * EventReporter, DeliveryHelper or PatchCodeRedeemer. pay checks the login state first, and
 * getDeviceInfo picks between two DeviceInfo calls.
 */
package com.tortetix.gamesdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.widget.Toast;

import com.gau.go.gostaticsdk.utiltool.UtilTool;
import com.tortetix.gamesdk.account.guest.GuestAccount;
import com.tortetix.gamesdk.account.login.LoginUtil;
import com.tortetix.gamesdk.common.bean.GomoUser;
import com.tortetix.gamesdk.common.bean.OrderInfo;
import com.tortetix.gamesdk.common.error.SdkErrorLog;
import com.tortetix.gamesdk.common.util.ConfigReader;
import com.tortetix.gamesdk.common.device.DeviceInfo;
import com.tortetix.gamesdk.event.EventReporter;
import com.tortetix.gamesdk.facebook.FacebookSdkManager;
import com.tortetix.gamesdk.facebook.callback.FacebookGetFriendsCallback;
import com.tortetix.gamesdk.facebook.callback.FacebookInviteCallback;
import com.tortetix.gamesdk.facebook.callback.FacebookLoginCallback;
import com.tortetix.gamesdk.facebook.callback.FacebookPermissionRequestCallback;
import com.tortetix.gamesdk.facebook.callback.FacebookShareCallback;
import com.tortetix.gamesdk.net.HttpApi;
import com.tortetix.gamesdk.pay.PayService;
import com.tortetix.gamesdk.pay.callback.DeliveryListener;
import com.tortetix.gamesdk.pay.callback.IPayListener;
import com.tortetix.gamesdk.pay.callback.PatcherListener;
import com.tortetix.gamesdk.pay.core.PayException;
import com.tortetix.gamesdk.pay.core.PayResult;
import com.tortetix.gamesdk.pay.core.SkuDetail;
import com.tortetix.gamesdk.pay.service.DeliveryHelper;
import com.tortetix.gamesdk.pay.service.PatchCodeRedeemer;
import com.tortetix.gamesdk.statistics.StatisticsInit;
import com.tortetix.http.ServicesLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GameSdkApi {
    /**
     * Set only by init. Before that, getContext returns null, enableTest does nothing, and
     * getDeviceInfo passes null to DeviceInfo.
     */
    public static Context sContext;

    /**
     * Read through isTest(). Changed only by enableTest, and only once a context exists.
     */
    private static boolean isTest = false;
    /**
     * Public header name and value constants. None of them is read inside this class.
     */
    public static final String USER_AGENT = "User-Agent";
    public static final String USER_SIGN = "X-Auth-Token";
    public static final String DEFAULT_HEADER = "game-sdk-client/1.0";
    /**
     * Filled during init from elements 0, 1 and 2 of the ConfigReader array, in that order.
     */
    public static String sClientId;
    public static String sAppSecret;
    public static String sBase64PublicKey;

    public static void init(@NonNull Application context) {
        sContext = context;
        // Only the existence of the path is checked, so either a file or a directory named gamesdk
        // turns logging on. This happens before the rest of init so that the debug messages
        // further down are printed.
        File file = new File(Environment.getExternalStorageDirectory() + "/gamesdk");
        if (file.exists()) { // 放一个文件进去，用来控制是否打印log
            enableLog(true);
        }
        StatisticsInit.init();
        // Probes the classpath for the statistics manager class. If it is missing, an error is
        // logged and init carries on.
        try {
            Class.forName("com.gau.go.gostaticsdk.StatisticsManager");
        } catch (ClassNotFoundException e) {
            SdkErrorLog.log("Need to add staticssdk_vxxx_svnxxx.jar in mode");
        }
        // FacebookSdkManager.init runs only when the Facebook SDK class loads. Otherwise a debug
        // line is logged and init continues.
        try {
            Class.forName("com.facebook.FacebookSdk");
            FacebookSdkManager.init(context);
        } catch (ClassNotFoundException e) {
            SdkLogger.logDebug("did not compile facebook sdk");
        }
        // The array is expected to hold at least three entries. Empty values are only logged and
        // do not stop init, so PayService still receives whatever key was read.
        String[] clientConfig = ConfigReader.readAppConfig(context);
        sClientId = clientConfig[0];
        sAppSecret = clientConfig[1];
        sBase64PublicKey = clientConfig[2];
        if (TextUtils.isEmpty(sClientId)) {
            SdkErrorLog.log("application gomo_game_app_clientid can not be empty ");
        }
        if (TextUtils.isEmpty(sAppSecret)) {
            SdkErrorLog.log("application gomo_game_app_secret can not be empty ");
        }
        if (TextUtils.isEmpty(sBase64PublicKey)) {
            SdkErrorLog.log("application gomo_game_rsa_publicKey can not be empty ");
        }
        // 在这里初始化支付sdk
        PayService.init(context, sBase64PublicKey);
        // Registered after PayService is started; from then on the tracker receives the lifecycle
        // events of the application's activities.
        context.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        SdkLogger.logDebug("game sdk init success");
    }

    private static void initBuyChannel(Application context) {
    }

    /**
     * 是否enable log
     */
    public static void enableLog(boolean enabled) {
        // Switches three loggers together: this SDK's logger, the HTTP services log and the
        // statistics tool log.
        SdkLogger.setEnabled(enabled);
        ServicesLog.enable(enabled);
        UtilTool.enableLog(enabled);
    }

    public static void enableTest(boolean enabled) {
        // The toast is shown whenever a context exists, whether enabled is true or false.
        if(sContext!=null){
            Toast.makeText(sContext,"测试环境", Toast.LENGTH_LONG).show();
            isTest = enabled;
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isTest() {
        return isTest;
    }

    /**
     * 取得是否登录
     */
    public static boolean loginStatus(String openId) {
        return LoginUtil.isLoggedIn(openId);
    }

    /**
     * 以游客身份登陆，返回用户的openid
     */
    @Deprecated
    @WorkerThread
    public static String guestlogin() {
        // If a guest token is stored, logs in with it (passing type 1) and returns the resulting
        // openId. Otherwise it returns LoginUtil's current openId.
        String guestId = GuestAccount.getAccessToken();
        return !TextUtils.isEmpty(guestId)
                ? LoginUtil.loginWithToken(guestId, 1) : LoginUtil.getOpenId();
    }

    /**
     * 以游客身份登陆，返回带有openid和accessToken的用户
     */
    @WorkerThread
    public static GomoUser guestLogin() {
        String guestId = GuestAccount.getAccessToken();
        // Same choice as guestlogin, but the openId is wrapped in a GomoUser. The guest token is
        // set as the access token even when it is empty.
        String openId = !TextUtils.isEmpty(guestId)
                ? LoginUtil.loginWithToken(guestId, 1) : LoginUtil.getOpenId();
        GomoUser user = new GomoUser(openId);
        user.setAccessToken(guestId);
        return user;
    }

    /**
     * facebook登陆
     */
    public static void facebookLogin(@NonNull Activity activity, FacebookLoginCallback callback) {
        FacebookSdkManager.login(activity, callback);
    }

    /**
     * facebook退出登陆
     */
    public static void facebookLogout() {
        FacebookSdkManager.logout();
    }

    /**
     * facebook登陆的返回结果，必须在登陆的acitivity的onActivityResult方法中增加此方法
     */
    public static void facebookResultHandler(int requestCode, int resultCode, Intent data) {
        FacebookSdkManager.loginResultHandler(requestCode, resultCode, data);
    }

    /**
     * 检测facebook的权限是否授权过了
     */
    public static boolean checkFacebookPermissions(List<String> permissions) {
        return FacebookSdkManager.checkPermissions(permissions);
    }

    /**
     * facebook请求发送权限，比如：PUBLISH_ACTION，等其他用来发送的权限
     */
    public static void facebookPublishPermissionsRequest(final Activity activity, List<String> permissions, final FacebookPermissionRequestCallback callback) {
        FacebookSdkManager.facebookRequestPublishPermissions(activity, permissions, callback);
    }

    /**
     * facebook请求读取权限，比如用户信息，邮箱的读取权限等等
     */
    public static void facebookReadPermissionsRequest(final Activity activity, List<String> permissions, final FacebookPermissionRequestCallback callback) {
        FacebookSdkManager.facebookRequestReadPermissions(activity, permissions, callback);
    }

    /**
     * facebook分享网页
     */
    public static void facebookShare(@NonNull Activity activity, String title, String subtitle, String shareUrl, String imageUrl, @Nullable FacebookShareCallback callback) {
        FacebookSdkManager.share(activity, title, subtitle, shareUrl, imageUrl, callback);
    }

    /**
     * facebook分享图片
     */
    public static void facebookShareBitmap(@NonNull Activity activity, Bitmap bitmap, @Nullable FacebookShareCallback callback) {
        FacebookSdkManager.shareBitmap(activity, bitmap, callback);
    }

    /**
     * facebook邀请功能
     */
    public static void facebookInvite(@NonNull Activity activity, String appLinkUrl, String previewImageUrl, @Nullable FacebookInviteCallback callback) {
        FacebookSdkManager.invite(activity, appLinkUrl, previewImageUrl, callback);
    }

    /**
     * 打开facebook粉丝页面
     */
    public static void facebookPage(Activity activity, String pageId) {
        FacebookSdkManager.startFBPage(activity, pageId);
    }

    /**
     * 支付
     *
     * @param activity
     * @param openId        用户唯一标示符
     * @param productId     产品id
     * @param payMode       支付方案
     * @param developerPayload 开发者字段
     * @param listener      支付结果回调
     */
    public static void pay(@NonNull Activity activity, String openId, String productId, int payMode, String developerPayload, IPayListener listener) {
        // Built with the caller's openId and payload; the last two arguments are fixed as an empty
        // string and false.
        OrderInfo orderInfo = new OrderInfo(openId, productId, developerPayload, "", false);
        // Nothing reaches PayService unless LoginUtil reports this openId as logged in. Otherwise
        // the listener, if non-null, gets a PayResult with code -1. A null listener gets no signal
        // at all.
        if (LoginUtil.isLoggedIn(openId)) {
            orderInfo.setOpenId(openId);
            PayService.pay(activity, payMode, orderInfo, listener);
        } else {
            if (listener != null) {
                listener.onPayFailure(orderInfo, new PayResult(-1, "openid error"));
            }
        }
    }

    /**
     * Returns PayService's answer unchanged and lets a PayException from it propagate to the
     * caller.
     */
    public static boolean payResultHandler(int requestCode, int resultCode, Intent data) throws PayException {
        return PayService.handleActivityResult(requestCode, resultCode, data);
    }

    public static void delivery(String orderId, String token, DeliveryListener listener) {
        DeliveryHelper.deliver(orderId, token, listener);
    }

    /**
     * Redeems for the given openId. The UI variant below asks the player for the code.
     */
    public static void patcher(String code, String openId, PatcherListener patcherListener) {
        // The public argument order is code, openId, but the redeemer receives openId first.
        PatchCodeRedeemer.redeemPatchCode(openId, code, patcherListener);
    }

    public static void patcherWithUI(Activity activity, String openId, PatcherListener patcherListener) {
        // Same redemption, but the redeemer's dialog collects the code from the player.
        PatchCodeRedeemer.showPatcherDialog(activity, openId, patcherListener);
    }

    public static void feedback(List<String> imageUrls, String content, String contact, FeedbackListener feedbackListener) {
        HttpApi.sendFeedback(imageUrls, content, contact, feedbackListener);
    }

    public static void facebookGetFriends(FacebookGetFriendsCallback callback) {
        FacebookSdkManager.getFriends(callback);
    }

    /**
     * 事件上报
     */
    public static void eventReport(String eventName, Map<String, String> data) {
        EventReporter.report(eventName, data);
    }

    /**
     * 全部事件立即上报
     */
    public static void uploadEventData() {
        EventReporter.uploadAll();
    }

    /**
     * Scans the running app processes for the one whose pid equals this process's pid. Returns
     * null if none matches.
     */
    private static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
                break;
            }
        }
        return processName;
    }

    /**
     * 返回游戏的常见问题页面的url，主要是常见问题
     */
    public static String getFAQAddress() {
        // Returns HttpApi's FAQ page address unchanged.
        return HttpApi.getFaqUrl();
    }

    /**
     * 存档
     */
    public static void backupData(String openId, String name, int backupVersion, JSONObject content, BackupCallback backupCallback) {
        // The backup goes to HttpApi together with the caller's version number and JSON content;
        // the result arrives through backupCallback.
        HttpApi.backupData(openId, name, backupVersion, content, backupCallback);
    }

    /**
     * 获取存档
     */
    public static void getBackupData(String openId, BackupCallback backupCallback) {
        HttpApi.fetchBackup(openId, backupCallback);
    }

    /**
     * 打开评分界面
     *
     * @param activity
     * @param packageName 表示游戏的包名
     */
    public static void ratingGuide(Activity activity, String packageName) {
        HttpApi.showRatingGuide(activity, packageName);
    }

    /**
     * 获取配置，结果通过回调返回
     */
    public static void getConfigs(String name, ConfigCallback callback) {
        // Returns immediately; the config or the failure arrives later through callback.
        HttpApi.fetchConfig(name, callback);
    }

    /**
     * 传入true，返回DeviceInfo.getDeviceInfo的结果；
     * 传入false，返回DeviceInfo.getDeviceData序列化后的结果
     */
    public static String getDeviceInfo(boolean local) {
        if (local) {
            // Both branches pass sContext, so they depend on init having run.
            return DeviceInfo.getDeviceInfo(sContext);
        } else {
            return DeviceInfo.getDeviceData(sContext).toString();
        }
    }

    /**
     * 获取商品的详细信息
     */

    public static SkuDetail getSkuDetail(String productId) {
        // Returns PayService's result for the product id directly, with no callback.
        return PayService.querySku(productId);
    }

    /**
     * 批量获取商品的详细信息
     */

    public static List<SkuDetail> getSkuDetails(ArrayList<String> productIds) {
        return PayService.querySkus(productIds);
    }

    /**
     * 获取当前应用的未完成订单
     */

    public static List<OrderInfo> getIncompleteOrders() {
        return PayService.getIncompleteOrders();
    }

    /**
     * 完成未完成的订单
     */

    public static void completeOrder(Activity activity, OrderInfo order, IPayListener listener) {
        // An unfinished order is resumed through PayService.restorePurchase and reported to the
        // same listener type that pay uses.
        PayService.restorePurchase(activity, order, listener);
    }

}
