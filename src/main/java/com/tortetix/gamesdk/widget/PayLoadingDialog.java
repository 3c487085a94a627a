/*
 * The constructor inflates the layout found by name and keeps its root and text view; showText,
 * setText and hideBackground afterwards only change those views and the window.
 */
package com.tortetix.gamesdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tortetix.gamesdk.resource.ResourceHelper;

/**
 * A spinner with an optional line of text, shown while an order or a code is being checked. It
 * can't be cancelled; its owner closes it.
 */
public class PayLoadingDialog extends Dialog {
    private final View content;
    private final TextView textView;

    public PayLoadingDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        // Lets getOwnerActivity return the activity that shows the dialog.
        setOwnerActivity(activity);
        // Back presses and outside taps do nothing, so whoever shows the dialog must dismiss it.
        setCancelable(false);
        ResourceHelper res = ResourceHelper.getInstance(activity);
        content = getLayoutInflater().inflate(res.getLayoutId("gomo_pay_loading_dialog"), null);
        setContentView(content);
        textView = content.findViewById(res.getId("gomo_loading_text"));
    }

    public void showText(boolean show) {
        textView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Leaves only the spinner: no panel behind it and no dimming of the screen.
     */
    public void hideBackground() {
        content.setBackgroundColor(Color.TRANSPARENT);
        // Both the inflated root and the window have their own backgrounds, so both are made
        // transparent; clearing FLAG_DIM_BEHIND removes the shade over the activity.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
