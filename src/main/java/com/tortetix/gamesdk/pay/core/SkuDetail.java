/*
 * Parses one product's JSON once, in the constructor, and keeps the three fields immutable.
 */
package com.tortetix.gamesdk.pay.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as Play describes it: SKU, formatted price and title.
 */
public class SkuDetail {
    private final String sku;
    private final String price;
    private final String title;

    public SkuDetail(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // productId is required and its absence throws JSONException; price and title become ""
        // when missing.
        sku = o.getString("productId");
        price = o.optString("price");
        title = o.optString("title");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
