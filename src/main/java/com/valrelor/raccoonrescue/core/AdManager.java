/*
 * register pairs each handler with an inclusive code range, stored at the same index in two
 * parallel lists. handleMessage scans ranges in registration order, and the first match decides,
 * returning that handler's answer even when it is false. Only a code outside every range falls
 * through to asking all handlers in turn. release detaches and clears both lists together, which
 * keeps the indexes aligned.
 */
package com.valrelor.raccoonrescue.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.valrelor.raccoonrescue.util.BaseMessageHandler;
import com.valrelor.raccoonrescue.util.UnityMessageSender;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity's GameHandler callback: routes each message to the handler registered for the
 * range holding its code, and any other message to every handler until one takes it.
 */
public class AdManager implements Handler.Callback {
    private final Activity activity;
    private final UnityMessageSender sender;
    private final List<BaseMessageHandler> handlers = new ArrayList<>();
    private final List<int[]> ranges = new ArrayList<>();

    public AdManager(Activity activity, UnityMessageSender sender) {
        this.activity = activity;
        this.sender = sender;
    }

    /** Hands the handler the activity and the sender, starts its ads and routes first..last to it. */
    public void register(BaseMessageHandler handler, int first, int last) {
        handlers.add(handler);
        ranges.add(new int[] {first, last});
        handler.attach(activity, sender);
    }

    @Override
    public boolean handleMessage(Message msg) {
        for (int i = 0; i < ranges.size(); i++) {
            int[] range = ranges.get(i);
            // With overlapping ranges the earlier registration wins; e.g. ranges 100..199 and
            // 150..250 send code 160 to the first handler only.
            if (msg.what >= range[0] && msg.what <= range[1])
                return handlers.get(i).handleMessage(activity, msg);
        }
        for (BaseMessageHandler handler : handlers) {
            if (handler.handleMessage(activity, msg))
                return true;
        }
        // Returning false lets the Handler's own handleMessage run.
        return false;
    }

    /** Releases every handler's ads and forgets the handlers. */
    public void release() {
        for (BaseMessageHandler handler : handlers)
            handler.detach();
        handlers.clear();
        ranges.clear();
    }
}
