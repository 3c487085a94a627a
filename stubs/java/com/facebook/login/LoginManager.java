// Stand-in for the Facebook SDK's login manager: starts the sign-in screen for a result and turns
// that result into the current access token, with the permissions asked for added to those the
// same user holds. Publish permissions are named "publish_...". Used on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public final class LoginManager {
    public static final int REQUEST_CODE = 0xFB00;
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<AccessToken> callback;
    private Set<String> asked;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<AccessToken> callback) {
        this.callback = callback;
        manager.registerCallback(REQUEST_CODE, this::onResult);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, false);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, true);
    }

    public void logOut() {
        // Only clears the current token; the Facebook SDK's logOut also clears the current
        // profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, Collection<String> permissions, boolean publish) {
        for (String p : permissions) {
            // A permission of the wrong kind goes to callback.onError here and no screen starts,
            // whereas the Facebook SDK's login manager throws a FacebookException.
            if (p.startsWith("publish_") != publish) {
                callback.onError(new FacebookException(p + " is not a " + (publish ? "publish" : "read") + " permission"));
                return;
            }
        }
        asked = new LinkedHashSet<>(permissions);
        FacebookActivity.start(activity, REQUEST_CODE, new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)));
    }

    private void onResult(int resultCode, Intent data) {
        Set<String> permissions = asked;
        asked = null;
        if (permissions == null || resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
            callback.onError(new FacebookException("login failed, result " + resultCode));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            String userId = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
            userId = userId == null ? FacebookActivity.DEFAULT_USER_ID : userId;
            AccessToken old = AccessToken.getCurrentAccessToken();
            if (old != null && !old.isExpired() && old.getUserId().equals(userId)) {
                permissions.addAll(old.getPermissions());
            }
            AccessToken token = new AccessToken(userId, permissions, new Date(System.currentTimeMillis() + 5184000000L /* 60 days */));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(token);
        }
    }
}
