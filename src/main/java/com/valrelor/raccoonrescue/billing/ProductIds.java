/*
 * Fixed, ordered list of store product ids; the trailing comments give each index, so callers that
 * pick products by position depend on this order.
 */
package com.valrelor.raccoonrescue.billing;

public class ProductIds {
    public static final String[] skus = new String[] {
            "com.gomogame.bubbleshooter.noadsx",        // 0
            "com.gomogame.bubbleshooter.noads",         // 1
            "com.gomogame.bubbleshooter.coins35",       // 2
            "com.gomogame.bubbleshooter.coins110",      // 3
            "com.gomogame.bubbleshooter.coins190",      // 4
            "com.gomogame.bubbleshooter.coins400",      // 5
            "com.gomogame.bubbleshooter.coins835"       // 6
    };
}
