/*
 * Fetches remote experiment configurations and turns them into app settings. Each public
 * apply/load method calls requestAbTest with an experiment id and an anonymous AbTestCallback.
 * That callback's onConfigLoaded writes static flags (GameActivity.isDebug,
 * UnityPlayerActivity.showRate) or entries in the "BubbleShooter" SharedPreferences file.
 * requestAbTest gathers user data in buildUserInfo, builds the request in buildRequest, gives it
 * to the callback and then passes the callback to it. The video id and video choice preferences
 * written here are read later by the reward video providers and VideoAdManager.
 */
package com.valrelor.raccoonrescue.abtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.raccoonrescue.GameActivity;
import com.valrelor.raccoonrescue.GameApplication;
import com.valrelor.raccoonrescue.UnityPlayerActivity;
import com.valrelor.raccoonrescue.statistics.StatisticsUploader;
import com.gau.utils.net.request.THttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AbTestConfig {

    private static int[] ABTEST_IDS = new int[] {
            178,
    };

    /**
     * buildRequest reads appId and siteId on every call, so a change to either takes effect on the
     * next requestAbTest.
     */
    public static int appId = 160;

    public static int siteId = 249;

    private static String AD_LAYOUT_KEY = "ad_layout";

    // AbTest 远程配置字段
    private static String CHOICE_KEY_PREFIX = "sort";
    /**
     * loadVideoIdConfig stores video_id under "video_id_prefix" plus this value. For example,
     * source "4" gives the key "video_id_prefix4", which AdmobRewardVideo reads; "5" and "1" match
     * the Facebook and Unity providers.
     */
    private static String VIDEO_SOURCE_KEY = "video_source";
    private static String VIDEO_ID_KEY = "video_id";

    /**
     * Static and never reset here, so the guard in loadVideoChoiceConfig lets through at most
     * three requests per process, at values 0, 1 and 2.
     */
    private static int choiceRetries = 0;

    /**
     * isDebug becomes true whenever at least one config comes back, whatever its contents, and
     * false for an empty array.
     */
    public static void applyGameFlagConfig(final Context context, String channel) {
        AbTestConfig.requestAbTest(context, 395, channel, new AbTestCallback() {

            @Override
            protected void onConfigLoaded(JSONArray cfgs, int filterId, int abtestId) {
                Log.i("AbtestSdk", "382: cfgs = " + cfgs);
                if(cfgs.length()>0) {
                    GameActivity.isDebug = true;
                }else {
                    GameActivity.isDebug = false;
                }
            }
        });

    }
    /**
     * showRate is true only when the first config has rating_popup_open equal to 1. A missing key
     * gives 0 through optInt, and an empty array also gives false. A JSONException from
     * getJSONObject(0) is routed to onParseError by AbTestCallback.
     */
    public static void applyRatingConfig(final Context context, String channel) {
        AbTestConfig.requestAbTest(context, 382, channel, new AbTestCallback() {

            @Override
            protected void onConfigLoaded(JSONArray cfgs, int filterId, int abTestId) throws JSONException {
                Log.i("AbtestSdk", "382: cfgs = " + cfgs);
                if(cfgs.length()>0) {
                    int flag =cfgs.getJSONObject(0).optInt("rating_popup_open");
                    if(flag == 1) {
                        UnityPlayerActivity.showRate =true;
                    }else {
                        UnityPlayerActivity.showRate =false;
                    }
                }else {
                    UnityPlayerActivity.showRate =false;
                }
            }
        });

    }

    /**
     * Entries without video_source are skipped. Providers read these ids only in their
     * constructors, so a new id affects only providers built after this commit.
     */
    public static void loadVideoIdConfig(final Context context, String channel) {
        AbTestConfig.requestAbTest(context, 376, channel, new AbTestCallback() {

            @Override
            protected void onConfigLoaded(JSONArray cfgs, int filterId, int abTestId) {
                Log.i("reward_video", "cfgs = " + cfgs);
                SharedPreferences prefs = context.getSharedPreferences("BubbleShooter", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                if(cfgs.length() > 0)
                {
                    // 上报abtest ID
                    StatisticsUploader.getInstance(context).uploadAbTestId(GameApplication.isNewUser(), abTestId);

                    for (int i = 0; i < cfgs.length() ; i++){
                        JSONObject config = (JSONObject) cfgs.opt(i);
                        if(config != null)
                        {
                            if(config.has(VIDEO_SOURCE_KEY))
                            {
                                String videoSource = config.optString(VIDEO_SOURCE_KEY);
                                String videoId = config.optString(VIDEO_ID_KEY);
                                editor.putString("video_id_prefix" + videoSource, videoId);
                                Log.d("reward_video", "onGetABConfig: GameDataDef.SP_KEY_VIDEO_ID_PREFIX + videoSource = video_id_prefix" + videoSource);
                                Log.d("reward_video", "getVideoIdConfig: 取得视频ID配置， VIDEO_SOURCE = " + videoSource + "， VIDEO_ID = " + videoId);
                            }
                        }
                    }
                    editor.commit();
                } else {
                    Log.d("reward_video", "getVideoIdConfig: 未能取到视频ID配置");
                }
            }
        });
    }

    /**
     * Does nothing when the channel is empty or three attempts have already passed the guard. An
     * empty channel does not use up an attempt.
     */
    public static void loadVideoChoiceConfig(final Context context, String channel) {
        final int sid = ABTEST_IDS[0];
        if(choiceRetries <= 2 && !TextUtils.isEmpty(channel) )
        {
            choiceRetries++;
            AbTestConfig.requestAbTest(context, sid, channel, new AbTestCallback() {

                @Override
                protected void onConfigLoaded(JSONArray cfgs, int filterId, int abtestId) {
                    Log.i("reward_video", "cfgs = " + cfgs);
                    SharedPreferences prefs = context.getSharedPreferences("BubbleShooter", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    if(cfgs.length() > 0)
                    {
                        // 上报abtest ID
                        StatisticsUploader.getInstance(context).uploadAbTestId(GameApplication.isNewUser(), abtestId);

                        // Only the first config is read. Keys sort1, sort2, ... are joined in
                        // order until the first missing number, so {sort1:"4", sort2:"1",
                        // sort4:"5"} gives "4,1" because sort3 ends the scan.
                        JSONObject firstConfig = (JSONObject) cfgs.opt(0);
                        int len = 0;
                        // 计算数据数量
                        StringBuffer sb = new StringBuffer();
                        String key = CHOICE_KEY_PREFIX + (len + 1);
                        while (firstConfig.has(key)) {
                            if(sb.length() > 0) {
                                sb.append(',');
                            }
                            sb.append(firstConfig.optString(key));
                            len++;
                            key = CHOICE_KEY_PREFIX + (len + 1);
                        }
                        editor.putString("video_choices", sb.toString());
                        editor.putInt("abtest_id", abtestId);
                        editor.commit();
                    } else {
                        // An empty string makes VideoAdManager.loadChoices fall back to
                        // DEFAULT_ORDER and replaces any order stored earlier. abtest_id keeps its
                        // old value.
                        editor.putString("video_choices", "");
                        editor.commit();
                    }
                }
            });
        }
    }

    /**
     * buildUserInfo also rewrites the stored day count on every call. The request is set on the
     * callback before the callback is handed over, because the reply handler and retries use it.
     * If handing over throws, onRequestError runs on the caller's thread and no retry is
     * scheduled.
     */
    public static void requestAbTest(Context context, int sid, String channel, AbTestCallback callback) {
        Log.d("AbtestSdk", "getAbTestConfig is called : sid = " + sid + " channel is " + channel);

        UserInfo userInfo = buildUserInfo(context);

        com.tortetix.abtestcenter.a_2 request = buildRequest(context, new int[]{sid}, channel, userInfo);
        callback.setRequest(request);
        try {
            request.a(callback);
        } catch (com.tortetix.abtestcenter.b.a e) {
            callback.onRequestError(e);
            e.printStackTrace();
        }
    }

    private static com.tortetix.abtestcenter.a_2 buildRequest(Context context, int[] ids, String channel, UserInfo userInfo) {
        String country = "US";
        return new com.tortetix.abtestcenter.a_2.a().a(ids)
                .a(appId)
                .b(siteId)
                .c(8)
                .a(country)
                .b(channel)
                .a(com.tortetix.abtestcenter.a_2.a.a_3.MAIN_PACKAGE)
                .e(userInfo.getDays())
                .c(userInfo.getAndroidId())
                .f(userInfo.getUserType())
                .a(context.getApplicationContext());
    }

    /**
     * Example: with the stored time 3.5 days ago, the gap exceeds 24 hours, floor gives 3 and
     * userType becomes 1 even for a new user. Within 24 hours the stored count is reused, and a
     * count of 0 or less is raised to 1.
     */
    private static UserInfo buildUserInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BubbleShooter", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastUpgradeTime = prefs.getLong("long_abtest_upgrade_time", 0);
        int intervalDays = prefs.getInt("int_abtest_upgrade_time", 0);
        int userType = GameApplication.isNewUser() ? 2 : 1;
        if (now - lastUpgradeTime > 24 * 3600 * 1000) {
            //上次启动已过24小时，视为隔天
            intervalDays = (int) Math.floor((now - lastUpgradeTime) / (1.0f * 24 * 3600 * 1000));
            userType = 1;
        }
        if (intervalDays <= 0) {
            //至少1天
            intervalDays = 1;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("int_abtest_upgrade_time", intervalDays);
        editor.commit();

        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");

        return new UserInfo(androidId, intervalDays, userType);
    }

    private static class UserInfo {
        String androidId;
        int days;
        int userType;

        public UserInfo(String androidId, int intervalDays, int userType) {
            this.androidId = androidId;
            this.days = intervalDays;
            this.userType = userType;
        }

        public String getAndroidId() {
            return androidId;
        }

        public int getDays() {
            return days;
        }

        public int getUserType() {
            return userType;
        }
    }

    /**
     * Subclasses implement onConfigLoaded and may override onRequestError and onParseError. The
     * stored request lets the reply handler call its a() and reschedule it.
     */
    public static abstract class AbTestCallback implements com.tortetix.abtestcenter.a_2.b {

        /**
         * Set only by requestAbTest. While it is null, the reply handler skips both the a() call
         * and retries.
         */
        private com.tortetix.abtestcenter.a_2 request;

        private void setRequest(com.tortetix.abtestcenter.a_2 request) {
            this.request = request;
        }

        @Override
        public void a(THttpRequest httpRequest, int code) {

        }

        @Override
        public void a(THttpRequest httpRequest, String message, int code)
        {

        }

        /**
         * A null or empty result is ignored. Status 200 reads datas.infos.cfgs, plus filter_id and
         * abtest_id (0 when absent), and calls onConfigLoaded. Status 400 stops silently. Any
         * other status schedules one more attempt, so each such reply adds another.
         * JSONExceptions, including those thrown from onConfigLoaded, go to onParseError.
         */
        @Override
        public void a(String result)
        {
            if (request != null) {
                request.a();
            }
            if(!TextUtils.isEmpty(result)) {
                JSONTokener jsonParser = new JSONTokener(result);
                JSONObject data;
                try {
                    data = (JSONObject) jsonParser.nextValue();
                    switch ((int) data.opt("status")) {
                        case 200:
                            JSONObject datas = (JSONObject) data.opt("datas");
                            JSONObject infos = (JSONObject) datas.opt("infos");

                            JSONArray cfgs = (JSONArray) infos.opt("cfgs");
                            Object obj = infos.opt("filter_id");
                            int filterId = obj == null ? 0 : (int) obj;
                            obj = infos.opt("abtest_id");
                            int abTestId = obj == null ? 0 : (int) obj;

                            onConfigLoaded(cfgs, filterId, abTestId);
                            break;
                        case 400:
                            break;
                        default:
                            if (request != null) {
                                scheduleRetry(request);
                            }
                            break;
                    }
                } catch (JSONException e) {
                    onParseError(e);
                    e.printStackTrace();
                }
            }
        }

        protected void onRequestError(com.tortetix.abtestcenter.b.a e) {
        }

        protected abstract void onConfigLoaded(JSONArray cfgs, int filterId, int abtestId) throws JSONException;

        protected void onParseError(JSONException e) {
        }

        /**
         * Re-invokes the same request with this callback after 70000 ms through
         * GameApplication.postToMainDelayed. A throw at that point is only printed and never
         * reaches onRequestError.
         */
        private void scheduleRetry(final com.tortetix.abtestcenter.a_2 request) {
            final AbTestCallback callback = this;
            GameApplication.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        request.a(callback);
                    } catch (com.tortetix.abtestcenter.b.a e) {
                        e.printStackTrace();
                    }
                }
            }, 70000);
        }
    }

}
