// Stand-in for the A/B test client's HTTP request handle, passed to its failure callbacks.
package com.gau.utils.net.request;

public class THttpRequest {
    private final String url;

    public THttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
