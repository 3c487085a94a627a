// Stand-in for the maker's HTTP library: a request and its builder.
package com.tortetix.http.request;

import com.tortetix.http.HttpMethod;
import com.tortetix.http.ServicesLog;
import com.tortetix.http.dns.DNSUtils;
import com.tortetix.http.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Params go in the query string (also for POST), the content is the POST body. A signed request
 * carries in its header the hex HMAC-SHA256, keyed with the secret, of
 * method + "\n" + path + "\n" + params sorted by name as k=v joined by "&" (raw values) + "\n" + body.
 */
public class Request {
    private final Builder b;

    private Request(Builder b) {
        this.b = b;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private String body() {
        return b.method == HttpMethod.POST ? nz(b.content) : "";
    }

    private String signature() {
        List<String[]> sorted = new ArrayList<>(b.params);
        sorted.sort(Comparator.comparing(p -> p[0]));
        StringJoiner q = new StringJoiner("&");
        for (String[] p : sorted) {
            q.add(p[0] + "=" + p[1]);
        }
        String text = b.method + "\n" + nz(b.path) + "\n" + q + "\n" + body();
        try {
            byte[] key = nz(b.secret).getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            // An empty key is the same HMAC key as one zero byte.
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte x : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Blocking; throws IOException when the server can't be reached. */
    public Response execute() throws IOException {
        StringJoiner q = new StringJoiner("&", "?", "").setEmptyValue("");
        for (String[] p : b.params) {
            q.add(URLEncoder.encode(p[0], "UTF-8") + "=" + URLEncoder.encode(p[1], "UTF-8"));
        }
        URL url = DNSUtils.resolve(nz(b.url) + nz(b.path) + q);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestMethod(b.method.name());
            for (String[] h : b.headers) {
                if (!"host".equalsIgnoreCase(h[0])) {
                    c.setRequestProperty(h[0], h[1]);
                }
            }
            if (b.signHeader != null) {
                c.setRequestProperty(b.signHeader, signature());
            }
            if (b.method == HttpMethod.POST) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream i = in) {
                    text = new String(i.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            ServicesLog.d("HttpClient", b.tag + " " + b.method + " " + url + " -> " + code);
            return new Response(code, c.getResponseMessage(), text, c.getHeaderField("Server"));
        } finally {
            c.disconnect();
        }
    }

    /** Calls may come in any order; the signature is computed when the request executes. */
    public static class Builder {
        private String url;
        private String path;
        private HttpMethod method = HttpMethod.GET;
        private final List<String[]> params = new ArrayList<>();
        private final List<String[]> headers = new ArrayList<>();
        private String signHeader;
        private String secret;
        private String tag;
        private String content;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder method(HttpMethod method) {
            this.method = method == null ? HttpMethod.GET : method;
            return this;
        }

        public Builder addParams(String key, String value) {
            params.add(new String[]{nz(key), nz(value)});
            return this;
        }

        public Builder addHeader(String key, String value) {
            headers.add(new String[]{key, nz(value)});
            return this;
        }

        public Builder sign(boolean sign, String header, String secret) {
            this.signHeader = sign ? header : null;
            this.secret = secret;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
