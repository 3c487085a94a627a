// Stand-in for the ad SDK's filter of ad sources; an empty set filters nothing.
package com.jiubang.commerce.ad.params;

public class AdSet {
    public static class Builder {
        public AdSet build() {
            return new AdSet();
        }
    }
}
