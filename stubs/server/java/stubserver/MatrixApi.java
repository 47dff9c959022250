// Stand-in for the Matrix homeserver that the app's SDK (org.gallarel.androidsdk) talks to: the client-server calls
// (r0) it makes, the fork's own logins (login/kong, login/anonymous, token/refresh), searches and reports, and the
// media repository. Rooms, events, devices and media live in memory for the server's life; the users and their
// tokens are the shared Accounts, so the platform APIs see the same users.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import stubserver.MatrixRoom.Data;
import stubserver.MatrixRoom.Ev;
import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

public class MatrixApi implements Homeserver {

    private static final String R0 = "/_matrix/client/r0";
    private static final String MEDIA = "/_matrix/media/r0";
    private static final int TIMELINE_LIMIT = 20;
    private static final long LONGEST_POLL_MS = 60000;
    private static final long PRESENCE_IDLE_MS = 90000;

    /** A refusal: the Matrix error a call answers with. */
    static class Refusal extends RuntimeException {
        final int status;
        final String errcode;

        Refusal(int status, String errcode, String error) {
            super(error);
            this.status = status;
            this.errcode = errcode;
        }
    }

    /** A logged-in device: its tokens, when it was last seen, and the to-device events waiting for it. */
    static class Device {
        final String userId;
        final String deviceId;
        String displayName;
        /** the client type its last kong login named (device_type) */
        String clientType;
        String accessToken;
        String refreshToken;
        String lastSeenIp;
        long lastSeenTs;
        boolean background;
        final List<Data> toDevice = new ArrayList<>();

        Device(String userId, String deviceId) {
            this.userId = userId;
            this.deviceId = deviceId;
        }
    }

    static class Media {
        final byte[] bytes;
        final String contentType;
        final String filename;
        final String uploader;
        final Map<String, String> params;

        Media(byte[] bytes, String contentType, String filename, String uploader, Map<String, String> params) {
            this.bytes = bytes;
            this.contentType = contentType;
            this.filename = filename;
            this.uploader = uploader;
            this.params = params;
        }
    }

