/*
 * Counts the application's started activities to tell when the app comes into the foreground (the
 * count rises from 0 to 1) and when it goes to the background (the count falls to 0). On each
 * foreground entry it may send a startup statistics report through HttpApi. The report is limited
 * by an in-flight flag, a five-minute gap since the last stored upload time, and a cap of five
 * successful uploads per day. The stored upload time, the day and the daily count are kept in the
 * default SharedPreferences. onForeground and onBackground are empty hooks for subclasses.
 */
package com.tortetix.gamesdk;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.tortetix.gamesdk.account.login.LoginUtil;
import com.tortetix.gamesdk.net.HttpApi;
import com.tortetix.http.HttpCallback;
import com.tortetix.http.response.Response;

import java.util.Calendar;

/**
 * 监听app的切到前台和后台
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities between onStart and onStop. The hooks fire only on the edges of this count, not
     * once per activity.
     */
    private int activeActivityCount;

    private boolean requestInFlight = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activeActivityCount++;
        // Example: A starts (1, upload and foreground), B opens over it (2, nothing), A stops (1),
        // B stops (0, background).
        if (activeActivityCount == 1) {
            uploadStartupData();
            onForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        activeActivityCount--;
        if (activeActivityCount == 0) {
            onBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Returns today's success count. When the stored day differs from Calendar's current day of
     * the month, it first stores the new day and resets the count to 0. apply() updates the
     * in-memory preferences at once, so the read below already sees the reset.
     */
    private int getTodayUpCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GameSdkApi.getContext());
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        // 换了一天，重置当天的上传次数
        if (prefs.getInt("GOGAME_UP_DAY", -1) != today) {
            prefs.edit().putInt("GOGAME_UP_DAY", today).apply();
            prefs.edit().putInt("GOGAME_UP_COUNTS", 0).apply();
        }

        return prefs.getInt("GOGAME_UP_COUNTS", 0);
    }

    private void uploadStartupData() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GameSdkApi.getContext());

        long lastUploadTime = prefs.getLong("GOGAME_UP_TIME", 0);

        // With the default time of 0 the first upload passes. If the last stored time is 10:00:00
        // and the app returns at 10:03:00, then 180000 ms is under 300000 ms, so nothing is sent.
        if (requestInFlight || lastUploadTime + 300000L > System.currentTimeMillis()) {
            //请求进行中或距离上次上传成功未超过设定时间，直接返回
            return;
        }

        if (getTodayUpCount() >= 5) {
            //今天已经上传超过设定次数，jinzhi提交
            return;
        }

        // Set before the request and cleared in both callbacks, so a quick background and
        // foreground cycle cannot start a second report.
        requestInFlight = true;
        final String openId = LoginUtil.getOpenId();

        HttpApi.reportStatistics(openId, new HttpCallback() {
            @Override
            public void onComplete(Response response) {
                requestInFlight = false;
                if (response.isSuccessful()) {
                    // Re-reads the stored count when the request completes and adds one, rather
                    // than reusing the value checked earlier.
                    int todayUpCount = prefs.getInt("GOGAME_UP_COUNTS", 0);
                    todayUpCount++;
                    prefs.edit().putInt("GOGAME_UP_COUNTS", todayUpCount).apply();
                    if (!TextUtils.isEmpty(openId)) {
                        // The count rises on every success, but the upload time is stored only
                        // when openId was non-empty.
                        prefs.edit().putLong("GOGAME_UP_TIME", System.currentTimeMillis()).apply();
                    }
                }
            }

            @Override
            public void onError(Exception exp) {
                requestInFlight = false;
            }
        });
    }

    protected void onForeground() {
    }

    protected void onBackground() {
    }
}
