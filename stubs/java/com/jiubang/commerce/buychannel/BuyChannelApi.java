// Stand-in for the buy-channel SDK: the channel is an old user's own one when given, else unknown; nothing is attributed.
package com.jiubang.commerce.buychannel;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class BuyChannelApi {
    private static final String UNKNOWN = "unknown_buychannel";
    private static volatile String channel = UNKNOWN;
    private static volatile Integer id;

    public static void init(Application app, BuySdkInitParams params) {
        channel = TextUtils.isEmpty(params.oldBuyChannel) ? UNKNOWN : params.oldBuyChannel;
        id = params.id;
        if (params.protocol19Handler != null) post(params.protocol19Handler::uploadProtocal19);
    }

    /** The listener hears the current channel. */
    public static void registerBuyChannelListener(Context context, final e listener) {
        final String current = channel;
        post(() -> listener.a(current));
    }

    public static com.jiubang.commerce.buychannel.a.c.a getBuyChannelBean(Context context) {
        return new com.jiubang.commerce.buychannel.a.c.a(channel, id);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
