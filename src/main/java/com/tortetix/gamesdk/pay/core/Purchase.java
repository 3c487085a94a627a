/*
 * Parses one purchase record from Play's JSON in the constructor; the name starts empty and only
 * the package-private setName fills it in.
 */
package com.tortetix.gamesdk.pay.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from Play's purchase data. Play's data has no name: it is the SKU's title
 * when the details were queried with the purchase, "" otherwise.
 */
public class Purchase {
    private final String orderId;
    private final String sku;
    private final String token;
    private String name = "";

    public Purchase(String purchaseData) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        orderId = o.optString("orderId");
        // productId is required, so a record without it throws JSONException; orderId and
        // purchaseToken fall back to "" when absent.
        sku = o.getString("productId");
        token = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }
}
