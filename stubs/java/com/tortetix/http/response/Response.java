// Stand-in for the maker's HTTP library: an HTTP answer.
package com.tortetix.http.response;

public class Response {
    private final int code;
    private final String message;
    private final String body;
    private final String server;

    public Response(int code, String message, String body, String server) {
        this.code = code;
        this.message = message;
        this.body = body;
        this.server = server;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** The body, read from the error stream for a non-2xx answer. */
    public String getBody() {
        return body;
    }

    /** The Server header, or null. */
    public String getServer() {
        return server;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
