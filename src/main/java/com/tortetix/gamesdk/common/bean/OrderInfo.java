/*
 * Mutable order record that round-trips through JSON text via itemToJson and jsonToItem. openId,
 * customerOrderId and isPay can change after construction; sku and extraData cannot.
 */
package com.tortetix.gamesdk.common.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order of the game: who buys, the SKU, the developer's extra data, the server's order id
 * (verificationId) and whether the server confirmed the payment.
 */
public class OrderInfo {
    private String openId;
    private String sku;
    private String extraData;
    private String customerOrderId;
    private boolean isPay;

    public OrderInfo(String openId, String sku, String extraData, String customerOrderId, boolean isPay) {
        this.openId = openId;
        this.sku = sku;
        this.extraData = extraData;
        this.customerOrderId = customerOrderId;
        this.isPay = isPay;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getSku() {
        return sku;
    }

    public String getExtraData() {
        return extraData;
    }

    public String getCustomerOrderId() {
        return customerOrderId;
    }

    public void setCustomerOrderId(String customerOrderId) {
        this.customerOrderId = customerOrderId;
    }

    public boolean isPay() {
        return isPay;
    }

    public void setPay(boolean isPay) {
        this.isPay = isPay;
    }

    /**
     * The JSON text jsonToItem reads back; null fields are left out.
     */
    public static String itemToJson(OrderInfo info) {
        try {
            // put with a null value removes the key instead of storing it, which is how null
            // fields drop out; a null extraData gives no extraData key at all.
            return new JSONObject().put("openId", info.openId).put("sku", info.sku)
                    .put("extraData", info.extraData).put("customerOrderId", info.customerOrderId)
                    .put("isPay", info.isPay).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static OrderInfo jsonToItem(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // optString with a null fallback turns each missing key back into null, and optBoolean
            // gives false for a missing isPay. So text holding only sku yields an order with just
            // sku set and isPay false.
            return new OrderInfo(o.optString("openId", null), o.optString("sku", null),
                    o.optString("extraData", null), o.optString("customerOrderId", null), o.optBoolean("isPay"));
        } catch (JSONException e) {
            return null;
        }
    }
}
