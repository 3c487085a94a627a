/*
 * Same wrapper pattern as PreferencesHelper, but on a separate file keyed by whatever the caller
 * uses for an order.
 */
package com.tortetix.gamesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A preferences file of its own that holds only the pending order records, so getAll() lists
 * exactly the orders not yet finished.
 */
public class PayCache {
    private final SharedPreferences prefs;

    private PayCache(Context context) {
        prefs = context.getSharedPreferences("gamesdk_pay_cache", Context.MODE_PRIVATE);
    }

    public static PayCache getInstance(Context context) {
        return new PayCache(context);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Removing its key is how an order leaves the pending list; anything stored here under another
     * key would also show in getAll.
     */
    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * The returned map must not be modified; changes to it are not written back to the file.
     */
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }
}