    public final String serverName;
    private final StubServer server;
    private final Accounts accounts;
    private final Object lock = new Object();
    /** When the waiting syncs were last answered at once ({@link #endPolls}). */
    private long pollsEnded;
    private long position = 1;
    private final Map<String, MatrixRoom> rooms = new LinkedHashMap<>();
    /** user -> account data type -> data (m.direct, m.swan, m.push_rules, ...) */
    private final Map<String, Map<String, Data>> accountData = new HashMap<>();
    /** user -> device id -> device */
    private final Map<String, Map<String, Device>> devices = new HashMap<>();
    private final Map<String, Device> deviceByToken = new HashMap<>();
    private final Map<String, String> lastDevice = new HashMap<>();
    private final Map<String, String> anonymousByDevice = new HashMap<>();
    /** user -> {presence, last_active} at the stream position it changed */
    private final Map<String, Data> presence = new HashMap<>();
    private final Map<String, Long> lastActive = new HashMap<>();
    /** user|device|transaction id -> the event id the transaction gave */
    private final Map<String, String> transactions = new HashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    /** file name -> how long (ms) the media repository takes to answer an upload or download of a media of that name
     *  (a slow network: a test sets it so the app can cancel a transfer while it runs) */
    public final Map<String, Long> slowMedia = new java.util.concurrent.ConcurrentHashMap<>();
    /** app id|push key -> the pusher (with its user) */
    private final Map<String, JsonObject> pushers = new LinkedHashMap<>();
    /** user -> the depth ranges its clients reported missing */
    private final Map<String, List<JsonElement>> missedDepths = new HashMap<>();
    private final byte[] turnSecret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "matrix-timer");
        thread.setDaemon(true);
        return thread;
    });

    public MatrixApi(StubServer server, String serverName) {
        this.serverName = serverName;
        this.server = server;
        this.accounts = server.accounts;
        random.nextBytes(turnSecret);
        timer.scheduleAtFixedRate(this::expirePresence, 30, 30, TimeUnit.SECONDS);
        routes(server);
        server.register(MatrixApi.class, this);
        server.register(Homeserver.class, this);
    }

    /**
     * Only these client-server routes answer here. There is no end-to-end key upload or query, no
     * explicit presence PUT, no room members or receipt endpoint, no ban or unban, no filter
     * upload and no room alias directory, all of which a Matrix homeserver serves.
     */
    private void routes(StubServer server) {
        server.open("POST", R0 + "/login", wrap(this::login));
        server.open("POST", R0 + "/login/kong", wrap(this::loginKong));
        server.open("POST", R0 + "/login/anonymous", wrap(this::loginAnonymous));
        server.open("POST", R0 + "/token/refresh", wrap(this::refreshToken));
        server.route("POST", R0 + "/logout", wrap(this::logout));
        server.route("GET", R0 + "/sync", wrap(this::sync));
        server.route("POST", R0 + "/createRoom", wrap(call -> field("room_id", createRoom(call.account.userId, body(call)))));
        server.route("POST", R0 + "/join/([^/]+)", wrap(call -> field("room_id", join(call.group(0), call.account.userId))));
        server.route("POST", R0 + "/rooms/([^/]+)/(invite|kick|leave)", wrap(this::membership));
        server.route("PUT", R0 + "/rooms/([^/]+)/state/([^/]+)(?:/(.*))?", wrap(this::putState));
        server.route("PUT", R0 + "/rooms/([^/]+)/send/([^/]+)/([^/]+)", wrap(this::sendMessage));
        server.route("PUT", R0 + "/rooms/([^/]+)/redact/([^/]+)/([^/]+)", wrap(this::redact));
        server.route("GET", R0 + "/rooms/([^/]+)/messages", wrap(this::messages));
        server.route("GET", R0 + "/rooms/([^/]+)/context/([^/]+)", wrap(this::context));
        server.route("POST", R0 + "/rooms/([^/]+)/read_markers", wrap(this::readMarkers));
        server.route("PUT", R0 + "/rooms/([^/]+)/typing/([^/]+)", wrap(this::typing));
        server.route("PUT", R0 + "/user/([^/]+)/rooms/([^/]+)/tags/([^/]+)", wrap(this::tag));
        server.route("DELETE", R0 + "/user/([^/]+)/rooms/([^/]+)/tags/([^/]+)", wrap(this::tag));
        server.route("PUT", R0 + "/user/([^/]+)/account_data/([^/]+)", wrap(call -> {
            setAccountData(self(call, call.group(0)), call.group(1), body(call));
            return Reply.ok(new JsonObject());
        }));
        server.route("PUT", R0 + "/profile/([^/]+)/(displayname|avatar_url)", wrap(this::profile));
        server.route("GET", R0 + "/profile/([^/]+)/(displayname|avatar_url)", wrap(this::profileField));
        server.route("GET", R0 + "/pushrules/?", wrap(call -> Reply.ok(pushRules(call.account.userId))));
        server.route("PUT", R0 + "/pushrules/global/([^/]+)/([^/]+)(?:/(enabled|actions))?", wrap(this::pushRule));
        server.route("DELETE", R0 + "/pushrules/global/([^/]+)/([^/]+)", wrap(this::pushRule));
        server.route("POST", R0 + "/pushers/set", wrap(this::setPusher));
        server.route("GET", R0 + "/devices", wrap(this::devices));
        server.route("DELETE", R0 + "/devices/([^/]+)", wrap(this::deleteDevice));
        server.route("PUT", R0 + "/sendToDevice/([^/]+)/([^/]+)", wrap(this::sendToDevice));
        server.route("POST", R0 + "/user_directory/search", wrap(this::searchUsers));
        server.route("POST", R0 + "/search", wrap(this::search));
        server.route("POST", R0 + "/search/advance", wrap(this::advanceSearch));
        server.route("POST", R0 + "/search/daily_count", wrap(this::dailyCount));
        server.route("POST", R0 + "/search/context_more", wrap(this::contextMore));
        server.route("POST", R0 + "/report/miss_event", wrap(this::reportMissEvent));
        server.route("POST", R0 + "/report/foreground_state", wrap(this::reportForegroundState));
        server.route("GET", R0 + "/voip/turnServer", wrap(this::turnServer));
        server.route("GET", R0 + "/publicRooms", wrap(call -> Reply.ok(publicRooms(queryJson(call)))));
        server.route("POST", R0 + "/publicRooms", wrap(call -> Reply.ok(publicRooms(body(call)))));
        server.route("POST", MEDIA + "/upload", wrap(this::upload));
        server.open("GET", MEDIA + "/download/([^/]+)/([^/]+)(?:/.*)?", wrap(this::download));
        server.open("GET", MEDIA + "/thumbnail/([^/]+)/([^/]+)", wrap(this::download));
    }

    static StubServer.Handler wrap(StubServer.Handler handler) {
        return call -> {
            try {
                return handler.handle(call);
            } catch (Refusal refusal) {
                return Reply.error(refusal.status, refusal.errcode, refusal.getMessage());
            }
        };
    }

    // ---------------------------------------------------------------------------------------------------------------
    // JSON and ids

    private static JsonObject body(Call call) {
        JsonElement json = call.json();
        return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject queryJson(Call call) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> entry : call.query.entrySet()) json.addProperty(entry.getKey(), entry.getValue());
        return json;
    }

    private static String str(JsonObject json, String key) {
        return MatrixRoom.string(json, key);
    }

    private static int integer(JsonObject json, String key, int byDefault) {
        String value = str(json, key);
        try {
            return value == null ? byDefault : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return byDefault;
        }
    }

    private static Reply field(String key, String value) {
        JsonObject json = new JsonObject();
        json.addProperty(key, value);
        return Reply.ok(json);
    }

    private String randomId(int length) {
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) id.append(letters.charAt(random.nextInt(letters.length())));
        return id.toString();
    }

    /** The full user id of a login name ("alice" or "@alice:server"). */
    private String userId(String name) {
        if (name == null) return null;
        return name.startsWith("@") ? name : "@" + name + ":" + serverName;
    }

    private Accounts.Account account(String name) {
        String userId = userId(name);
        return userId == null ? null : accounts.get(userId);
    }

    /** The next stream position; the waiting syncs wake when the caller releases the lock. Call with the lock held. */
    private long bump() {
        lock.notifyAll();
        return position++;
    }

    private static long since(String token) {
        if (token == null || token.length() < 2) return 0;
        try {
            return Long.parseLong(token.substring(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String token(long pos) {
        return "s" + pos;
    }

    private String self(Call call, String userId) {
        if (!call.account.userId.equals(userId)) throw new Refusal(403, "M_FORBIDDEN", "Cannot act for other users");
        return userId;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // logins, tokens and devices

    private Reply login(Call call) {
        // Reads only the top-level "user" and "password" and ignores "type" and the "identifier"
        // object. A Matrix homeserver also accepts a login that names the user through identifier
        // (m.id.user, or a third-party id).
        JsonObject body = body(call);
        Accounts.Account account = account(str(body, "user"));
        if (account == null || account.password == null || !account.password.equals(str(body, "password"))) {
            throw new Refusal(403, "M_FORBIDDEN", "Invalid username or password");
        }
        return Reply.ok(credentials(account, str(body, "device_id"), str(body, "initial_device_display_name"), null, call));
    }

    private Reply loginKong(Call call) throws Exception {
        JsonObject body = body(call);
        String type = str(body, "login_type");
        Accounts.Account account;
        if ("pwd".equals(type)) {
            account = account(str(body, "user_id"));
            // while the platform hands out its RSA key (platform/crypto/public), the password comes encrypted with it
            PlatformApi platform = server.service(PlatformApi.class);
            String password = platform != null ? platform.password(str(body, "password")) : str(body, "password");
            if (account == null || account.password == null || !account.password.equals(password)) {
                throw new Refusal(403, "M_FORBIDDEN", "Invalid username or password");
            }
        } else if ("token".equals(type)) {
            account = accounts.byToken(str(body, "token"));
            if (account == null) throw new Refusal(403, "M_FORBIDDEN", "Invalid login token");
        } else if ("new_sms".equals(type)) {
            String mobile = str(body, "mobile");
            String code = str(body, "verification") != null ? str(body, "verification") : str(body, "code");
            account = accounts.byPhone(mobile);
            // the code the platform's SMS gateway sent (provider/sms), when the platform APIs run beside
            PlatformApi platform = server.service(PlatformApi.class);
            if (account == null || !(platform != null ? platform.checkSmsCode(mobile, code) : accounts.checkSmsCode(mobile, code))) {
                throw new Refusal(403, "M_FORBIDDEN", "Invalid verification code");
            }
        } else {
            throw new Refusal(400, "M_UNKNOWN", "Unknown login_type " + type);
        }
        return Reply.ok(credentials(account, str(body, "device_id"), str(body, "initial_device_display_name"), str(body, "device_type"), call));
    }

    /** A device logs in without account: it gets a guest user of its own, the same one each time. */
    private Reply loginAnonymous(Call call) {
        String deviceId = str(body(call), "device_id");
        Accounts.Account account;
        synchronized (lock) {
            String userId = deviceId == null ? null : anonymousByDevice.get(deviceId);
            if (userId == null) {
                userId = userId("guest-" + randomId(10).toLowerCase(Locale.ROOT));
                accounts.add(userId, null);
                if (deviceId != null) anonymousByDevice.put(deviceId, userId);
            }
            account = accounts.get(userId);
        }
        return Reply.ok(credentials(account, deviceId, null, null, call));
    }

    private JsonObject credentials(Accounts.Account account, String deviceId, String deviceName, String clientType, Call call) {
        synchronized (lock) {
            Map<String, Device> mine = devicesOf(account.userId);
            String id = deviceId == null || deviceId.isEmpty() ? randomId(10).toUpperCase(Locale.ROOT) : deviceId;
            Device device = mine.get(id);
            if (device == null) {
                device = new Device(account.userId, id);
                mine.put(id, device);
            } else {
                forgetTokens(device);
            }
            if (deviceName != null) device.displayName = deviceName;
            if (clientType != null) {
                device.clientType = clientType;
                // a login that names its device (the app sends the phone's id) is that device's one login of its type
                if (deviceId != null && !deviceId.isEmpty()) kickSameClientType(device);
            }
            issueTokens(account, device);
            seen(device, call);
            String previous = lastDevice.put(account.userId, id);

            JsonObject credentials = tokens(device);
            credentials.addProperty("user_id", account.userId);
            credentials.addProperty("home_server", serverName);
            credentials.addProperty("device_id", id);
            credentials.addProperty("last_active_device_id", previous);
            JsonObject payload = new JsonObject();
            payload.addProperty("user_id", account.userId);
            payload.addProperty("displayname", account.displayName);
            payload.addProperty("mobile", account.phone);
            credentials.add("payload", payload);
            return credentials;
        }
    }

    /**
     * One login per client type: the user's other devices that last logged in with the same client type are logged out,
     * and their tokens answer with the new device's name from then on (their waiting syncs at once).
     */
    private void kickSameClientType(Device device) {
        Iterator<Device> others = devicesOf(device.userId).values().iterator();
        while (others.hasNext()) {
            Device other = others.next();
            if (other != device && device.clientType.equalsIgnoreCase(other.clientType)) {
                accounts.kick(other.accessToken, other.refreshToken, deviceName(device));
                deviceByToken.remove(other.accessToken);
                others.remove();
            }
        }
        lock.notifyAll();
    }

    /** A device's name: the app sends a description (JSON) as its display name, with the name, else the model. */
    private static String deviceName(Device device) {
        try {
            JsonObject description = JsonParser.parseString(device.displayName).getAsJsonObject();
            String name = str(description, "deviceName");
            return name != null ? name : str(description, "systemVersion");
        } catch (RuntimeException notJson) {
            return device.displayName != null ? device.displayName : device.deviceId;
        }
    }

    private Map<String, Device> devicesOf(String userId) {
        Map<String, Device> mine = devices.get(userId);
        if (mine == null) {
            mine = new LinkedHashMap<>();
            devices.put(userId, mine);
        }
        return mine;
    }

    private void issueTokens(Accounts.Account account, Device device) {
        device.accessToken = accounts.issueToken(account);
        device.refreshToken = accounts.issueRefreshToken(account);
        deviceByToken.put(device.accessToken, device);
    }

    private void forgetTokens(Device device) {
        accounts.revoke(device.accessToken);
        accounts.byRefreshToken(device.refreshToken);
        deviceByToken.remove(device.accessToken);
    }

    /** The tokens of a device; the platform token (authorization) is the access token, which Accounts knows too. */
    private JsonObject tokens(Device device) {
        JsonObject json = new JsonObject();
        json.addProperty("access_token", device.accessToken);
        json.addProperty("refresh_token", device.refreshToken);
        json.addProperty("authorization", device.accessToken);
        json.addProperty("expires_in", accounts.tokenLifetime);
        return json;
    }

    private static void seen(Device device, Call call) {
        device.lastSeenIp = call.exchange.getRemoteAddress().getAddress().getHostAddress();
        device.lastSeenTs = System.currentTimeMillis();
    }

    private Reply refreshToken(Call call) {
        JsonObject body = body(call);
        String refresh = str(body, "refresh_token");
        synchronized (lock) {
            Accounts.Account account = accounts.byRefreshToken(refresh);
            Device device = null;
            if (account != null) {
                for (Device candidate : devicesOf(account.userId).values()) {
                    if (candidate.refreshToken != null && candidate.refreshToken.equals(refresh)) device = candidate;
                }
            }
            String userId = str(body, "user_id");
            if (device == null && accounts.kickedBy(refresh) != null) return server.unauthorised(refresh);
            if (device == null || (userId != null && !userId.equals(account.userId))) {
                throw new Refusal(401, "M_UNKNOWN_TOKEN", "Unknown refresh token");
            }
            forgetTokens(device);
            issueTokens(account, device);
            seen(device, call);
            return Reply.ok(tokens(device));
        }
    }

    private Device device(Call call) {
        Device device = deviceByToken.get(StubServer.token(call));
        if (device != null) seen(device, call);
        return device;
    }

    private Reply logout(Call call) {
        synchronized (lock) {
            Device device = device(call);
            if (device != null) {
                forgetTokens(device);
                devicesOf(device.userId).remove(device.deviceId);
            } else {
                accounts.revoke(StubServer.token(call));
            }
        }
        return Reply.ok(new JsonObject());
    }

    private Reply devices(Call call) {
        JsonArray list = new JsonArray();
        synchronized (lock) {
            for (Device device : devicesOf(call.account.userId).values()) {
                JsonObject json = new JsonObject();
                json.addProperty("user_id", device.userId);
                json.addProperty("device_id", device.deviceId);
                json.addProperty("display_name", device.displayName);
                json.addProperty("last_seen_ip", device.lastSeenIp);
                json.addProperty("last_seen_ts", device.lastSeenTs);
                list.add(json);
            }
        }
        JsonObject json = new JsonObject();
        json.add("devices", list);
        return Reply.ok(json);
    }

    /** Deletes a device of the caller: the auth must name the caller (and, when it has one, the right password). */
    private Reply deleteDevice(Call call) {
        JsonObject body = body(call);
        JsonObject auth = body.has("auth") && body.get("auth").isJsonObject() ? body.getAsJsonObject("auth") : null;
        String password = str(auth, "password");
        // An auth that names the caller but carries no password passes this check, and type and
        // session are never looked at. A homeserver's m.login.password stage requires the right
        // password before it deletes a device.
        if (auth == null || !call.account.userId.equals(userId(str(auth, "user")))
                || (password != null && !password.equals(call.account.password))) {
            JsonObject flows = new JsonObject();
            JsonArray stages = new JsonArray();
            stages.add("m.login.password");
            JsonObject flow = new JsonObject();
            flow.add("stages", stages);
            JsonArray list = new JsonArray();
            list.add(flow);
            flows.add("flows", list);
            flows.add("params", new JsonObject());
            flows.addProperty("session", randomId(16));
            return new Reply(401, flows);
        }
        synchronized (lock) {
            Device device = devicesOf(call.account.userId).remove(call.group(0));
            if (device == null) throw new Refusal(404, "M_NOT_FOUND", "Unknown device");
            forgetTokens(device);
        }
        return Reply.ok(new JsonObject());
    }

    private Reply sendToDevice(Call call) {
        JsonObject body = body(call);
        JsonObject messages = body.has("messages") && body.get("messages").isJsonObject() ? body.getAsJsonObject("messages") : new JsonObject();
        String sender = call.account.userId;
        synchronized (lock) {
            Device from = device(call);
            if (from != null && transactions.put(sender + "|" + from.deviceId + "|" + call.group(1), "") != null) {
                return Reply.ok(new JsonObject());
            }
            for (Map.Entry<String, JsonElement> byUser : messages.entrySet()) {
                if (!byUser.getValue().isJsonObject()) continue;
                for (Map.Entry<String, JsonElement> byDevice : byUser.getValue().getAsJsonObject().entrySet()) {
                    JsonObject event = new JsonObject();
                    event.addProperty("type", call.group(0));
                    event.addProperty("sender", sender);
                    event.add("content", byDevice.getValue());
                    for (Device device : devicesOf(byUser.getKey()).values()) {
                        if ("*".equals(byDevice.getKey()) || device.deviceId.equals(byDevice.getKey())) {
                            device.toDevice.add(new Data(event, bump()));
                        }
                    }
                }
            }
        }
        return Reply.ok(new JsonObject());
    }

    // ---------------------------------------------------------------------------------------------------------------
    // sync

    private Reply sync(Call call) {
        // The sync's filter and full_state parameters are ignored, so every sync has this stub's
        // fixed shape and a timeline of at most TIMELINE_LIMIT events. A homeserver shapes the
        // response by the filter.
        String userId = call.account.userId;
        long since = since(call.query.get("since"));
        long timeout = 0;
        try {
            timeout = Math.min(LONGEST_POLL_MS, Long.parseLong(call.query.getOrDefault("timeout", "0")));
        } catch (NumberFormatException e) {
            // no wait
        }
        long started = System.currentTimeMillis();
        long deadline = started + timeout;
        synchronized (lock) {
            Device device = device(call);
            // set_presence=unavailable still marks the user online here unless the device reported
            // the background. On a homeserver, unavailable sets the user away.
            if (!"offline".equals(call.query.get("set_presence"))) active(userId, device != null && device.background);
            while (true) {
                // the token ended while the sync waited and its device with it (a login elsewhere kicked it, or it
                // logged out); a token that a refresh replaced, or that ran out, ends its poll as usual
                if (accounts.byToken(StubServer.token(call)) == null && (device == null || devicesOf(userId).get(device.deviceId) != device)) {
                    return server.unauthorised(StubServer.token(call));
                }
                long now = System.currentTimeMillis();
                JsonObject response = buildSync(userId, device, since, now);
                if (since == 0 || hasNews(response) || now >= deadline || pollsEnded >= started) return Reply.ok(response);
                try {
                    lock.wait(deadline - now);
                } catch (InterruptedException e) {
                    return Reply.ok(response);
                }
            }
        }
    }

    /**
     * Answers the syncs that wait now, as the end of a client's process drops its long polls (a test ends its app's
     * process this way: its stopped event streams would keep their polls, and the client's requests to this host, open).
     */
    public void endPolls() {
        synchronized (lock) {
            pollsEnded = System.currentTimeMillis();
            lock.notifyAll();
        }
    }

    private static boolean hasNews(JsonObject response) {
        JsonObject rooms = response.getAsJsonObject("rooms");
        return rooms.getAsJsonObject("join").size() + rooms.getAsJsonObject("invite").size() + rooms.getAsJsonObject("leave").size()
                + response.getAsJsonObject("account_data").getAsJsonArray("events").size()
                + response.getAsJsonObject("presence").getAsJsonArray("events").size()
                + response.getAsJsonObject("to_device").getAsJsonArray("events").size() > 0;
    }

    private JsonObject buildSync(String userId, Device device, long since, long now) {
        JsonObject join = new JsonObject();
        JsonObject invite = new JsonObject();
        JsonObject leave = new JsonObject();
        List<String> companions = new ArrayList<>();
        companions.add(userId);
        for (MatrixRoom room : rooms.values()) {
            String membership = room.membership(userId);
            if (membership == null) continue;
            Ev mine = room.stateEvent("m.room.member", userId);
            String before = since == 0 ? null : room.membershipBefore(userId, since);
            if ("invite".equals(membership)) {
                if (since == 0 || mine.pos >= since) invite.add(room.id, invited(room, userId));
            } else if ("join".equals(membership)) {
                JsonObject roomSync = joined(room, userId, "join".equals(before) ? since : 0, now);
                if (roomSync != null) join.add(room.id, roomSync);
                for (String member : room.members("join")) if (!companions.contains(member)) companions.add(member);
            } else if (since != 0 && mine.pos >= since && ("join".equals(before) || "invite".equals(before))) {
                leave.add(room.id, left(room, userId, since, now));
            }
        }
        JsonObject rooms = new JsonObject();
        rooms.add("join", join);
        rooms.add("invite", invite);
        rooms.add("leave", leave);

        if (since == 0) pushRules(userId);
        JsonArray data = new JsonArray();
        Map<String, Data> mine = accountData.get(userId);
        if (mine != null) {
            for (Map.Entry<String, Data> entry : mine.entrySet()) {
                if (entry.getValue().pos >= since) data.add(typed(entry.getKey(), entry.getValue().content));
            }
        }

        JsonArray presenceEvents = new JsonArray();
        for (String companion : companions) {
            Data status = presence.get(companion);
            if (status == null || status.pos < since) continue;
            presenceEvents.add(presenceEvent(companion, status, now));
        }

        JsonArray toDevice = new JsonArray();
        if (device != null) {
            for (Iterator<Data> it = device.toDevice.iterator(); it.hasNext(); ) {
                Data message = it.next();
                if (message.pos < since) it.remove();
                else toDevice.add(message.content);
            }
        }

        // The response has no device_lists or one-time key counts, which a homeserver's sync
        // carries for end-to-end encryption.
        JsonObject response = new JsonObject();
        response.addProperty("next_batch", token(position));
        response.add("rooms", rooms);
        response.add("account_data", events(data));
        response.add("presence", events(presenceEvents));
        response.add("to_device", events(toDevice));
        return response;
    }

    private static JsonObject events(JsonArray events) {
        JsonObject json = new JsonObject();
        json.add("events", events);
        return json;
    }

    private static JsonObject typed(String type, JsonElement content) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.add("content", content);
        return json;
    }

    /** An event as the user gets it: with its age and, for its sender, the transaction id it was sent with. */
    private static JsonObject out(Ev ev, String userId, long now) {
        JsonObject json = ev.json.deepCopy();
        JsonObject unsigned = json.has("unsigned") ? json.getAsJsonObject("unsigned") : new JsonObject();
        unsigned.addProperty("age", now - json.get("origin_server_ts").getAsLong());
        if (ev.txnId != null && userId.equals(ev.sender())) unsigned.addProperty("transaction_id", ev.txnId);
        json.add("unsigned", unsigned);
        return json;
    }

    private static JsonArray out(List<Ev> events, String userId, long now) {
        JsonArray array = new JsonArray();
        for (Ev ev : events) array.add(out(ev, userId, now));
        return array;
    }

    /** A joined room's part of a sync: everything since the position (all when since is 0), or null when nothing. */
    private JsonObject joined(MatrixRoom room, String userId, long since, long now) {
        List<Ev> fresh = new ArrayList<>();
        for (Ev ev : room.visibleTo(userId)) if (ev.pos >= since) fresh.add(ev);
        boolean limited = fresh.size() > TIMELINE_LIMIT;
        List<Ev> timeline = limited ? fresh.subList(fresh.size() - TIMELINE_LIMIT, fresh.size()) : fresh;
        long start = timeline.isEmpty() ? position : timeline.get(0).pos;

        JsonArray ephemeral = new JsonArray();
        if (since == 0 || room.typingPos >= since) {
            JsonObject typing = new JsonObject();
            typing.add("user_ids", room.typingUsers(now));
            ephemeral.add(typed("m.typing", typing));
        }
        JsonObject receipts = new JsonObject();
        for (Map.Entry<String, Data> entry : room.receipts.entrySet()) {
            if (entry.getValue().pos >= since) MatrixRoom.addReceipt(receipts, entry.getKey(), entry.getValue());
        }
        if (receipts.size() > 0) ephemeral.add(typed("m.receipt", receipts));

        JsonArray data = new JsonArray();
        Map<String, Data> mine = room.accountData.get(userId);
        if (mine != null) {
            for (Map.Entry<String, Data> entry : mine.entrySet()) {
                if (entry.getValue().pos >= since) data.add(typed(entry.getKey(), entry.getValue().content));
            }
        }
        if (since != 0 && timeline.isEmpty() && ephemeral.size() == 0 && data.size() == 0) return null;

        JsonObject timelineJson = new JsonObject();
        timelineJson.add("events", out(timeline, userId, now));
        timelineJson.addProperty("limited", limited);
        timelineJson.addProperty("prev_batch", token(start));
        JsonObject sync = new JsonObject();
        sync.add("state", events(since == 0 || limited ? out(room.stateBefore(start), userId, now) : new JsonArray()));
        sync.add("timeline", timelineJson);
        sync.add("ephemeral", events(ephemeral));
        sync.add("account_data", events(data));
        sync.add("unread_notifications", unread(room, userId));
        return sync;
    }

    /** The messages from others after the user's read receipt, and those of them that name the user. */
    private JsonObject unread(MatrixRoom room, String userId) {
        // Counts come from a fixed rule: every message or encrypted event from another user after
        // the read receipt, with a highlight when the body holds the user id or display name. The
        // user's push rules play no part, whereas a homeserver derives unread_notifications from
        // them.
        Data receipt = room.receipts.get(userId);
        Ev read = receipt == null ? null : room.byId.get(str(receipt.content, "event_id"));
        Accounts.Account account = accounts.get(userId);
        String name = account == null ? null : account.displayName;
        int notifications = 0;
        int highlights = 0;
        for (Ev ev : room.visibleTo(userId)) {
            if ((read != null && ev.pos <= read.pos) || userId.equals(ev.sender())) continue;
            if (!"m.room.message".equals(ev.type()) && !"m.room.encrypted".equals(ev.type())) continue;
            notifications++;
            String body = str(ev.content(), "body");
            if (body != null && (body.contains(userId) || (name != null && !name.isEmpty() && body.contains(name)))) highlights++;
        }
        JsonObject json = new JsonObject();
        json.addProperty("notification_count", notifications);
        json.addProperty("highlight_count", highlights);
        return json;
    }

    /** An invited room: the stripped state the invitation shows (the room's create, name, avatar, topic, rules). */
    private JsonObject invited(MatrixRoom room, String userId) {
        JsonArray state = new JsonArray();
        for (Ev ev : room.state.values()) {
            String type = ev.type();
            boolean member = "m.room.member".equals(type);
            if (member && userId.equals(ev.stateKey())) continue;
            if (member ? !ev.stateKey().equals(room.stateEvent("m.room.member", userId).sender())
                    : !type.equals("m.room.create") && !type.equals("m.room.name") && !type.equals("m.room.avatar")
                    && !type.equals("m.room.topic") && !type.equals("m.room.join_rules") && !type.equals("m.room.encryption")) {
                continue;
            }
            JsonObject stripped = typed(type, ev.content());
            stripped.addProperty("state_key", ev.stateKey());
            stripped.addProperty("sender", ev.sender());
            state.add(stripped);
        }
        state.add(out(room.stateEvent("m.room.member", userId), userId, System.currentTimeMillis()));
        JsonObject json = new JsonObject();
        json.add("invite_state", events(state));
        return json;
    }

    /** A room the user left or was kicked from since the position: the events up to the leave. */
    private JsonObject left(MatrixRoom room, String userId, long since, long now) {
        List<Ev> fresh = new ArrayList<>();
        for (Ev ev : room.visibleTo(userId)) if (ev.pos >= since) fresh.add(ev);
        JsonObject timeline = new JsonObject();
        timeline.add("events", out(fresh, userId, now));
        timeline.addProperty("limited", false);
        timeline.addProperty("prev_batch", token(fresh.isEmpty() ? since : fresh.get(0).pos));
        JsonObject json = new JsonObject();
        json.add("state", events(new JsonArray()));
        json.add("timeline", timeline);
        return json;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // presence and profiles

    private JsonObject presenceEvent(String userId, Data status, long now) {
        JsonObject content = new JsonObject();
        content.addProperty("user_id", userId);
        content.addProperty("presence", str(status.content, "presence"));
        Long active = lastActive.get(userId);
        if (active != null) content.addProperty("last_active_ago", now - active);
        content.addProperty("currently_active", "online".equals(str(status.content, "presence")));
        Accounts.Account account = accounts.get(userId);
        if (account != null) {
            content.addProperty("displayname", account.displayName);
            content.addProperty("avatar_url", account.avatarUrl);
        }
        JsonObject event = typed("m.presence", content);
        event.addProperty("sender", userId);
        return event;
    }

    /** Sets a user's presence (online, unavailable, offline); a change reaches the syncs of who shares a room. */
    private void setPresence(String userId, String state) {
        Data current = presence.get(userId);
        if (current != null && state.equals(str(current.content, "presence"))) return;
        JsonObject content = new JsonObject();
        content.addProperty("presence", state);
        presence.put(userId, new Data(content, bump()));
    }

    /** The user is active: online, or away while the app is in the background. */
    private void active(String userId, boolean background) {
        lastActive.put(userId, System.currentTimeMillis());
        setPresence(userId, background ? "unavailable" : "online");
    }

    private void expirePresence() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Long> entry : lastActive.entrySet()) {
                if (now - entry.getValue() > PRESENCE_IDLE_MS) setPresence(entry.getKey(), "offline");
            }
        }
    }

    /** A new display name or avatar: kept on the account, and sent as a member event into each room the user is in. */
    private Reply profile(Call call) {
        String userId = self(call, call.group(0));
        String field = call.group(1);
        String value = str(body(call), field);
        synchronized (lock) {
            if ("displayname".equals(field)) call.account.displayName = value;
            else call.account.avatarUrl = value;
            for (MatrixRoom room : rooms.values()) {
                if ("join".equals(room.membership(userId))) member(room, userId, userId, "join", null);
            }
            Data current = presence.get(userId);
            if (current != null) presence.put(userId, new Data(current.content, bump()));
        }
        return Reply.ok(new JsonObject());
    }

    /** A user's display name or avatar url. */
    private Reply profileField(Call call) {
        Accounts.Account account = account(call.group(0));
        if (account == null) throw new Refusal(404, "M_NOT_FOUND", "Unknown user " + call.group(0));
        return field(call.group(1), "displayname".equals(call.group(1)) ? account.displayName : account.avatarUrl);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // rooms and membership

    private MatrixRoom room(String roomId) {
        MatrixRoom room = rooms.get(roomId);
        if (room == null) throw new Refusal(404, "M_NOT_FOUND", "Unknown room " + roomId);
        return room;
    }

    private MatrixRoom joinedRoom(String roomId, String userId) {
        MatrixRoom room = room(roomId);
        if (!"join".equals(room.membership(userId))) throw new Refusal(403, "M_FORBIDDEN", userId + " is not in the room");
        return room;
    }

    private Ev send(MatrixRoom room, String sender, String type, JsonObject content, String stateKey, String txnId) {
        JsonObject json = new JsonObject();
        json.addProperty("event_id", "$" + randomId(24) + ":" + serverName);
        json.addProperty("type", type);
        json.addProperty("room_id", room.id);
        json.addProperty("sender", sender);
        json.add("content", content);
        json.addProperty("origin_server_ts", System.currentTimeMillis());
        if (stateKey != null) {
            json.addProperty("state_key", stateKey);
            JsonObject previous = room.stateContent(type, stateKey);
            if (previous != null) {
                json.add("prev_content", previous);
                JsonObject unsigned = new JsonObject();
                unsigned.add("prev_content", previous);
                json.add("unsigned", unsigned);
            }
        }
        Ev ev = room.add(json, bump(), txnId);
        json.addProperty("depth", ev.depth);
        return ev;
    }

    private Ev member(MatrixRoom room, String sender, String target, String membership, String reason) {
        JsonObject content = new JsonObject();
        content.addProperty("membership", membership);
        Accounts.Account account = accounts.get(target);
        if (account != null && account.displayName != null) content.addProperty("displayname", account.displayName);
        if (account != null && account.avatarUrl != null) content.addProperty("avatar_url", account.avatarUrl);
        if (reason != null) content.addProperty("reason", reason);
        return send(room, sender, "m.room.member", content, target, null);
    }

    /**
     * Creates a room as createRoom's body asks (name, preset, visibility, creation_content): the creator joins it
     * with power level 100; a public_chat room is open to join and listed in the public rooms.
     *
     * @return the room id
     */
    public String createRoom(String creator, JsonObject params) {
        // Only visibility, preset, creation_content, name and topic are read. The "invite",
        // "is_direct", "initial_state", "room_alias_name" and "power_level_content_override"
        // fields that a homeserver honours are ignored, so invitees must be invited one by one
        // afterwards.
        String visibility = str(params, "visibility");
        String preset = str(params, "preset") != null ? str(params, "preset") : "public".equals(visibility) ? "public_chat" : "private_chat";
        synchronized (lock) {
            MatrixRoom room = new MatrixRoom("!" + randomId(18) + ":" + serverName);
            rooms.put(room.id, room);
            room.published = "public".equals(visibility);
            JsonObject create = params.has("creation_content") && params.get("creation_content").isJsonObject()
                    ? params.getAsJsonObject("creation_content").deepCopy() : new JsonObject();
            create.addProperty("creator", creator);
            send(room, creator, "m.room.create", create, "", null);
            member(room, creator, creator, "join", null);
            JsonObject levels = JsonParser.parseString("{\"users_default\":0,\"events_default\":0,\"state_default\":50,"
                    + "\"ban\":50,\"kick\":50,\"redact\":50,\"invite\":0,\"events\":{\"m.room.name\":50,\"m.room.avatar\":50,"
                    + "\"m.room.power_levels\":100,\"m.room.history_visibility\":100,\"m.room.encryption\":100}}").getAsJsonObject();
            JsonObject users = new JsonObject();
            users.addProperty(creator, 100);
            levels.add("users", users);
            send(room, creator, "m.room.power_levels", levels, "", null);
            JsonObject rule = new JsonObject();
            rule.addProperty("join_rule", "public_chat".equals(preset) ? "public" : "invite");
            send(room, creator, "m.room.join_rules", rule, "", null);
            JsonObject history = new JsonObject();
            history.addProperty("history_visibility", "shared");
            send(room, creator, "m.room.history_visibility", history, "", null);
            if (str(params, "name") != null) {
                JsonObject name = new JsonObject();
                name.addProperty("name", str(params, "name"));
                send(room, creator, "m.room.name", name, "", null);
            }
            if (str(params, "topic") != null) {
                JsonObject topic = new JsonObject();
                topic.addProperty("topic", str(params, "topic"));
                send(room, creator, "m.room.topic", topic, "", null);
            }
            return room.id;
        }
    }

    /** Joins a room the user is invited to, or a public one. @return the room id */
    public String join(String roomId, String userId) {
        synchronized (lock) {
            // Only a room id is looked up, and an alias answers 404 here. A homeserver's join also
            // resolves a room alias.
            MatrixRoom room = room(roomId);
            String membership = room.membership(userId);
            if ("join".equals(membership)) return room.id;
            if (!"invite".equals(membership) && !"public".equals(str(room.stateContent("m.room.join_rules", ""), "join_rule"))) {
                throw new Refusal(403, "M_FORBIDDEN", "You are not invited to this room");
            }
            member(room, userId, userId, "join", null);
            return room.id;
        }
    }

    /** Invites a user into a room where the inviter is a member with the invite power level. */
    public void invite(String roomId, String inviter, String userId) {
        synchronized (lock) {
            MatrixRoom room = joinedRoom(roomId, inviter);
            if (room.powerLevel(inviter) < room.required("invite", null, false)) {
                throw new Refusal(403, "M_FORBIDDEN", "You may not invite users");
            }
            if (accounts.get(userId) == null) throw new Refusal(404, "M_NOT_FOUND", "Unknown user " + userId);
            if ("join".equals(room.membership(userId))) throw new Refusal(403, "M_FORBIDDEN", userId + " is already in the room");
            member(room, inviter, userId, "invite", null);
        }
    }

    /** A room made for the platform APIs (a channel, a friend's direct chat), with its invitations. */
    @Override
    public String createRoom(String creator, String name, String topic, boolean publicRoom, boolean direct, List<String> invitees) {
        JsonObject params = new JsonObject();
        params.addProperty("name", name);
        params.addProperty("topic", topic);
        params.addProperty("visibility", publicRoom ? "public" : "private");
        JsonObject creation = new JsonObject();
        if (direct) creation.addProperty("is_direct", true);
        params.add("creation_content", creation);
        String roomId = createRoom(creator, params);
        for (String invitee : invitees) invite(roomId, creator, invitee);
        return roomId;
    }

    @Override
    public void leave(String roomId, String userId) {
        synchronized (lock) {
            MatrixRoom room = room(roomId);
            String membership = room.membership(userId);
            if (!"join".equals(membership) && !"invite".equals(membership)) {
                throw new Refusal(403, "M_FORBIDDEN", "You are not in the room");
            }
            member(room, userId, userId, "leave", null);
        }
    }

    /** Sends an event into a room as a joined member would (as its client's send does). @return the event id */
    public String sendEvent(String roomId, String sender, String type, JsonObject content) {
        synchronized (lock) {
            return send(joinedRoom(roomId, sender), sender, type, content, null, null).id();
        }
    }

    /** Sets a room state event (state key "") as a joined member would, without the client's power check. @return the event id */
    public String sendState(String roomId, String sender, String type, JsonObject content) {
        synchronized (lock) {
            return send(joinedRoom(roomId, sender), sender, type, content, "", null).id();
        }
    }

    /** The room's events so far, in order (copies of what its clients get). */
    public List<JsonObject> events(String roomId) {
        synchronized (lock) {
            List<JsonObject> events = new ArrayList<>();
            for (Ev ev : room(roomId).events) events.add(ev.json.deepCopy());
            return events;
        }
    }

    /** The event the user's m.read receipt in the room points at, or null. */
    public String readReceipt(String roomId, String userId) {
        synchronized (lock) {
            Data receipt = room(roomId).receipts.get(userId);
            return receipt == null ? null : str(receipt.content, "event_id");
        }
    }

    /** The users whose typing notice in the room has not ended. */
    public List<String> typing(String roomId) {
        synchronized (lock) {
            List<String> users = new ArrayList<>();
            for (JsonElement user : room(roomId).typingUsers(System.currentTimeMillis())) users.add(user.getAsString());
            return users;
        }
    }

    /** The user's presence (online, unavailable, offline), or null while the user has none. */
    public String presence(String userId) {
        synchronized (lock) {
            Data status = presence.get(userId);
            return status == null ? null : str(status.content, "presence");
        }
    }

    /** The pushers the user has set (the bodies the user's clients set them with). */
    public List<JsonObject> pushers(String userId) {
        synchronized (lock) {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject pusher : pushers.values()) if (userId.equals(str(pusher, "user_id"))) mine.add(pusher.deepCopy());
            return mine;
        }
    }

    private Reply membership(Call call) {
        String action = call.group(1);
        String userId = call.account.userId;
        JsonObject body = body(call);
        if ("invite".equals(action)) {
            invite(call.group(0), userId, str(body, "user_id"));
            return Reply.ok(new JsonObject());
        }
        synchronized (lock) {
            MatrixRoom room = room(call.group(0));
            if ("leave".equals(action)) {
                leave(room.id, userId);
            } else {
                String target = str(body, "user_id");
                joinedRoom(room.id, userId);
                String membership = target == null ? null : room.membership(target);
                if (!"join".equals(membership) && !"invite".equals(membership)) {
                    throw new Refusal(403, "M_FORBIDDEN", target + " is not in the room");
                }
                if (room.powerLevel(userId) < room.required("kick", null, false) || room.powerLevel(userId) <= room.powerLevel(target)) {
                    throw new Refusal(403, "M_FORBIDDEN", "You may not kick " + target);
                }
                member(room, userId, target, "leave", str(body, "reason"));
            }
        }
        return Reply.ok(new JsonObject());
    }

    private Reply putState(Call call) {
        String userId = call.account.userId;
        String type = call.group(1);
        String stateKey = call.group(2) == null ? "" : call.group(2);
        synchronized (lock) {
            MatrixRoom room = joinedRoom(call.group(0), userId);
            if (room.powerLevel(userId) < room.required(null, type, true)) {
                throw new Refusal(403, "M_FORBIDDEN", "You may not change " + type);
            }
            return field("event_id", send(room, userId, type, body(call), stateKey, null).id());
        }
    }

    private Reply sendMessage(Call call) {
        String userId = call.account.userId;
        String type = call.group(1);
        synchronized (lock) {
            MatrixRoom room = joinedRoom(call.group(0), userId);
            String txn = transaction(call, call.group(2));
            String done = transactions.get(txn);
            if (done != null) return field("event_id", done);
            if (room.powerLevel(userId) < room.required(null, type, false)) {
                throw new Refusal(403, "M_FORBIDDEN", "You may not send " + type);
            }
            String eventId = send(room, userId, type, body(call), null, call.group(2)).id();
            transactions.put(txn, eventId);
            return field("event_id", eventId);
        }
    }

    private String transaction(Call call, String txnId) {
        Device device = device(call);
        return call.account.userId + "|" + (device == null ? "" : device.deviceId) + "|" + txnId;
    }

    /** Redacts an event: its content loses all but the keys the protocol keeps, and a redaction event follows. */
    private Reply redact(Call call) {
        String userId = call.account.userId;
        synchronized (lock) {
            MatrixRoom room = joinedRoom(call.group(0), userId);
            String txn = transaction(call, call.group(2));
            String done = transactions.get(txn);
            if (done != null) return field("event_id", done);
            Ev target = room.byId.get(call.group(1));
            if (target == null) throw new Refusal(404, "M_NOT_FOUND", "Unknown event");
            if (!userId.equals(target.sender()) && room.powerLevel(userId) < room.required("redact", null, false)) {
                throw new Refusal(403, "M_FORBIDDEN", "You may not redact this event");
            }
            Ev redaction = send(room, userId, "m.room.redaction", body(call), null, call.group(2));
            redaction.json.addProperty("redacts", target.id());
            MatrixRoom.prune(target.json);
            JsonObject unsigned = target.json.has("unsigned") ? target.json.getAsJsonObject("unsigned") : new JsonObject();
            unsigned.add("redacted_because", redaction.json.deepCopy());
            target.json.add("unsigned", unsigned);
            transactions.put(txn, redaction.id());
            return field("event_id", redaction.id());
        }
    }

    /** A page of the room's events from a token, backwards (newest first) or forwards, as far as the user may see. */
    private Reply messages(Call call) {
        String userId = call.account.userId;
        boolean backwards = !"f".equals(call.query.get("dir"));
        int limit = Math.max(1, Math.min(100, integer(queryJson(call), "limit", 10)));
        synchronized (lock) {
            MatrixRoom room = room(call.group(0));
            if (room.membership(userId) == null) throw new Refusal(403, "M_FORBIDDEN", "You are not in the room");
            // The "to" and "filter" query parameters are ignored. A homeserver stops the page at
            // "to" and applies the filter.
            String from = call.query.get("from");
            long fromPos = from == null ? (backwards ? position : 0) : since(from);
            List<Ev> visible = room.visibleTo(userId);
            List<Ev> chunk = new ArrayList<>();
            if (backwards) {
                for (int i = visible.size() - 1; i >= 0 && chunk.size() < limit; i--) if (visible.get(i).pos < fromPos) chunk.add(visible.get(i));
            } else {
                for (int i = 0; i < visible.size() && chunk.size() < limit; i++) if (visible.get(i).pos >= fromPos) chunk.add(visible.get(i));
            }
            long end = chunk.isEmpty() ? fromPos : backwards ? chunk.get(chunk.size() - 1).pos : chunk.get(chunk.size() - 1).pos + 1;
            JsonObject json = new JsonObject();
            json.addProperty("start", token(fromPos));
            json.addProperty("end", token(end));
            json.add("chunk", out(chunk, userId, System.currentTimeMillis()));
            return Reply.ok(json);
        }
    }

    /** An event with up to limit events around it, the tokens to paginate on from there, and the state at it. */
    private Reply context(Call call) {
        String userId = call.account.userId;
        int limit = Math.max(0, integer(queryJson(call), "limit", 10));
        synchronized (lock) {
            MatrixRoom room = room(call.group(0));
            List<Ev> visible = room.visibleTo(userId);
            int at = -1;
            for (int i = 0; i < visible.size(); i++) if (visible.get(i).id().equals(call.group(1))) at = i;
            if (at < 0) throw new Refusal(404, "M_NOT_FOUND", "Event not found");
            int beforeCount = limit / 2;
            List<Ev> before = new ArrayList<>();
            for (int i = at - 1; i >= 0 && before.size() < beforeCount; i--) before.add(visible.get(i));
            List<Ev> after = new ArrayList<>();
            for (int i = at + 1; i < visible.size() && after.size() < limit - beforeCount; i++) after.add(visible.get(i));
            Ev event = visible.get(at);
            long now = System.currentTimeMillis();
            JsonObject json = new JsonObject();
            json.add("event", out(event, userId, now));
            json.add("events_before", out(before, userId, now));
            json.add("events_after", out(after, userId, now));
            json.addProperty("start", token(before.isEmpty() ? event.pos : before.get(before.size() - 1).pos));
            json.addProperty("end", token((after.isEmpty() ? event.pos : after.get(after.size() - 1).pos) + 1));
            json.add("state", out(room.stateBefore(event.pos + 1), userId, now));
            return Reply.ok(json);
        }
    }

    private Reply readMarkers(Call call) {
        String userId = call.account.userId;
        JsonObject body = body(call);
        synchronized (lock) {
            MatrixRoom room = joinedRoom(call.group(0), userId);
            String fullyRead = str(body, "m.fully_read");
            if (fullyRead != null && room.byId.containsKey(fullyRead)) {
                JsonObject content = new JsonObject();
                content.addProperty("event_id", fullyRead);
                setRoomAccountData(room, userId, "m.fully_read", content);
            }
            String read = str(body, "m.read");
            if (read != null && room.byId.containsKey(read)) {
                JsonObject receipt = new JsonObject();
                receipt.addProperty("event_id", read);
                receipt.addProperty("ts", System.currentTimeMillis());
                room.receipts.put(userId, new Data(receipt, bump()));
            }
        }
        return Reply.ok(new JsonObject());
    }

    /** A typing notice, which ends by itself after its timeout. */
    private Reply typing(Call call) {
        String userId = self(call, call.group(1));
        JsonObject body = body(call);
        boolean typing = Boolean.parseBoolean(str(body, "typing"));
        long timeout = Math.max(1000, Math.min(120000, integer(body, "timeout", 30000)));
        synchronized (lock) {
            final MatrixRoom room = joinedRoom(call.group(0), userId);
            if (typing) {
                final long until = System.currentTimeMillis() + timeout;
                room.typing.put(userId, until);
                timer.schedule(() -> {
                    synchronized (lock) {
                        Long current = room.typing.get(userId);
                        if (current != null && current == until) {
                            room.typing.remove(userId);
                            room.typingPos = bump();
                        }
                    }
                }, timeout, TimeUnit.MILLISECONDS);
            } else {
                room.typing.remove(userId);
            }
            room.typingPos = bump();
        }
        return Reply.ok(new JsonObject());
    }

    private Reply tag(Call call) {
        String userId = self(call, call.group(0));
        String tag = call.group(2);
        synchronized (lock) {
            MatrixRoom room = room(call.group(1));
            if (room.membership(userId) == null) throw new Refusal(403, "M_FORBIDDEN", "You are not in the room");
            Map<String, Data> mine = room.accountData.get(userId);
            Data current = mine == null ? null : mine.get("m.tag");
            JsonObject tags = current == null ? new JsonObject() : current.content.getAsJsonObject("tags").deepCopy();
            if ("PUT".equals(call.method)) tags.add(tag, body(call));
            else tags.remove(tag);
            JsonObject content = new JsonObject();
            content.add("tags", tags);
            setRoomAccountData(room, userId, "m.tag", content);
        }
        return Reply.ok(new JsonObject());
    }

    private void setRoomAccountData(MatrixRoom room, String userId, String type, JsonObject content) {
        Map<String, Data> mine = room.accountData.get(userId);
        if (mine == null) {
            mine = new LinkedHashMap<>();
            room.accountData.put(userId, mine);
        }
        mine.put(type, new Data(content, bump()));
    }

    /** Sets a user's account data (m.direct, m.swan, ...); the user's syncs bring it. */
    public void setAccountData(String userId, String type, JsonObject content) {
        synchronized (lock) {
            Map<String, Data> mine = accountData.get(userId);
            if (mine == null) {
                mine = new LinkedHashMap<>();
                accountData.put(userId, mine);
            }
            mine.put(type, new Data(content, bump()));
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // push rules and pushers

    private static final String DEFAULT_RULES = "{\"global\":{"
            + "\"override\":[{\"rule_id\":\".m.rule.master\",\"default\":true,\"enabled\":false,\"conditions\":[],\"actions\":[\"dont_notify\"]},"
            + "{\"rule_id\":\".m.rule.suppress_notices\",\"default\":true,\"enabled\":true,\"conditions\":[{\"kind\":\"event_match\","
            + "\"key\":\"content.msgtype\",\"pattern\":\"m.notice\"}],\"actions\":[\"dont_notify\"]}],"
            + "\"content\":[{\"rule_id\":\".m.rule.contains_user_name\",\"default\":true,\"enabled\":true,\"pattern\":\"%s\","
            + "\"actions\":[\"notify\",{\"set_tweak\":\"sound\",\"value\":\"default\"},{\"set_tweak\":\"highlight\"}]}],"
            + "\"room\":[],\"sender\":[],"
            + "\"underride\":[{\"rule_id\":\".m.rule.room_one_to_one\",\"default\":true,\"enabled\":true,\"conditions\":[{\"kind\":"
            + "\"room_member_count\",\"is\":\"2\"},{\"kind\":\"event_match\",\"key\":\"type\",\"pattern\":\"m.room.message\"}],"
            + "\"actions\":[\"notify\",{\"set_tweak\":\"sound\",\"value\":\"default\"}]},"
            + "{\"rule_id\":\".m.rule.message\",\"default\":true,\"enabled\":true,\"conditions\":[{\"kind\":\"event_match\","
            + "\"key\":\"type\",\"pattern\":\"m.room.message\"}],\"actions\":[\"notify\"]}]}}";

    /** The user's push rules (the server's defaults until the user changes them), kept as m.push_rules account data. */
    private JsonObject pushRules(String userId) {
        synchronized (lock) {
            Map<String, Data> mine = accountData.get(userId);
            Data rules = mine == null ? null : mine.get("m.push_rules");
            if (rules != null) return rules.content;
            String localpart = userId.substring(1, userId.contains(":") ? userId.indexOf(':') : userId.length());
            // The defaults are a short subset: master, suppress_notices, contains_user_name,
            // room_one_to_one and message. A homeserver's defaults also include rules such as
            // invite_for_me, member_event, contains_display_name, roomnotif, call and encrypted.
            JsonObject defaults = JsonParser.parseString(String.format(Locale.ROOT, DEFAULT_RULES, localpart)).getAsJsonObject();
            setAccountData(userId, "m.push_rules", defaults);
            return defaults;
        }
    }

    /** Adds or replaces a rule (PUT), sets its enabled flag or actions, or deletes it (DELETE). */
    private Reply pushRule(Call call) {
        String userId = call.account.userId;
        String kind = call.group(0);
        String ruleId = call.group(1);
        String attribute = call.groups.size() > 2 ? call.group(2) : null;
        JsonObject body = body(call);
        synchronized (lock) {
            JsonObject rules = pushRules(userId).deepCopy();
            JsonArray list = rules.getAsJsonObject("global").getAsJsonArray(kind);
            if (list == null) throw new Refusal(400, "M_INVALID_PARAM", "Unknown rule kind " + kind);
            int at = -1;
            for (int i = 0; i < list.size(); i++) {
                if (ruleId.equals(str(list.get(i).getAsJsonObject(), "rule_id"))) at = i;
            }
            if ("DELETE".equals(call.method) || attribute != null) {
                if (at < 0) throw new Refusal(404, "M_NOT_FOUND", "Unknown rule " + ruleId);
                if ("DELETE".equals(call.method)) list.remove(at);
                else list.get(at).getAsJsonObject().add(attribute, body.get(attribute));
            } else {
                JsonObject rule = new JsonObject();
                rule.addProperty("rule_id", ruleId);
                rule.addProperty("default", false);
                rule.addProperty("enabled", true);
                rule.add("actions", body.has("actions") ? body.get("actions") : new JsonArray());
                if (body.has("conditions")) rule.add("conditions", body.get("conditions"));
                if (body.has("pattern")) rule.add("pattern", body.get("pattern"));
                // The "before" and "after" query parameters are ignored: a new rule always goes
                // first in its kind, and a replaced one keeps its place. A homeserver positions a
                // new rule relative to the rule those parameters name.
                if (at >= 0) list.set(at, rule);
                else {
                    JsonArray ordered = new JsonArray();
                    ordered.add(rule);
                    ordered.addAll(list);
                    rules.getAsJsonObject("global").add(kind, ordered);
                }
            }
            setAccountData(userId, "m.push_rules", rules);
        }
        return Reply.ok(new JsonObject());
    }

    /** Adds, replaces or (kind null) removes a pusher; without append, the same push key leaves the other users. */
    private Reply setPusher(Call call) {
        JsonObject body = body(call);
        String key = str(body, "app_id") + "|" + str(body, "pushkey");
        synchronized (lock) {
            if (str(body, "kind") == null) {
                JsonObject pusher = pushers.get(key + "|" + call.account.userId);
                if (pusher != null) pushers.remove(key + "|" + call.account.userId);
                return Reply.ok(new JsonObject());
            }
            if (!Boolean.parseBoolean(str(body, "append"))) {
                pushers.keySet().removeIf(k -> k.startsWith(key + "|"));
            }
            JsonObject pusher = body.deepCopy();
            pusher.addProperty("user_id", call.account.userId);
            pushers.put(key + "|" + call.account.userId, pusher);
        }
        return Reply.ok(new JsonObject());
    }

    // ---------------------------------------------------------------------------------------------------------------
    // searches and reports

    private Reply searchUsers(Call call) {
        JsonObject body = body(call);
        String term = str(body, "search_term") == null ? "" : str(body, "search_term").toLowerCase(Locale.ROOT);
        int limit = integer(body, "limit", 10);
        JsonArray results = new JsonArray();
        boolean limited = false;
        for (Accounts.Account account : accounts.all()) {
            String name = account.displayName == null ? "" : account.displayName.toLowerCase(Locale.ROOT);
            if (!account.userId.toLowerCase(Locale.ROOT).contains(term) && !name.contains(term)) continue;
            if (results.size() >= limit) {
                limited = true;
                break;
            }
            JsonObject user = new JsonObject();
            user.addProperty("user_id", account.userId);
            user.addProperty("display_name", account.displayName);
            user.addProperty("avatar_url", account.avatarUrl);
            results.add(user);
        }
        JsonObject json = new JsonObject();
        json.addProperty("limited", limited);
        json.add("results", results);
        return Reply.ok(json);
    }

    /** Whether a message is of a kind a search asks: "" for all, "text", "file", "url", "media" (images and videos)... */
    private static boolean ofKind(String kinds, String msgtype) {
        if (kinds == null || kinds.trim().isEmpty()) return true;
        for (String kind : kinds.split(",")) {
            kind = kind.trim();
            if (kind.equals(msgtype) || ("m." + kind).equals(msgtype)
                    || ("media".equals(kind) && ("m.image".equals(msgtype) || "m.video".equals(msgtype)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String text, String term) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(term);
    }

    private static boolean listed(String list, String value) {
        if (list == null || list.trim().isEmpty()) return true;
        for (String item : list.split(",")) if (item.trim().equals(value)) return true;
        return false;
    }

    /** The messages the user may see in the rooms, oldest first. */
    private List<Ev> messagesOf(String userId, String roomIds) {
        List<Ev> found = new ArrayList<>();
        for (MatrixRoom room : rooms.values()) {
            if (room.membership(userId) == null || !listed(roomIds, room.id)) continue;
            for (Ev ev : room.visibleTo(userId)) {
                if ("m.room.message".equals(ev.type()) && str(ev.content(), "msgtype") != null) found.add(ev);
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(a.pos, b.pos));
        return found;
    }

    /** Sends a message event into a room as a joined member (for seeding a room's history). @return the event id */
    public String sendMessage(String roomId, String sender, JsonObject content) {
        synchronized (lock) {
            return send(joinedRoom(roomId, sender), sender, "m.room.message", content, null, null).id();
        }
    }

    @Override
    public List<Map<String, Object>> searchMessages(String userId, String key) {
        String term = key == null ? "" : key.toLowerCase(Locale.ROOT);
        Map<String, Map<String, Object>> byRoom = new LinkedHashMap<>();
        synchronized (lock) {
            List<Ev> found = messagesOf(userId, null);
            for (int i = found.size() - 1; i >= 0; i--) {
                Ev ev = found.get(i);
                String body = str(ev.content(), "body");
                if (term.isEmpty() || !contains(body, term)) continue;
                String roomId = MatrixRoom.string(ev.json, "room_id");
                Map<String, Object> hit = byRoom.get(roomId);
                if (hit == null) {
                    hit = new LinkedHashMap<>();
                    hit.put("roomId", roomId);
                    hit.put("eventId", ev.id());
                    hit.put("message", body);
                    hit.put("count", 0);
                    hit.put("highlights", Collections.singletonList(key));
                    byRoom.put(roomId, hit);
                }
                hit.put("count", (Integer) hit.get("count") + 1);
            }
        }
        return new ArrayList<>(byRoom.values());
    }

    /** The items of a JSON list as a comma-separated list (as the fork's searches send them), or null. */
    private static String joined(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonArray()) return null;
        StringBuilder list = new StringBuilder();
        for (JsonElement item : json.getAsJsonArray(key)) list.append(list.length() == 0 ? "" : ",").append(item.getAsString());
        return list.toString();
    }

    /**
     * A page of the messages that match, newest first: {results, count, next_batch}; the page ends at the limit and
     * begins below the position the call's next_batch gives. Each result is what {@code result} makes of the event.
     */
    private JsonObject page(Call call, String roomIds, int limit, Predicate<Ev> match, Function<JsonObject, JsonObject> result) {
        String userId = call.account.userId;
        long before = call.query.get("next_batch") == null || call.query.get("next_batch").isEmpty()
                ? Long.MAX_VALUE : since(call.query.get("next_batch"));
        JsonArray results = new JsonArray();
        int count = 0;
        String next = null;
        long lastPos = 0;
        synchronized (lock) {
            List<Ev> found = messagesOf(userId, roomIds);
            long now = System.currentTimeMillis();
            for (int i = found.size() - 1; i >= 0; i--) {
                Ev ev = found.get(i);
                if (!match.test(ev)) continue;
                count++;
                if (ev.pos >= before) continue;
                if (results.size() < limit) {
                    results.add(result.apply(out(ev, userId, now)));
                    lastPos = ev.pos;
                } else if (next == null) {
                    next = token(lastPos);
                }
            }
        }
        JsonObject events = new JsonObject();
        events.add("results", results);
        events.addProperty("count", count);
        events.addProperty("next_batch", next);
        return events;
    }

    /**
     * The search of the protocol (room_events): the messages with the text in their body or file name, of the rooms
     * and senders of the filter, of its types (event types or msgtypes), only those with a url when contains_url
     * says so; newest first, a page of the filter's limit.
     */
    private Reply search(Call call) {
        // order_by, keys, event_context and groupings in the request are ignored. Matches always
        // come newest first, and they are found in body and filename, whereas a homeserver can
        // order by rank and limit the search to the requested keys.
        JsonObject categories = body(call).has("search_categories") ? body(call).getAsJsonObject("search_categories") : new JsonObject();
        JsonObject params = categories.has("room_events") ? categories.getAsJsonObject("room_events") : new JsonObject();
        String term = str(params, "search_term") == null ? "" : str(params, "search_term").toLowerCase(Locale.ROOT);
        JsonObject filter = params.has("filter") && params.get("filter").isJsonObject() ? params.getAsJsonObject("filter") : new JsonObject();
        boolean withUrl = filter.has("contains_url") && filter.get("contains_url").getAsBoolean();
        String types = joined(filter, "types");
        String senders = joined(filter, "senders");
        JsonObject events = page(call, joined(filter, "rooms"), Math.max(1, integer(filter, "limit", 10)), ev -> {
            JsonObject content = ev.content();
            return listed(senders, ev.sender())
                    && (listed(types, ev.type()) || listed(types, str(content, "msgtype")))
                    && (!withUrl || content.has("url") || content.has("file"))
                    && (contains(str(content, "body"), term) || contains(str(content, "filename"), term));
        }, event -> {
            JsonObject result = new JsonObject();
            // Every result gets the same rank, 1.0, rather than a relevance score.
            result.addProperty("rank", 1.0);
            result.add("result", event);
            return result;
        });
        JsonArray highlights = new JsonArray();
        for (String word : term.trim().split("\\s+")) if (!word.isEmpty()) highlights.add(word);
        events.add("highlights", highlights);
        JsonObject answer = new JsonObject();
        answer.add("room_events", events);
        JsonObject json = new JsonObject();
        json.add("search_categories", answer);
        return Reply.ok(json);
    }

    /** The messages with the text in their body or file name, of the rooms, senders and kinds, newest first. */
    private Reply advanceSearch(Call call) {
        JsonObject body = body(call);
        String term = str(body, "search_term") == null ? "" : str(body, "search_term").toLowerCase(Locale.ROOT);
        JsonObject filter = body.has("filter") && body.get("filter").isJsonObject() ? body.getAsJsonObject("filter") : new JsonObject();
        JsonObject events = page(call, str(filter, "rooms"), Math.max(1, integer(filter, "limit", 10)), ev -> {
            JsonObject content = ev.content();
            return listed(str(filter, "senders"), ev.sender()) && ofKind(str(filter, "types"), str(content, "msgtype"))
                    && (contains(str(content, "body"), term) || contains(str(content, "filename"), term));
        }, result -> {
            JsonArray highlights = new JsonArray();
            if (!term.isEmpty()) highlights.add(term);
            result.add("highlights", highlights);
            return result;
        });
        JsonObject categories = new JsonObject();
        categories.add("room_events", events);
        JsonObject json = new JsonObject();
        json.add("search_categories", categories);
        return Reply.ok(json);
    }

    /**
     * The number of messages of each day up to a day (start_time, yyyy-MM-dd), oldest day first, with the first
     * message of each day. The room and the sender come from room_id and user_id, each naming either by its sigil.
     */
    private Reply dailyCount(Call call) {
        String userId = call.account.userId;
        JsonObject body = body(call);
        String roomId = null;
        String sender = null;
        for (String id : new String[]{str(body, "room_id"), str(body, "user_id")}) {
            if (id != null && id.startsWith("!")) roomId = id;
            if (id != null && id.startsWith("@")) sender = id;
        }
        String last = str(body, "start_time");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        Map<String, JsonObject> days = new TreeMap<>();
        synchronized (lock) {
            for (Ev ev : messagesOf(userId, roomId)) {
                if (sender != null && !sender.equals(ev.sender())) continue;
                String date = day.format(new Date(ev.json.get("origin_server_ts").getAsLong()));
                if (last != null && !last.isEmpty() && date.compareTo(last) > 0) continue;
                JsonObject result = days.get(date);
                if (result == null) {
                    result = new JsonObject();
                    result.addProperty("date", date);
                    result.addProperty("count", 0);
                    result.addProperty("first_event_id", ev.id());
                    days.put(date, result);
                }
                result.addProperty("count", result.get("count").getAsInt() + 1);
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject result : days.values()) list.add(result);
        return Reply.ok(list);
    }

    /**
     * The messages of a kind next to an event, as the only caller sends the request: since_id holds the kind
     * ("media"), before the event id and after the direction ("up" for older, "down" for newer); both lists oldest first.
     */
    private Reply contextMore(Call call) {
        String userId = call.account.userId;
        JsonObject body = body(call);
        String kind = str(body, "since_id");
        String eventId = str(body, "before");
        boolean up = "up".equals(str(body, "after"));
        int limit = Math.max(1, integer(body, "limit", 10));
        JsonArray upEvents = new JsonArray();
        JsonArray downEvents = new JsonArray();
        boolean finished;
        synchronized (lock) {
            room(str(body, "room_id"));
            List<Ev> found = new ArrayList<>();
            int at = -1;
            for (Ev ev : messagesOf(userId, str(body, "room_id"))) {
                if (ev.id().equals(eventId)) at = found.size();
                if (ev.id().equals(eventId) || ofKind(kind, str(ev.content(), "msgtype"))) found.add(ev);
            }
            if (at < 0) throw new Refusal(404, "M_NOT_FOUND", "Event not found");
            long now = System.currentTimeMillis();
            int from = up ? Math.max(0, at - limit) : at + 1;
            int to = up ? at : Math.min(found.size(), at + 1 + limit);
            for (Ev ev : found.subList(from, to)) (up ? upEvents : downEvents).add(out(ev, userId, now));
            finished = up ? from == 0 : to == found.size();
        }
        JsonObject json = new JsonObject();
        json.add("up_events", upEvents);
        json.add("down_events", downEvents);
        json.addProperty("up_finished", up && finished);
        json.addProperty("down_finished", !up && finished);
        return Reply.ok(json);
    }

    /** Keeps the depth ranges of a room's history that a client did not get. */
    private Reply reportMissEvent(Call call) {
        synchronized (lock) {
            List<JsonElement> reports = missedDepths.get(call.account.userId);
            if (reports == null) {
                reports = new ArrayList<>();
                missedDepths.put(call.account.userId, reports);
            }
            reports.add(body(call).get("depth"));
        }
        return Reply.ok(new JsonObject());
    }

    /** The app is in the foreground (1) or the background (2): the user is online or away. */
    private Reply reportForegroundState(Call call) {
        boolean background = integer(body(call), "state", 1) != 1;
        synchronized (lock) {
            Device device = device(call);
            if (device != null) device.background = background;
            active(call.account.userId, background);
        }
        return Reply.ok(new JsonObject());
    }

    /** TURN credentials in the TURN REST form (user "expiry:user id", password its HMAC); no TURN server is run here. */
    private Reply turnServer(Call call) throws Exception {
        long ttl = 86400;
        String username = (System.currentTimeMillis() / 1000 + ttl) + ":" + call.account.userId;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(turnSecret, "HmacSHA1"));
        JsonObject json = new JsonObject();
        json.addProperty("username", username);
        json.addProperty("password", Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8))));
        json.add("uris", new JsonArray());
        json.addProperty("ttl", ttl);
        return Reply.ok(json);
    }

    /** The rooms created public: {chunk, total_room_count_estimate, next_batch}; limit, since and filter.generic_search_term. */
    public JsonObject publicRooms(JsonObject params) {
        JsonObject filter = params.has("filter") && params.get("filter").isJsonObject() ? params.getAsJsonObject("filter") : null;
        String term = str(filter, "generic_search_term") == null ? "" : str(filter, "generic_search_term").toLowerCase(Locale.ROOT);
        int limit = integer(params, "limit", 0);
        int offset = (int) since(str(params, "since"));
        List<JsonObject> all = new ArrayList<>();
        synchronized (lock) {
            for (MatrixRoom room : rooms.values()) {
                if (!room.published) continue;
                String name = str(room.stateContent("m.room.name", ""), "name");
                String topic = str(room.stateContent("m.room.topic", ""), "topic");
                if (!((name == null ? "" : name) + " " + (topic == null ? "" : topic)).toLowerCase(Locale.ROOT).contains(term)) continue;
                JsonObject entry = new JsonObject();
                entry.addProperty("room_id", room.id);
                entry.addProperty("name", name);
                entry.addProperty("topic", topic);
                entry.addProperty("avatar_url", str(room.stateContent("m.room.avatar", ""), "url"));
                entry.addProperty("num_joined_members", room.members("join").size());
                entry.addProperty("world_readable", "world_readable".equals(str(room.stateContent("m.room.history_visibility", ""), "history_visibility")));
                // guest_can_join is always false, and no canonical_alias or join_rule is listed.
                // The "server" parameter is ignored, since only this server's rooms exist.
                entry.addProperty("guest_can_join", false);
                all.add(entry);
            }
        }
        int to = limit > 0 ? Math.min(all.size(), offset + limit) : all.size();
        JsonArray chunk = new JsonArray();
        for (JsonObject entry : all.subList(Math.min(offset, to), to)) chunk.add(entry);
        JsonObject json = new JsonObject();
        json.add("chunk", chunk);
        json.addProperty("total_room_count_estimate", all.size());
        if (to < all.size()) json.addProperty("next_batch", token(to));
        return json;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // media

    /** Keeps an upload (with the message fields the net disk upload sends along) under mxc://server/id. */
    private Reply upload(Call call) {
        slow(call.query.get("filename"));
        String type = call.header("Content-Type") == null ? "application/octet-stream" : call.header("Content-Type");
        String id = randomId(24);
        synchronized (lock) {
            media.put(id, new Media(call.body, type, call.query.get("filename"), call.account.userId, new LinkedHashMap<>(call.query)));
        }
        String mxcUri = "mxc://" + serverName + "/" + id;
        // a net disk upload (the message's fields go along; a thumbnail is not a file of its own)
        NetDiskApi netDisk = server.service(NetDiskApi.class);
        if (netDisk != null && call.query.get("msgtype") != null && !"true".equals(call.query.get("thumbnail"))
                && netDisk.addUpload(call.account.userId, call.query, mxcUri, call.body.length) == null) {
            return Reply.error(406, "FC_SPACE_FULL", "空间不足");
        }
        return field("content_uri", mxcUri);
    }

    private void slow(String filename) {
        Long millis = filename == null ? null : slowMedia.get(filename);
        if (millis == null) return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The bytes of an upload of this server (mxc://server/id), or null. */
    @Override
    public byte[] media(String mxcUri) {
        String prefix = "mxc://" + serverName + "/";
        if (mxcUri == null || !mxcUri.startsWith(prefix)) return null;
        synchronized (lock) {
            Media found = media.get(mxcUri.substring(prefix.length()));
            return found == null ? null : found.bytes;
        }
    }

    @Override
    public String copyMedia(String mxcUri, String owner) {
        String prefix = "mxc://" + serverName + "/";
        if (mxcUri == null || !mxcUri.startsWith(prefix)) return null;
        synchronized (lock) {
            Media found = media.get(mxcUri.substring(prefix.length()));
            if (found == null) return null;
            String id = randomId(24);
            media.put(id, new Media(found.bytes, found.contentType, found.filename, owner, found.params));
            return prefix + id;
        }
    }

    /** A media as uploaded; a thumbnail is an image scaled (or cropped) to fit the asked size. */
    private Reply download(Call call) {
        Media found;
        synchronized (lock) {
            // Media of any other server name answers 404. A homeserver fetches remote media over
            // federation.
            found = serverName.equals(call.group(0)) ? media.get(call.group(1)) : null;
        }
        if (found == null) throw new Refusal(404, "M_NOT_FOUND", "Unknown media");
        slow(found.filename);
        if (call.path.startsWith(MEDIA + "/thumbnail/")) {
            JsonObject query = queryJson(call);
            Reply thumbnail = thumbnail(found, integer(query, "width", 0), integer(query, "height", 0), call.query.get("method"));
            if (thumbnail != null) return thumbnail;
        }
        return new Reply(200, found.bytes, found.contentType);
    }

    private static Reply thumbnail(Media found, int width, int height, String method) {
        BufferedImage source;
        try {
            source = ImageIO.read(new ByteArrayInputStream(found.bytes));
        } catch (IOException e) {
            return null;
        }
        if (source == null || width <= 0 || height <= 0) return null;
        boolean crop = "crop".equals(method);
        double scale = crop ? Math.max((double) width / source.getWidth(), (double) height / source.getHeight())
                : Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
        if (scale >= 1) return null;
        int scaledWidth = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int scaledHeight = Math.max(1, (int) Math.round(source.getHeight() * scale));
        int outWidth = crop ? Math.min(width, scaledWidth) : scaledWidth;
        int outHeight = crop ? Math.min(height, scaledHeight) : scaledHeight;
        boolean png = "image/png".equals(found.contentType);
        BufferedImage image = new BufferedImage(outWidth, outHeight, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, (outWidth - scaledWidth) / 2, (outHeight - scaledHeight) / 2, scaledWidth, scaledHeight, null);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, png ? "png" : "jpg", bytes);
        } catch (IOException e) {
            return null;
        }
        return new Reply(200, bytes.toByteArray(), png ? "image/png" : "image/jpeg");
    }
}
