/*
 * Thin typed access to one private preferences file; each getInstance call opens it again from the
 * Context, and the getters return the given default when a key is missing.
 */
package com.tortetix.gamesdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file (flags such as "isRated", the stored tokens and openid).
 */
public class PreferencesHelper {
    private final SharedPreferences prefs;

    private PreferencesHelper(Context context) {
        prefs = context.getSharedPreferences("gamesdk_prefs", Context.MODE_PRIVATE);
    }

    public static PreferencesHelper getInstance(Context context) {
        return new PreferencesHelper(context);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes in the background, so a read right after it in this process already sees
        // the value even though it may not yet be on disk.
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
