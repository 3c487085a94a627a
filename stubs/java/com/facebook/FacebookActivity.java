// Stand-in for the Facebook SDK's sign-in and share screen. It shows nothing: whoever plays the
// user delivers the result to the starting activity's onActivityResult: RESULT_OK signs in
// (extra EXTRA_USER_ID, else DEFAULT_USER_ID) or posts, RESULT_CANCELED cancels.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class FacebookActivity extends Activity {
    public static final String EXTRA_USER_ID = "user_id";
    public static final String DEFAULT_USER_ID = "100000000000001";

    public static void start(Activity activity, int requestCode, Intent request) {
        activity.startActivityForResult(request.setClass(activity, FacebookActivity.class), requestCode);
    }
}
