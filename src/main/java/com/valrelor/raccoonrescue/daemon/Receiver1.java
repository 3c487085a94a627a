/*
 * Starts Service1 on every broadcast it gets, whatever the intent holds; a running service just
 * gets onStartCommand again.
 */
package com.valrelor.raccoonrescue.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Wakes Service1 whenever the daemon signals. */
public class Receiver1 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, Service1.class));
    }
}
