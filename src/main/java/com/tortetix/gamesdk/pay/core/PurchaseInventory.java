/*
 * Two maps keyed by SKU, filled only through the package-private add methods, so callers outside
 * the package can only read them.
 */
package com.tortetix.gamesdk.pay.core;

import java.util.HashMap;
import java.util.Map;

/**
 * What queryInventory found: the items owned and the details of the SKUs asked for, by SKU.
 */
public class PurchaseInventory {
    private final Map<String, SkuDetail> details = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetail getSkuDetail(String sku) {
        return details.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * A later entry with the same SKU replaces the earlier one; getSkuDetail and getPurchase
     * return null for a SKU never added.
     */
    void add(SkuDetail detail) {
        details.put(detail.getSku(), detail);
    }

    void add(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
