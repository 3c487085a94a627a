// Stand-in for the maker's HTTP library: a request paired with its callback.
package com.tortetix.http.call;

import com.tortetix.http.HttpCallback;
import com.tortetix.http.request.Request;
import com.tortetix.http.response.Response;

/** Executes the request and hands the response (any status) or the failure to the callback. */
public class AsyncCall implements Runnable {
    private final Request request;
    private final HttpCallback callback;

    public AsyncCall(Request request, HttpCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        Response response;
        try {
            response = request.execute();
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
            return;
        }
        if (callback != null) {
            callback.onComplete(response);
        }
    }
}
