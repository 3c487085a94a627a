/*
 * Every public method ends in upload, which prefixes the advertising id and buy channel from
 * GameApplication and joins all fields with "||". Each getInstance call makes a new uploader on
 * the application context.
 */
package com.valrelor.raccoonrescue.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.gau.go.gostaticsdk.StatisticsManager;
import com.valrelor.raccoonrescue.GameApplication;

/**
 * Builds the game's statistics records, fields joined with "||", and uploads them through the
 * statistics SDK.
 */
public class StatisticsUploader {
    private final Context context;

    private StatisticsUploader(Context context) {
        this.context = context;
    }

    public static StatisticsUploader getInstance(Context context) {
        // Keeping the application context means an activity passed in is not held.
        return new StatisticsUploader(context.getApplicationContext());
    }

    /** An operation record: ad id, buy channel, operation, entrance, object, position, result. */
    public void upload101Statistics(String operation, String entrance, String obj, int position,
                                    boolean success) {
        // e.g. operation "abtest_id", entrance "1", object "7", position 0 and success true give
        // "abtest_id||1||7||0||1" after the head.
        upload(101, operation, entrance, obj, String.valueOf(position), success ? "1" : "0");
    }

    /** The install record: ad id, buy channel, new user (1/0), A/B test id. */
    public void uploadProtocol19(boolean newUser, int abTestId) {
        upload(19, newUser ? "1" : "0", String.valueOf(abTestId));
    }

    /** The A/B test group the user was put in, as an operation record. */
    public void uploadAbTestId(boolean newUser, int abTestId) {
        // Goes out under protocol 101, with the new-user flag as the entrance, the test id as the
        // object, position 0 and a result of 1.
        upload101Statistics("abtest_id", newUser ? "1" : "0", String.valueOf(abTestId), 0, true);
    }

    private void upload(int protocol, String... fields) {
        // A null advertising id or buy channel is written as "null" by string concatenation.
        String head = GameApplication.advertisingId + "||" + GameApplication.getBuyChannel() + "||";
        StatisticsManager.getInstance(context).uploadStaticData(protocol, head + TextUtils.join("||", fields));
    }
}
