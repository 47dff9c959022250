// Stand-in for the servers the app talks to (the Matrix homeserver, the platform's REST APIs, the licence server),
// which no registry serves: one small HTTP server on a loopback port, with its state in memory for its life.
// This file is the core: routing, JSON, and the accounts and access tokens that every API shares.
// The APIs register their routes in their own classes (MatrixApi, PlatformApi, ...).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** One request: its method, path, the path pattern's groups, query, headers, body, and the caller's account. */
    public static class Call {
        public final String method;
        public final String path;
        public final List<String> groups = new ArrayList<>();
        public final Map<String, String> query = new LinkedHashMap<>();
        public final HttpExchange exchange;
        public final byte[] body;
        public Accounts.Account account;

        Call(HttpExchange exchange, String path, byte[] body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.body = body;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(decode(key), decode(value));
                }
            }
        }

        public String group(int i) {
            return groups.get(i);
        }

        public JsonElement json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        }

        public <T> T json(Class<T> type) {
            return GSON.fromJson(new String(body, StandardCharsets.UTF_8), type);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** An answer: a status and a body that is written as JSON (or as bytes, with a content type). */
    public static class Reply {
        public final int status;
        public final Object body;
        public final String contentType;

        public Reply(int status, Object body) {
            this(status, body, "application/json; charset=utf-8");
        }

        public Reply(int status, Object body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Reply ok(Object body) {
            return new Reply(200, body);
        }

        /** A Matrix-style error: {"errcode": ..., "error": ...}. */
        public static Reply error(int status, String errcode, String error) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("errcode", errcode);
            map.put("error", error);
            return new Reply(status, map);
        }
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean authenticated;
        final Handler handler;

        Route(String method, Pattern pattern, boolean authenticated, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.authenticated = authenticated;
            this.handler = handler;
        }
    }

    public final Accounts accounts = new Accounts();
    /** While set, the paths it matches answer 500, as a server in trouble does. */
    public volatile Pattern failing;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Object> services = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Adds a route that needs an access token; the pattern is a regular expression over the whole path. */
    public StubServer route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), true, handler));
        return this;
    }

    /** Adds a route that anyone may call (login, registration, the licence check, ...). */
    public StubServer open(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), false, handler));
        return this;
    }

    /** Lets one API find another's state (the platform APIs read the homeserver's rooms, for example). */
    public <T> T service(Class<T> type) {
        return type.cast(services.get(type.getName()));
    }

    public <T> void register(Class<T> type, T service) {
        services.put(type.getName(), service);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();   // an encoded "/" stays within its segment
            Call call = new Call(exchange, path, readAll(exchange.getRequestBody()));
            if (failing != null && failing.matcher(path).matches()) throw new IOException("failing " + path);
            reply = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!route.method.equals(call.method)) continue;
                for (int i = 1; i <= m.groupCount(); i++) call.groups.add(decode(m.group(i)));
                call.account = accounts.byToken(token(call));
                if (route.authenticated && call.account == null) {
                    reply = unauthorised(token(call));
                } else {
                    reply = route.handler.handle(call);
                }
                break;
            }
            if (reply == null) {
                reply = pathKnown ? Reply.error(405, "M_UNRECOGNIZED", "Method not allowed")
                        : Reply.error(404, "M_UNRECOGNIZED", "Unrecognized request");
            }
        } catch (Exception e) {
            reply = Reply.error(500, "M_UNKNOWN", String.valueOf(e));
        }
        byte[] bytes = reply.body instanceof byte[] ? (byte[]) reply.body
                : reply.body == null ? new byte[0] : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(bytes);
        }
    }

    /**
     * The answer to a token the server does not know: a token that a login of its user on another device of the same
     * client type ended answers M_CLIENT_TYPE_KICK_ and that device's name (not a 401: the client refreshes on those).
     */
    Reply unauthorised(String token) {
        String byDevice = accounts.kickedBy(token);
        return byDevice != null ? Reply.error(403, "M_CLIENT_TYPE_KICK_" + byDevice, "Logged in on another device")
                : Reply.error(401, "M_UNKNOWN_TOKEN", "Unrecognised access token");
    }

    /** The caller's token: `access_token` in the query, or `Authorization: Bearer ...`. */
    static String token(Call call) {
        String token = call.query.get("access_token");
        String auth = call.header("Authorization");
        if (token == null && auth != null && auth.startsWith("Bearer ")) token = auth.substring(7);
        return token;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
