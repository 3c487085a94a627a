/*
 * Builds a new JSONObject on each call holding package, version, Android id, OS release, model and
 * locale. getDeviceInfo returns the same data as JSON text.
 */
package com.tortetix.gamesdk.common.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The device and app description sent with SDK requests. With a null context only the
 * Build and Locale fields are filled.
 */
public class DeviceInfo {
    public static String getDeviceInfo(Context context) {
        // toString gives compact JSON without whitespace.
        return getDeviceData(context).toString();
    }

    public static JSONObject getDeviceData(Context context) {
        JSONObject data = new JSONObject();
        try {
            if (context != null) {
                data.put("package", context.getPackageName());
                try {
                    // Flag 0 asks for the plain PackageInfo; only versionName and versionCode are
                    // read from it.
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    data.put("versionName", info.versionName);
                    data.put("versionCode", info.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    // Left out when the package can't be read.
                }
                // The Android id is read through the content resolver, so it also depends on the
                // context.
                data.put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
            data.put("androidVersion", Build.VERSION.RELEASE);
            data.put("model", Build.MODEL);
            Locale locale = Locale.getDefault();
            // A default locale of en_US, for example, puts en as language and US as country.
            data.put("language", locale.getLanguage());
            data.put("country", locale.getCountry());
        } catch (JSONException e) {
            // Keys are non-null, so put never fails.
        }
        return data;
    }
}
