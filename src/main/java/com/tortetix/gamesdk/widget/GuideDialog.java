/*
 * Builds the whole dialog in the constructor from app strings found by name, so a missing string
 * leaves that title, message or button text empty.
 */
package com.tortetix.gamesdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.tortetix.gamesdk.SdkLogger;
import com.tortetix.gamesdk.resource.ResourceHelper;
import com.tortetix.gamesdk.storage.PreferencesHelper;

/**
 * Asks the player to rate the game. Rating opens the store page of the package and marks the
 * player as rated, so the guide never asks again; "later" only closes it.
 */
public class GuideDialog extends AlertDialog {

    public GuideDialog(final Activity activity, final String packageName) {
        super(activity);
        ResourceHelper res = ResourceHelper.getInstance(activity);
        setTitle(res.getString("gomo_guide_title"));
        setMessage(res.getString("gomo_guide_message"));
        setButton(BUTTON_POSITIVE, res.getString("gomo_guide_rate"), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no app that handles market: links, the error is only logged and the steps
                // below still run.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    SdkLogger.logError(e.getMessage());
                }
                // Set after the try, so the player counts as rated whether or not the store page
                // opened.
                PreferencesHelper.getInstance(activity).putBoolean("isRated", true);
                dismiss();
            }
        });
        // A null listener makes this button only close the dialog, leaving isRated untouched.
        setButton(BUTTON_NEGATIVE, res.getString("gomo_guide_later"), (OnClickListener) null);
    }
}
