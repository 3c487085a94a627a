// Stand-in for the A/B test client: a request for the configs of A/B test sids.
package com.tortetix.abtestcenter;

import android.content.Context;
import android.util.Log;

import com.gau.utils.net.request.THttpRequest;
import com.tortetix.http.HttpCallback;
import com.tortetix.http.HttpClient;
import com.tortetix.http.HttpMethod;
import com.tortetix.http.call.AsyncCall;
import com.tortetix.http.request.Request;
import com.tortetix.http.response.Response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GETs https://abtest.example/abtest/config (unsigned; the host goes through gamesdk.hosts) with
 * the builder's values as params, asynchronously; the answer comes on an HTTP worker thread.
 */
public class a_2 {
    static final String URL = "https://abtest.example", PATH = "/abtest/config";
    private static volatile boolean log;
    private final Context context;
    private final Map<String, String> params;
    private volatile int sends;

    a_2(Context context, Map<String, String> params) {
        this.context = context;
        this.params = params;
    }

    /** Log switch. */
    public static void a(boolean on) {
        log = on;
    }

    /**
     * Sends the request: a 2xx body goes to a(String), another status to a(request, code), a
     * transport failure to a(request, message, -1).
     */
    public void a(final b callback) throws com.tortetix.abtestcenter.b.a {
        String sid = params.get("sid");
        if (context == null || callback == null || sid == null || sid.isEmpty()) {
            throw new com.tortetix.abtestcenter.b.a("no context, callback or sid");
        }
        Request.Builder builder = new Request.Builder().url(URL).path(PATH).method(HttpMethod.GET).tag("ABTEST");
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.addParams(e.getKey(), e.getValue());
        }
        final THttpRequest request = new THttpRequest(URL + PATH);
        final int id = ++sends;
        if (log) {
            Log.d("abtestcenter", "request " + params);
        }
        HttpClient.getInstance().sendAsyncCall(new AsyncCall(builder.build(), new HttpCallback() {
            @Override
            public void onComplete(Response response) {
                if (id != sends) {
                    return;
                }
                if (log) {
                    Log.d("abtestcenter", response.getCode() + " " + response.getBody());
                }
                if (response.isSuccessful()) {
                    callback.a(response.getBody());
                } else {
                    callback.a(request, response.getCode());
                }
            }

            @Override
            public void onError(Exception e) {
                if (id == sends) {
                    callback.a(request, String.valueOf(e), -1);
                }
            }
        }));
    }

    /** Ends the request: an answer still on its way is dropped. It can be sent again. */
    public void a() {
        sends++;
    }

    /** Builder of the request's values. */
    public static class a {
        private final Map<String, String> params = new LinkedHashMap<>();

        private a put(String key, Object value) {
            params.put(key, value == null ? "" : String.valueOf(value));
            return this;
        }

        /** The sids, comma-separated. */
        public a a(int[] sids) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; sids != null && i < sids.length; i++) {
                sb.append(i > 0 ? "," : "").append(sids[i]);
            }
            return put("sid", sb);
        }

        public a a(int appId) {
            return put("app_id", appId);
        }

        public a b(int siteId) {
            return put("site_id", siteId);
        }

        public a c(int clientVersion) {
            return put("cversion", clientVersion);
        }

        public a a(String country) {
            return put("country", country);
        }

        public a b(String channel) {
            return put("channel", channel);
        }

        public a a(a_3 entrance) {
            return put("entrance", entrance);
        }

        public a e(int days) {
            return put("days", days);
        }

        public a c(String androidId) {
            return put("aid", androidId);
        }

        public a f(int userType) {
            return put("user_type", userType);
        }

        public a_2 a(Context context) {
            return new a_2(context, new LinkedHashMap<>(params));
        }

        public enum a_3 {
            MAIN_PACKAGE
        }
    }

    /** Callbacks of a request. */
    public interface b {
        void a(THttpRequest request, int code);

        void a(THttpRequest request, String message, int code);

        void a(String body);
    }
}
