/*
 * Maps Message codes to ad actions and replies to Unity's "AdManager" object through its
 * HandleMessage method via messageSender.sendMessage2, with fixed reply codes from 4305 to 4311.
 * initAds binds the AdManager and VideoAdManager singletons and starts a video preload, and
 * releaseAds resets both. As a RewardVideoCallback it turns video events into replies 4308 to
 * 4311. handleMessage returns true for codes it handles, and false for unknown codes and for code
 * 20.
 */
package com.valrelor.raccoonrescue.ad;

import android.app.Activity;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valrelor.raccoonrescue.R;
import com.valrelor.raccoonrescue.UnityPlayerActivity;
import com.valrelor.raccoonrescue.ad.video.RewardVideoCallback;
import com.valrelor.raccoonrescue.ad.video.VideoAdManager;
import com.valrelor.raccoonrescue.util.BaseMessageHandler;
import com.valrelor.raccoonrescue.core.DeviceUtil;
import com.tortetix.http.ServicesLog;
import com.jiubang.commerce.ad.AdSdkApi;
import com.unity3d.player.UnityPlayer;

public class AdMessageHandler extends BaseMessageHandler implements RewardVideoCallback {
    int rewardPlacement;
    /**
     * Level id of the pending rewarded video; -1 means none, and onAdStarted resets it.
     */
    int rewardVideoLevelId = -1;
    @Override
    protected void initAds() {
        adManager = AdManager.getInstance(hostActivity);
        rewardVideo = VideoAdManager.getInstance(hostActivity, this);
        rewardVideo.preloadVideos();
    }
    @Override
    protected void releaseAds() {
        AdManager.reset();
        VideoAdManager.clearInstance();
    }

    AdManager adManager;
    private Runnable pendingTask = null;
    VideoAdManager rewardVideo;

