// Stand-in for the Facebook SDK's share dialog (links, photos, app invites). Content that can't be
// shared, or no signed-in user, is an error at once; else the share screen is started for a
// result: RESULT_OK posts (onSuccess gets the post's id), RESULT_CANCELED cancels.
package com.facebook.share;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public final class ShareDialog {
    public static final int REQUEST_CODE = 0xFB01;
    private static int posts;
    private final Activity activity;
    private FacebookCallback<String> callback;
    private String poster;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<String> callback) {
        this.callback = callback;
        manager.registerCallback(REQUEST_CODE, this::onResult);
    }

    public void show(ShareContent content) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Needing a signed-in token is this stub's rule; the Facebook SDK's share dialog works
        // without Facebook Login.
        String problem = token == null || token.isExpired() ? "no user signed in" : content.problem;
        if (problem != null) {
            callback.onError(new FacebookException(problem));
        } else {
            poster = token.getUserId();
            FacebookActivity.start(activity, REQUEST_CODE, new Intent("com.facebook.SHARE").putExtras(content.params));
        }
    }

    private void onResult(int resultCode, Intent data) {
        if (poster != null && resultCode == Activity.RESULT_OK) {
            callback.onSuccess(poster + "_" + ++posts);
        } else if (poster != null && resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("share failed, result " + resultCode));
        }
        poster = null;
    }
}
