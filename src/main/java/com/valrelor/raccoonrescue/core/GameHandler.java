/*
 * A static map from Context to handler is the registry: create replaces and clears any old
 * handler, get looks one up, destroy removes one, and dispatch broadcasts to all. Every handler
 * runs on the main looper, so messages are handled on the main thread whichever thread sends them.
 * The map is concurrent, so sends and registrations can come from any thread. The send helpers
 * only wrap obtainMessage and sendMessage.
 */
package com.valrelor.raccoonrescue.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Handler on the main looper, one per Context, that the game, its ads and the SDK callbacks post
 * message codes to. The Context's callback handles them.
 */
public class GameHandler extends Handler {
    /**
     * Holds a strong reference to each Context until destroy is called for it.
     */
    private static final Map<Context, GameHandler> handlers = new ConcurrentHashMap<>();

    private GameHandler(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }

    /** Makes the Context's handler, replacing any earlier one. */
    public static GameHandler create(Context context, Handler.Callback callback) {
        GameHandler handler = new GameHandler(callback);
        // The old handler is removed first, so its queued messages are dropped and can't reach the
        // old callback once the new one is in place.
        destroy(context);
        handlers.put(context, handler);
        return handler;
    }

    /** The Context's handler, or null when it has none. */
    public static GameHandler get(Context context) {
        // ConcurrentHashMap rejects null keys, hence the null check before get.
        return context == null ? null : handlers.get(context);
    }

    /** Forgets the Context's handler and drops its pending messages. */
    public static void destroy(Context context) {
        GameHandler handler = handlers.remove(context);
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    /** Sends the message to every live handler. */
    public static void dispatch(int what, int arg1, int arg2, Object obj) {
        // The values view tolerates a concurrent create or destroy, so a handler added or removed
        // meanwhile may or may not get the message.
        for (GameHandler handler : handlers.values())
            handler.send(what, arg1, arg2, obj);
    }

    public void send(int what, int arg1, int arg2) {
        sendMessage(obtainMessage(what, arg1, arg2));
    }

    public void send(int what, int arg1, int arg2, Object obj) {
        sendMessage(obtainMessage(what, arg1, arg2, obj));
    }

    public void send(int what, Object obj) {
        sendMessage(obtainMessage(what, obj));
    }

    public void sendDelayed(int what, int arg1, int arg2, long delayMillis) {
        sendMessageDelayed(obtainMessage(what, arg1, arg2), delayMillis);
    }

    public void sendDelayed(int what, int arg1, int arg2, Object obj, long delayMillis) {
        sendMessageDelayed(obtainMessage(what, arg1, arg2, obj), delayMillis);
    }
}
