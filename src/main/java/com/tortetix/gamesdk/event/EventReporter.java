/*
 * Buffers named game events in a shared list until uploadAll sends them, while purchase records
 * skip the buffer. Both kinds reach StatisticsManager.uploadStaticData under PROTOCOL.
 */
package com.tortetix.gamesdk.event;

import android.content.Context;

import com.gau.go.gostaticsdk.StatisticsManager;
import com.tortetix.gamesdk.GameSdkApi;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Game events, sent through the statistics SDK under protocol 105. report(name, data) keeps
 * the event ("name||{data}") until uploadAll sends every kept one; the purchase record
 * ("opCode||sku||result||name||remark") goes out at once.
 */
public class EventReporter {
    static final int PROTOCOL = 105;
    /**
     * Guarded by synchronizing on the list itself: report appends to it and uploadAll drains it.
     */
    private static final List<String> events = new ArrayList<>();

    public static void report(String eventName, Map<String, String> data) {
        // Null data is sent as an empty object, so report("start", null) records start||{}.
        String record = eventName + "||" + (data == null ? new JSONObject() : new JSONObject(data));
        synchronized (events) {
            events.add(record);
        }
    }

    /** Sends every kept event now and forgets them; before init they are kept. */
    public static void uploadAll() {
        Context context = GameSdkApi.sContext;
        if (context == null) {
            return;
        }
        List<String> records;
        synchronized (events) {
            // The list is copied and cleared under the lock, then uploaded outside it. report
            // never waits on the uploads, and events added meanwhile go to the next uploadAll.
            records = new ArrayList<>(events);
            events.clear();
        }
        for (String record : records) {
            StatisticsManager.getInstance(context).uploadStaticData(PROTOCOL, record);
        }
    }

    public static void report(Context context, String sku, String opCode, String result, String name, String remark) {
        // A null context drops the record; it is not buffered the way report's events are.
        if (context != null) {
            StatisticsManager.getInstance(context).uploadStaticData(PROTOCOL,
                    opCode + "||" + sku + "||" + result + "||" + name + "||" + remark);
        }
    }
}
