// Stand-in for the platform's app stores, which no registry serves: the web-app store under apiURL + "/api/v1/"
// (finstore apps, installs, click statistics; widget tags) and the applet store under appletApiURL + its prefix
// (mop-open-api: all applets, search, a user's collected applets, collect and cancel, each request signed with the
// app's applet secret), with the applet runtime's base-library info, applet info (runtime/applet/{appId}, for a
// known SDK key), the files they point to (runtime/files/{name}) and its APM reports.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

import static stubserver.PlatformApi.PREFIX;
import static stubserver.PlatformApi.intParam;
import static stubserver.PlatformApi.map;
import static stubserver.PlatformApi.slice;
import static stubserver.PlatformApi.status;
import static stubserver.PlatformApi.str;

public class AppletStoreApi {

    final StubServer server;
    /** The store's web apps, bots and applets as the store lists them (FinStoreApp JSON: appId, name, appType, ...). */
    public final List<JsonObject> apps = new CopyOnWriteArrayList<>();
    /** userId -> the store apps the user installed. */
    final Map<String, Set<String>> installed = new ConcurrentHashMap<>();
    /** The applets of the applet store (appId, name, logo, appType, desc, version, sequence, createTime). */
    public final List<JsonObject> applets = new CopyOnWriteArrayList<>();
    /** userId -> the applets the user collected. */
    final Map<String, Set<String>> collected = new ConcurrentHashMap<>();
    /** The applet SDK keys the store knows, with their secrets (the app's appletAppKey and appletAppSecret). */
    public final Map<String, String> sdkKeys = new ConcurrentHashMap<>();
    /** The applet runtime's newest base library ({version, downUrl, sequence}), or null when none is published. */
    public JsonObject basicPack;
    /** The runtime's downloadable files (base libraries, applet packages) by name, served under runtime/files/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> widgetTags = new CopyOnWriteArrayList<>();
    public final List<JsonElement> apmReports = new CopyOnWriteArrayList<>();

    AppletStoreApi(StubServer server) {
        this.server = server;
    }

    void register() {
        String p = PREFIX;
        server.route("GET", p + "finstore/apps", call -> {
            String me = call.account.userId;
            boolean mine = Boolean.parseBoolean(call.query.get("isOwner")) || Boolean.parseBoolean(call.query.get("scope"));
            JsonObject query = parse(call.query.get("query"));
            String searchText = call.query.get("searchText");
            List<Object> list = new ArrayList<>();
            for (JsonObject app : apps) {
                String appId = str(app, "appId");
                if (mine && !installed.getOrDefault(me, Collections.emptySet()).contains(appId)) continue;
                if (!matchesQuery(app, query)) continue;
                if (searchText != null && !searchText.isEmpty()
                        && !String.valueOf(str(app, "name")).toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT))) continue;
                JsonObject copy = app.deepCopy();
                copy.addProperty("installed", installed.getOrDefault(me, Collections.emptySet()).contains(appId));
                list.add(copy);
            }
            int size = intParam(call, "pageSize", 1000);
            int from = Math.min(list.size(), Math.max(0, intParam(call, "pageNo", 0)) * size);
            return Reply.ok(map("list", slice(list, from, from + size), "total", list.size()));
        });
        server.route("POST", p + "finstore/ownership/install", call -> {
            String appId = str(call.json(), "appId");
            if (app(appId) == null) return Reply.error(404, "FC_NOT_FOUND", "no such app");
            installed.computeIfAbsent(call.account.userId, k -> ConcurrentHashMap.newKeySet()).add(appId);
            return Reply.ok(map("appId", appId, "installed", true));
        });
        server.route("POST", p + "finstore/ownership/uninstall", call -> {
            String appId = str(call.json(), "appId");
            Set<String> mine = installed.get(call.account.userId);
            return status(mine != null && mine.remove(appId) ? 200 : 404);
        });
        server.open("GET", p + "widget/client/widgets/all_tags", call -> Reply.ok(widgetTags));

        // the applet store: any prefix (appletApiPrefix), signed requests
        server.open("GET", ".*/mop-open-api/app/all", call -> signed(call, () -> page(applets)));
        server.open("GET", ".*/mop-open-api/app/search", call -> signed(call, () -> {
            String key = String.valueOf(call.query.get("searchTxt")).toLowerCase(Locale.ROOT);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject applet : applets) {
                if ((str(applet, "name") + " " + str(applet, "desc")).toLowerCase(Locale.ROOT).contains(key)) found.add(applet);
            }
            return page(found);
        }));
        server.open("GET", ".*/mop-open-api/app/selfCollect", call -> signed(call, () -> {
            Set<String> mine = collected.getOrDefault(String.valueOf(call.query.get("userId")), Collections.emptySet());
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject applet : applets) if (mine.contains(str(applet, "appId"))) list.add(applet);
            return page(list);
        }));
        server.open("PUT", ".*/mop-open-api/app/collect", call -> signed(call, () -> collect(call, true)));
        server.open("PUT", ".*/mop-open-api/app/cancelCollect", call -> signed(call, () -> collect(call, false)));

        // the applet runtime
        server.open("GET", ".*/runtime/latest-basic-pack", call -> Reply.ok(map("errcode", "OK", "error", "", "data", basicPack)));
        server.open("GET", ".*/runtime/applet/([^/]+)", call -> {
            if (!sdkKeys.containsKey(String.valueOf(call.header("mop-sdk-key")))) return Reply.error(401, "FC_UNKNOWN_SDK_KEY", "未知的 sdkKey");
            JsonObject applet = null;
            for (JsonObject a : applets) if (call.group(0).equals(str(a, "appId"))) applet = a;
            if (applet == null) return Reply.error(404, "FC_NOT_FOUND", "no such applet");
            return Reply.ok(map("errcode", "OK", "error", "", "data", applet));
        });
        server.open("GET", ".*/runtime/files/(.+)", call -> {
            byte[] file = files.get(call.group(0));
            return file == null ? Reply.error(404, "FC_NOT_FOUND", "no such file") : new Reply(200, file, "application/zip");
        });
        server.open("POST", ".*/runtime/data-report/apm/private", call -> {
            apmReports.add(call.json());
            return Reply.ok(map("errcode", "OK", "error", "", "data", null));
        });
    }

    JsonObject app(String appId) {
        for (JsonObject app : apps) if (appId != null && appId.equals(str(app, "appId"))) return app;
        return null;
    }

    /** The query holds fields an app must have: a string field equals, or is one of a list field's values. */
    static boolean matchesQuery(JsonObject app, JsonObject query) {
        for (Map.Entry<String, JsonElement> e : query.entrySet()) {
            if (!e.getValue().isJsonPrimitive()) continue;
            String wanted = e.getValue().getAsString();
            JsonElement have = app.get(e.getKey());
            if (have == null || have.isJsonNull()) return false;
            if (have.isJsonArray()) {
                boolean found = false;
                for (JsonElement v : have.getAsJsonArray()) found |= v.isJsonPrimitive() && v.getAsString().equals(wanted);
                if (!found) return false;
            } else if (!have.isJsonPrimitive() || !have.getAsString().equals(wanted)) {
                return false;
            }
        }
        return true;
    }

    Reply collect(Call call, boolean add) throws Exception {
        JsonElement body = call.json();
        String userId = str(body, "userId");
        String appId = str(body, "appId");
        String secret = sdkKeys.get(String.valueOf(call.header("mop-sdk-key")));
        String content = "appId=" + appId + "&timestamp=" + str(body, "timestamp") + "&userId=" + userId + "&uuid=" + str(body, "uuid")
                + "&secret=" + secret;
        if (!md5(content).equals(str(body, "sign"))) return Reply.error(401, "FC_BAD_SIGN", "签名错误");
        if (userId == null || appId == null) return Reply.error(400, "FC_BAD_REQUEST", "no user or applet");
        Set<String> mine = collected.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
        if (add) mine.add(appId);
        else mine.remove(appId);
        return Reply.ok(map("data", map()));
    }

    static Reply page(List<JsonObject> list) {
        return Reply.ok(map("data", map("list", list)));
    }

    interface Answer {
        Reply get() throws Exception;
    }

    /** Answers a request of a known SDK key whose query `sign` is the MD5 of its sorted parameters and the key's secret. */
    Reply signed(Call call, Answer answer) throws Exception {
        String secret = sdkKeys.get(String.valueOf(call.header("mop-sdk-key")));
        if (secret == null) return Reply.error(401, "FC_UNKNOWN_SDK_KEY", "未知的 sdkKey");
        TreeMap<String, String> params = new TreeMap<>(call.query);
        String sign = params.remove("sign");
        List<String> pairs = new ArrayList<>();
        params.forEach((k, v) -> pairs.add(k + "=" + v));
        pairs.sort(null);
        if (sign == null || !md5(String.join("&", pairs) + "&secret=" + secret).equals(sign)) {
            return Reply.error(401, "FC_BAD_SIGN", "签名错误");
        }
        return answer.get();
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest)).toUpperCase(Locale.ROOT);
    }

    static JsonObject parse(String json) {
        try {
            JsonElement e = json == null || json.isEmpty() ? null : JsonParser.parseString(json);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }
}
