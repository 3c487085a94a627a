// Stand-in for the Facebook SDK's share contents: a link, a photo or an app invite, with what is
// wrong with it (null when it can be shared).
package com.facebook.share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

public final class ShareContent {
    final Bundle params = new Bundle();
    final String problem;

    private ShareContent(String problem, String... pairs) {
        this.problem = problem;
        for (int i = 0; i < pairs.length; i += 2) {
            params.putString(pairs[i], pairs[i + 1]);
        }
    }

    public static ShareContent link(String title, String description, String url, String imageUrl) {
        return new ShareContent(urls(url, imageUrl), "type", "link", "title", title,
                "description", description, "url", url, "image_url", imageUrl);
    }

    public static ShareContent photo(Bitmap bitmap) {
        ShareContent c = new ShareContent(bitmap == null || bitmap.isRecycled() ? "no photo" : null, "type", "photo");
        c.params.putParcelable("photo", bitmap);
        return c;
    }

    public static ShareContent appInvite(String appLinkUrl, String previewImageUrl) {
        return new ShareContent(urls(appLinkUrl, previewImageUrl), "type", "app_invite",
                "app_link_url", appLinkUrl, "preview_image_url", previewImageUrl);
    }

    /** The link must be a web URL, the image one too if given. */
    private static String urls(String link, String image) {
        return !isWebUrl(link) ? "invalid link: " + link
                : !TextUtils.isEmpty(image) && !isWebUrl(image) ? "invalid image url: " + image : null;
    }

    private static boolean isWebUrl(String url) {
        return url != null && url.matches("https?://[^/\\s]+\\S*");
    }
}
