// Stand-in for the statistics SDK: each uploaded record is written to the log under "StatisticsManager"; the device's GOID is made once and kept.
package com.gau.go.gostaticsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gau.go.gostaticsdk.utiltool.UtilTool;

import java.util.UUID;

public class StatisticsManager {
    private static StatisticsManager instance;
    private static volatile String packageName;
    private static volatile String productId;
    private static volatile String channel;
    private static volatile String provider;

    /** The app's package, product id, channel and statistics provider authority. */
    public static void initBasicInfo(String pkg, String product, String chan, String providerAuthority) {
        packageName = pkg;
        productId = product;
        channel = chan;
        provider = providerAuthority;
    }

    public static synchronized StatisticsManager getInstance(Context context) {
        if (instance == null) instance = new StatisticsManager();
        return instance;
    }

    public void enableLog(boolean on) {
        UtilTool.enableLog(on);
    }

    public void uploadStaticData(int protocol, String record) {
        Log.i("StatisticsManager", protocol + " " + record);
        UtilTool.log("upload protocol " + protocol + " for " + packageName + " product " + productId
                + " channel " + channel + " via " + provider);
    }

    /** This device's statistics id, kept across runs. */
    public static synchronized String getGOID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gostatistics", Context.MODE_PRIVATE);
        String id = prefs.getString("goid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("goid", id).apply();
        }
        return id;
    }
}
