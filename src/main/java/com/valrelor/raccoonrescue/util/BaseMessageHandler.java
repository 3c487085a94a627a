/*
 * attach and detach are final, so every subclass gets the same order: the fields are set before
 * initAds runs, and releaseAds is all that detach does.
 */
package com.valrelor.raccoonrescue.util;

import android.app.Activity;
import android.os.Message;

/** A part of the game that handles GameHandler messages for one activity (see core.AdManager). */
public abstract class BaseMessageHandler {
    protected Activity hostActivity;
    protected UnityMessageSender messageSender;

    /** Called by the registry: keeps the activity and the sender, then starts the ads. */
    public final void attach(Activity activity, UnityMessageSender sender) {
        hostActivity = activity;
        messageSender = sender;
        initAds();
    }

    /** Called by the registry when the activity goes away. */
    public final void detach() {
        // The fields are not cleared, so after detach they still point to the activity and the
        // sender.
        releaseAds();
    }

    protected abstract void initAds();

    protected abstract void releaseAds();

    /** True when the message was handled. */
    public abstract boolean handleMessage(Activity activity, Message msg);
}
