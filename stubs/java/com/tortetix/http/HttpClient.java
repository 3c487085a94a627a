// Stand-in for the maker's HTTP library: the client that runs asynchronous calls.
package com.tortetix.http;

import com.tortetix.http.call.AsyncCall;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs calls on a small pool of its own daemon threads; callbacks come on those threads. */
public class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "http-client");
        t.setDaemon(true);
        return t;
    });

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void sendAsyncCall(AsyncCall call) {
        pool.execute(call);
    }
}
