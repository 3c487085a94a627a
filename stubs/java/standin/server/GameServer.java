// Stand-in for the game's server (accounts, payments, promo codes, backups, configs, A/B configs).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * In-memory server on 127.0.0.1 (plain JDK, no Android). Data from stubs/game-server.json:
 * clients (id to secret), codes (promo code to productId and codeType), configs, abtest (sid to
 * cfgs, filter_id, abtest_id). Every answer has "Server: GOMO". Requests other than /faq and the
 * A/B endpoint must carry X-Auth-Token, the hex HMAC-SHA256 with the secret of param client_id of
 * method + "\n" + path + "\n" + params sorted by name as k=v joined by "&" + "\n" + body; else 401.
 * The A/B endpoint, GET /abtest/config?sid=..., is unsigned.
 */
public class GameServer {
    private final HttpServer http;
    private final Map<String, Object> data;
    private final Map<String, String> players = new HashMap<>();    // access token -> openid
    private final Map<String, String> facebook = new HashMap<>();   // Facebook user id -> access token
    private final Map<String, String> orders = new HashMap<>();     // verificationId -> productId
    private final Map<String, String> verified = new HashMap<>();   // verificationId -> purchase token
    private final Set<String> consumed = new HashSet<>();
    private final Map<String, Map<String, Object>> backups = new HashMap<>(); // openid -> name -> item
    private final List<String> feedback = new ArrayList<>();
    private int statis;

