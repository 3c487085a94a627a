/*
 * Reads three fixed meta-data keys from the manifest and returns their values as strings, in the
 * order of KEYS.
 */
package com.tortetix.gamesdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tortetix.gamesdk.common.error.SdkErrorLog;

/**
 * Reads the client config from the application's meta-data.
 */
public class ConfigReader {
    private static final String[] KEYS = {"gomo_game_app_clientid", "gomo_game_app_secret", "gomo_game_rsa_publicKey"};

    /**
     * {client id, app secret, RSA public key}; "" for each key (or the whole meta-data) missing.
     */
    public static String[] readAppConfig(Context context) {
        Bundle metaData = null;
        try {
            // Without GET_META_DATA the ApplicationInfo's metaData is not filled in.
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is logged and leaves metaData null, which makes every entry empty
            // below.
            SdkErrorLog.log(e.toString());
        }
        String[] config = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            // A numeric value is stored as a number, so it is read as an Object.
            Object value = metaData == null ? null : metaData.get(KEYS[i]);
            // String.valueOf renders a numeric value as text; an integer 12345 gives 12345.
            config[i] = value == null ? "" : String.valueOf(value);
        }
        return config;
    }
}
