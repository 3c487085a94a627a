/*
 * Does no work: every start returns START_STICKY and binding returns null, so it exists only to be
 * started and kept running.
 */
package com.valrelor.raccoonrescue.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Keep-alive service of the daemon's main process; the system restarts it when killed. */
public class Service1 extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
