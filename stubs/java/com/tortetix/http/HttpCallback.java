// Stand-in for the maker's HTTP library: the result of an asynchronous call.
package com.tortetix.http;

import com.tortetix.http.response.Response;

/** Called on the HttpClient worker thread that ran the call. */
public interface HttpCallback {
    void onComplete(Response response);

    void onError(Exception e);
}
