/*
 * Chooses among the reward video providers by channel order. A single instance builds the Unity,
 * AdMob and Facebook providers at indices 1, 4 and 5 of its providers array. preloadVideos
 * refreshes the order from the "video_choices" preference written by
 * AbTestConfig.loadVideoChoiceConfig, then preloads each provider. isVideoReady and showVideo walk
 * that same order and use the first ready provider.
 */
package com.valrelor.raccoonrescue.ad.video;

import android.content.Context;
import android.content.SharedPreferences;

public class VideoAdManager {
    private static VideoAdManager instance;

    /**
     * Unity first, then AdMob, then Facebook. Used until preloadVideos finds a stored order, and
     * whenever the stored string is empty.
     */
    public static final int[] DEFAULT_ORDER = new int[] {1, 4, 5};

    private RewardVideoCallback listener;
    private RewardVideoProvider providers[];
    private int[] order = DEFAULT_ORDER;
    private SharedPreferences prefs;

    private VideoAdManager(Context context, RewardVideoCallback listener) {
        this.listener = listener;

        // indexed by ad channel id
        this.providers = new RewardVideoProvider[] {
                null,
                new UnityRewardVideo(context, listener),
                null,
                null,
                new AdmobRewardVideo(context, listener),
                new FacebookRewardVideo(context, listener)
        };
        prefs = context.getApplicationContext().getSharedPreferences("BubbleShooter", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context and listener are used. Later calls return the same instance
     * with its original listener until clearInstance.
     */
    public static VideoAdManager getInstance(Context context, RewardVideoCallback listener) {
        if (instance == null) {
            instance = new VideoAdManager(context, listener);
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    private void loadChoices() {
        // Read only here, so isVideoReady and showVideo keep the order from the last preloadVideos
        // call.
        order = parseChoices(prefs.getString("video_choices", ""));
        if (order.length == 0) {
            order = DEFAULT_ORDER;
        }
    }

    public void showVideo() {
        RewardVideoProvider readyProvider = findReadyProvider();
        if (readyProvider != null) {
            // When no provider is ready, nothing is shown and no callback fires.
            readyProvider.showRewardVideo();
        }
    }

    public boolean isVideoReady() {
        boolean result = false;
        // Same scan as findReadyProvider; channels without a provider are skipped.
        for (int channel : order) {
            RewardVideoProvider p = getProvider(channel);
            if (p != null && p.isRewardVideoReady()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void preloadVideos() {
        loadChoices();
        for (int channel : order) {
            RewardVideoProvider p = getProvider(channel);
            if (p != null) {
                p.preLoadRewardVideo();
            }
        }
    }

    private RewardVideoProvider findReadyProvider() {
        for (int channel : order) {
            RewardVideoProvider p = getProvider(channel);
            if (p != null && p.isRewardVideoReady()) {
                return p;
            }
        }
        return null;
    }

    private RewardVideoProvider getProvider(int channel) {
        // Ids outside 0 to 5, and the empty slots 0, 2 and 3, give null, so an order such as "2,4"
        // just skips 2.
        return channel >= 0 && channel < providers.length ? providers[channel] : null;
    }

    /**
     * Example: "4,1,5" gives [4, 1, 5], "4," gives [4] because split drops trailing empty parts,
     * and "" gives an empty array. s must not be null, and each part must be a plain integer or
     * Integer.valueOf throws NumberFormatException.
     */
    public static int[] parseChoices(String s) {
        int[] result;
        if (s.length() > 0) {
            String[] splitParts = s.split(",");
            result = new int[splitParts.length];
            for (int i = 0; i < splitParts.length; i++) {
                String p = splitParts[i];
                result[i] = Integer.valueOf(p);
            }
        } else {
            result = new int[0];
        }
        return result;
    }

}
