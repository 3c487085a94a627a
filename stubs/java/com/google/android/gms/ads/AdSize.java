// Stand-in for AdMob's banner size (only its height matters to the stand-in banner).
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * No width is kept here, unlike AdMob's BANNER, which is 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeight() {
        return heightDp;
    }
}