    @Override
    public boolean handleMessage(Activity activity, Message msg) {
        switch (msg.what) {
            case 7: {
                Log.d("ad_sdk", "handleMessage: 向unity发送广告加载完成消息 ， " +
                        " msg.arg1 = " + msg.arg1);
                // Replies 4305 with arg1 and arg2 unchanged.
                messageSender.sendMessage2("AdManager", "HandleMessage",
                        4305, msg.arg1, msg.arg2, "");

            }
            break;
            case 8: {
                // A positive arg2 is taken as a module id to load; the reply is 4306 either way,
                // and videos are preloaded too.
                if (msg.arg2 > 0) {
                    adManager.loadAd(msg.arg2);
                }
                messageSender.sendMessage2("AdManager", "HandleMessage",
                        4306, msg.arg1, msg.arg2, "");
                rewardVideo.preloadVideos();
            }
            break;
            case 9: {
                // Same as code 8 but replies 4307 and does not preload videos.
                if (msg.arg2 > 0) {
                    adManager.loadAd(msg.arg2);
                }
                messageSender.sendMessage2("AdManager", "HandleMessage", 4307, msg.arg1,
                        msg.arg2, "");
            }
            break;
            case 10: {
                Log.d("ad_sdk",
                        "handleMessage: 收到unity展示" + "BANNER" + "广告消息 ， " + " msg.arg1 = " + msg.arg1);
                FrameLayout bannerLayout = hostActivity.findViewById(R.id.banner);
                final int bannerId = msg.arg1;
                final View banner = (View) msg.obj;
                bannerLayout.removeAllViews();
                bannerLayout.addView(banner);
                // The tag remembers the banner so that code 19 can remove it later.
                bannerLayout.setTag(banner);
                // The height is known only after layout, so the reply waits for the first global
                // layout; the listener removes itself so 4306 is sent once, with the height as
                // arg2.
                banner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        banner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        messageSender.sendMessage2("AdManager", "HandleMessage", 4306, bannerId, banner.getHeight(), "");
                    }
                });
            }
            break;
            case 15: {
                // Config switches named by the string in obj; a nonzero arg1 turns the toast flag
                // on, and SDK logging can only be enabled here, never disabled.
                if ("switch_ad_toast".equals(msg.obj)) {
                    AdManager.switchAdToast = msg.arg1 != 0;
                } else if ("enable_sdk_log:Ad_SDK".equals(msg.obj)) {
                    AdSdkApi.setEnableLog(true);
                }
                break;
            }
            case 4301: {
                ServicesLog.d("ad_sdk",
                        "handleMessage: 收到unity展示广告消息 ， " + " msg.arg1 = " + msg.arg1);
                // Show requests are dropped while a native ad from UnityPlayerActivity is up.
                if(!UnityPlayerActivity.adShowing){
                    adManager.showAd(msg.arg1, msg.arg2);
                }
            }
            break;
            case 4302: {
                adManager.closeAd(msg.arg1);
            }
            break;
            case 4304: {
                rewardPlacement = msg.arg1;
                rewardVideoLevelId = msg.arg2;
                Log.d("StatisticsManager", "handleMessage: rewardVideoLevelID = " + rewardVideoLevelId);
                // If the video is ready it plays; otherwise a preload starts when online, or a
                // toast shows when offline, and the request is not kept, so Unity must ask again.
                if (rewardVideo.isVideoReady()) {
                    rewardVideo.showVideo();
                } else {
                    if (DeviceUtil.isNetworkAvailable(hostActivity)) {
                        rewardVideo.preloadVideos();
                    } else {
                        Toast.makeText(hostActivity, R.string.connect_network_alert, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
            case 4303: {
                Log.d("reward_video", "handleMessage: CHECK_REWARDED_VIDEO_STATE is call ");
                Log.d("reward_video", "handleMessage: mRewardVideoManager.isRewardVideoReady() = "
                        + rewardVideo.isVideoReady());
                // Replies 4308 only when a video is ready; otherwise it may start a preload and
                // sends no reply.
                if (rewardVideo.isVideoReady()) {
                    messageSender.sendMessage2("AdManager", "HandleMessage",
                            4308, msg.arg1, msg.arg2, "");
                } else if (DeviceUtil.isNetworkAvailable(hostActivity)) {
                    rewardVideo.preloadVideos();
                }
            }
            break;
            case 20: {
                // arg1 becomes the reply code itself; returning false reports the message as
                // unhandled even though it was forwarded.
                reportEvent(msg.arg1, msg.arg2, 0, msg.obj.toString());
            }
            return false;
            case 21: {
                Toast.makeText(UnityPlayer.currentActivity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
            break;
            case 4300: {
                adManager.loadAd(msg.arg1);
            }
            break;
            case 19: {
                FrameLayout bannerLayout = hostActivity.findViewById(R.id.banner);
                Object tag = bannerLayout.getTag();
                // Removes the banner stored by code 10, if any, then replies 4307.
                if (tag != null && tag instanceof View) {
                    bannerLayout.removeView((View) tag);
                }
                messageSender.sendMessage2("AdManager", "HandleMessage", 4307, msg.arg1, msg.arg2, "");
            }
            break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onAdLoaded(int adPlatform, @Nullable String moduleId) {
        // A null module id is sent as an empty string.
        if(moduleId == null){
            moduleId = "";
        }
        // 4308 is also the reply code 4303 uses, so Unity sees readiness the same way from either
        // path.
        if (hostActivity != null)
        messageSender.sendMessage2("AdManager", "HandleMessage", 4308,
                adPlatform, 0, moduleId);
    }

    @Override
    public void onAdStarted(int adPlatform, @Nullable String moduleId) {
        if(moduleId == null){
            moduleId = "";
        }
        if (hostActivity != null) {
            // The level id applies to one video start only.
            if (rewardVideoLevelId >= 0) {
                rewardVideoLevelId = -1;
            }
            messageSender.sendMessage2("AdManager", "HandleMessage",
                    4309, adPlatform, 0, moduleId);
        }
    }

    @Override
    public void onRewardGranted(boolean isCompleted, int adPlatform, @Nullable String moduleId) {
        // arg2 is 1 for a completed video and 0 otherwise; a null moduleId leaves "extra" out of
        // the JSON.
        messageSender.sendMessage2("AdManager", "HandleMessage",
                4310, adPlatform, isCompleted ? 1 : 0, moduleId);
    }

    @Override
    public void onAdError(int adPlatform, String moduleId) {
        // Errors reach Unity as 4311 without platform or module details.
        messageSender.sendMessage2("AdManager", "HandleMessage", 4311,
                0, 0, "");
    }

    public void reportEvent(int ext, int what, int obj, String msg) {
        // ext is used as the reply code, what and obj as the two int arguments, and msg as the
        // extra text.
        messageSender.sendMessage2("AdManager", "HandleMessage", ext, what, obj, msg);
    }

}