    @SuppressWarnings("unchecked")
    private GameServer(int port) throws IOException {
        data = (Map<String, Object>) parse(Files.readString(Paths.get("stubs/game-server.json")));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 (port 0: a free one), starts and returns. */
    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The gamesdk.hosts value that maps all the hosts to this server. */
    public String hosts() {
        StringJoiner j = new StringJoiner(",");
        for (String h : new String[]{"api.example", "pay.example", "staging-api.example", "staging-pay.example", "abtest.example"}) {
            j.add(h + "=127.0.0.1:" + getPort());
        }
        return j.toString();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("-Dgamesdk.hosts=" + server.hosts());
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String[]> params = new ArrayList<>();
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            String[] kv = {dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1))};
            params.add(kv);
            q.putIfAbsent(kv[0], kv[1]);
        }
        int code = 200;
        Object answer;
        try {
            Map<?, ?> body = text.isBlank() ? Map.of() : (Map<?, ?>) parse(text);
            Map<?, ?> payload = body.get("payload") instanceof Map ? (Map<?, ?>) body.get("payload") : Map.of();
            if (path.equals("/faq")) {
                send(x, 200, "text/html", "<html><body><h1>FAQ</h1><p>Write to us from the feedback page.</p></body></html>");
                return;
            } else if (path.equals("/abtest/config")) {
                Object sid = ((Map<?, ?>) data.get("abtest")).get(q.getOrDefault("sid", "").split(",")[0]);
                answer = sid == null ? obj("status", 400) : obj("status", 200, "datas", obj("infos", sid));
            } else if (!signed(x, method, path, params, text, q.get("client_id"))) {
                code = 401;
                answer = obj("error", "invalid signature");
            } else if (path.equals("/oauth2/authorize")) {
                answer = obj("access_token", newPlayer());
            } else if (path.equals("/oauth2/me") || path.equals("/backup") && method.equals("GET")) {
                String openid = players.get(q.getOrDefault("access_token", ""));
                if (openid == null) {
                    code = 401;
                    answer = obj("error", "invalid access_token");
                } else if (path.equals("/oauth2/me")) {
                    answer = obj("openid", openid);
                } else {
                    List<Object> items = new ArrayList<>();
                    Map<String, Object> stored = backups.getOrDefault(openid, Map.of());
                    for (String name : q.getOrDefault("names", "").split(",")) {
                        if (stored.containsKey(name)) {
                            items.add(stored.get(name));
                        }
                    }
                    answer = obj("data", items);
                }
            } else if (path.equals("/authorize/facebook")) {
                String fb = q.getOrDefault("openid", "");
                if (fb.isEmpty()) {
                    code = 400;
                    answer = obj("error", "openid required");
                } else {
                    answer = obj("access_token", facebook.computeIfAbsent(fb, k -> newPlayer()));
                }
            } else if (path.equals("/facebook/users")) {
                // {"users":[{"facebook_id":"<Facebook user id>","openid":"<game openid>"}, ...]}:
                // only the asked ids that have a linked player.
                List<Object> users = new ArrayList<>();
                for (String fb : q.getOrDefault("openids", "").split(",")) {
                    if (facebook.containsKey(fb)) {
                        users.add(obj("facebook_id", fb, "openid", players.get(facebook.get(fb))));
                    }
                }
                answer = obj("users", users);
            } else if (path.equals("/v2/payment/verification/preorder")) {
                String product = str(payload, "productId");
                String id = "VID" + UUID.randomUUID().toString().replace("-", "");
                if (!product.isEmpty()) {
                    orders.put(id, product);
                }
                answer = product.isEmpty() ? result("INVALID_PARAM", "productId required", null)
                        : result("SUCCESS", "", obj("verificationId", id));
            } else if (path.equals("/v2/payment/verification")) {
                String id = str(payload, "verificationId"), token = str(payload, "token");
                boolean ok = !token.isEmpty() && str(payload, "productId").equals(orders.get(id));
                if (ok) {
                    verified.put(id, token);
                }
                answer = ok ? result("SUCCESS", "", obj("verifySuccess", true, "paySuccess", true))
                        : result("FAIL", "verification failed", null);
            } else if (path.equals("/v2/payment/verification/acknowledgement")) {
                String id = str(payload, "verificationId");
                boolean ok = !id.isEmpty() && (verified.containsKey(id) || verified.containsValue(id));
                answer = ok ? result("SUCCESS", "", null) : result("FAIL", "order not verified", null);
            } else if (path.equals("/v1/consumablecode/consumption")) {
                String c = str(body, "code");
                Object item = ((Map<?, ?>) data.get("codes")).get(c);
                answer = item == null ? result("INVALID_CODE", "invalid code", null)
                        : !consumed.add(c) ? result("PATCH_CODE_HAS_CONSUMED", "code already used", null)
                        : result("SUCCESS", "", item);
            } else if (path.equals("/v1/consumablecode/consumption/acknowledgement")) {
                answer = consumed.contains(str(body, "code")) ? result("SUCCESS", "", null) : result("FAIL", "code not consumed", null);
            } else if (path.equals("/backup") && method.equals("POST")) {
                String openid = str(body, "openid");
                if (openid.isEmpty() || !(body.get("data") instanceof List)) {
                    code = 400;
                    answer = obj("error", "openid and data required");
                } else {
                    for (Object item : (List<?>) body.get("data")) {
                        backups.computeIfAbsent(openid, k -> new HashMap<>()).put(str((Map<?, ?>) item, "name"), item);
                    }
                    answer = obj("status", "ok");
                }
            } else if (path.equals("/config")) {
                Map<String, Object> configs = new LinkedHashMap<>();
                Map<?, ?> all = (Map<?, ?>) data.get("configs");
                for (String name : q.getOrDefault("config_names", "").split(",")) {
                    if (all.containsKey(name)) {
                        configs.put(name, all.get(name));
                    }
                }
                answer = configs;
            } else if (path.equals("/feedback")) {
                feedback.add(text);
                answer = obj("status", "ok", "count", feedback.size());
            } else if (path.equals("/ua/statis")) {
                answer = obj("status", "ok", "count", ++statis);
            } else {
                code = 404;
                answer = obj("error", "not found");
            }
        } catch (RuntimeException e) {
            code = 400;
            answer = obj("error", String.valueOf(e));
        }
        send(x, code, "application/json", json(answer));
    }

    private String newPlayer() {
        String token = UUID.randomUUID().toString();
        players.put(token, "p" + UUID.randomUUID().toString().replace("-", ""));
        return token;
    }

    private boolean signed(HttpExchange x, String method, String path, List<String[]> params, String body, String client) {
        Object secret = client == null ? null : ((Map<?, ?>) data.get("clients")).get(client);
        if (secret == null) {
            return false;
        }
        params.sort(Comparator.comparing(p -> p[0]));
        StringJoiner q = new StringJoiner("&");
        for (String[] p : params) {
            q.add(p[0] + "=" + p[1]);
        }
        try {
            byte[] key = secret.toString().getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((method + "\n" + path + "\n" + q + "\n" + body).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(x.getRequestHeaders().getFirst("X-Auth-Token"));
        } catch (Exception e) {
            return false;
        }
    }

    private static void send(HttpExchange x, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Server", "GOMO");
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String str(Map<?, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : v.toString();
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> result(String errorCode, String msg, Object data) {
        Map<String, Object> m = obj("errorResult", obj("errorCode", errorCode, "errorMsg", msg));
        if (data != null) {
            m.put("data", data);
        }
        return m;
    }

    /** JSON text of maps, lists, strings, numbers, booleans and null. */
    static String json(Object o) {
        if (o instanceof Map || o instanceof List) {
            boolean map = o instanceof Map;
            StringJoiner j = new StringJoiner(",", map ? "{" : "[", map ? "}" : "]");
            for (Object e : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
                j.add(map ? json(((Map.Entry<?, ?>) e).getKey()) + ":" + json(((Map.Entry<?, ?>) e).getValue()) : json(e));
            }
            return j.toString();
        }
        if (!(o instanceof String)) {
            return String.valueOf(o);
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : ((String) o).toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    /** Parses JSON text into LinkedHashMap, ArrayList, String, Long, Double, Boolean or null. */
    static Object parse(String s) {
        int[] i = {0};
        Object v = value(s, i);
        ws(s, i);
        if (i[0] < s.length()) {
            throw new IllegalArgumentException("trailing text in JSON");
        }
        return v;
    }

    private static void ws(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) {
            i[0]++;
        }
    }

    private static Object value(String s, int[] i) {
        ws(s, i);
        char c = s.charAt(i[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            char end = c == '{' ? '}' : ']';
            i[0]++;
            ws(s, i);
            if (s.charAt(i[0]) == end) {
                i[0]++;
            } else {
                do {
                    if (c == '{') {
                        String key = (String) value(s, i);
                        ws(s, i);
                        if (s.charAt(i[0]++) != ':') {
                            throw new IllegalArgumentException("':' expected in JSON");
                        }
                        m.put(key, value(s, i));
                    } else {
                        l.add(value(s, i));
                    }
                    ws(s, i);
                } while (s.charAt(i[0]++) == ',');
                if (s.charAt(i[0] - 1) != end) {
                    throw new IllegalArgumentException(end + " expected in JSON");
                }
            }
            return c == '{' ? m : l;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            i[0]++;
            while ((c = s.charAt(i[0]++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16);
                        i[0] += 4;
                    } else {
                        int k = "bfnrt".indexOf(c);
                        c = k < 0 ? c : "\b\f\n\r\t".charAt(k);
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
        int start = i[0];
        while (i[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(i[0])) < 0) {
            i[0]++;
        }
        String t = s.substring(start, i[0]);
        return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null
                : t.matches("-?\\d+") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
    }
}
