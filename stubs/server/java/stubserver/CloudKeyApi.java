// Stand-in for the platform's cloud key backup under apiURL + "/api/v1/finchat-control/" (a user's key-backup
// password hash, the switch that turns the backup on, and the exported room keys it keeps), which no registry serves.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

import static stubserver.PlatformApi.PREFIX;
import static stubserver.PlatformApi.map;
import static stubserver.PlatformApi.status;
import static stubserver.PlatformApi.str;

public class CloudKeyApi {

    final StubServer server;
    /** userId -> the hash of the backup password, set when the backup is opened. */
    final Map<String, String> hashes = new ConcurrentHashMap<>();
    /** userId -> the exported keys (encrypted by the app with the password). */
    final Map<String, byte[]> keys = new ConcurrentHashMap<>();

    CloudKeyApi(StubServer server) {
        this.server = server;
    }

    void register() {
        String p = PREFIX + "finchat-control/";
        server.route("POST", p + "cloudKey/open", call -> {
            String hash = hash(call.json(), call.account.userId);
            if (hash == null) return Reply.error(400, "FC_BAD_REQUEST", "no password");
            hashes.put(call.account.userId, hash);
            return status(200);
        });
        server.route("GET", p + "cloudKey/query/state", call ->
                Reply.ok(map("open", hashes.containsKey(String.valueOf(call.query.get("userId"))) ? "yes" : "no")));
        server.route("POST", p + "userPwdHash/check", call -> {
            String hash = hash(call.json(), call.account.userId);
            String kept = hashes.get(call.account.userId);
            if (kept == null) return Reply.error(404, "FC_NOT_FOUND", "云端密钥未开启");
            return kept.equals(hash) ? status(200) : Reply.error(400, "1005", "密码错误");
        });
        server.route("PUT", p + "userPwdHash/modify", call -> {
            JsonElement body = call.json();
            String me = call.account.userId;
            String kept = hashes.get(me);
            if (kept == null) return Reply.error(404, "FC_NOT_FOUND", "云端密钥未开启");
            if (!kept.equals(str(body, "OldUserPwdHash"))) return Reply.error(400, "1005", "密码错误");
            String next = str(body, "NewUserPwdHash");
            if (next == null || next.isEmpty()) return Reply.error(400, "FC_BAD_REQUEST", "no password");
            hashes.put(me, next);
            return status(200);
        });
        server.route("POST", p + "cloudKey/upload/([^/]+)/([^/]+)", call -> {
            Reply refused = owner(call, call.group(0), call.group(1));
            if (refused != null) return refused;
            keys.put(call.group(0), call.body);
            return status(200);
        });
        server.route("GET", p + "cloudKey/download", call -> {
            String userId = String.valueOf(call.query.get("userId"));
            Reply refused = owner(call, userId, call.query.get("userPwdHash"));
            if (refused != null) return refused;
            byte[] bytes = keys.get(userId);
            return bytes == null ? Reply.error(404, "FC_NOT_FOUND", "没有云端密钥") : new Reply(200, bytes, "text/plain");
        });
    }

    /** Refuses a request for another user's keys, or with a wrong password hash. */
    Reply owner(Call call, String userId, String hash) {
        if (!call.account.userId.equals(userId)) return Reply.error(403, "FC_FORBIDDEN", "not yours");
        String kept = hashes.get(userId);
        if (kept == null) return Reply.error(404, "FC_NOT_FOUND", "云端密钥未开启");
        return kept.equals(hash) ? null : Reply.error(400, "1005", "密码错误");
    }

    /** The password hash of a {userId, hash} body (any string in it other than the user id). */
    static String hash(JsonElement body, String userId) {
        String hash = str(body, "userPwdHash", "pwdHash", "password", "hash");
        if (hash != null || body == null || !body.isJsonObject()) return hash;
        for (Map.Entry<String, JsonElement> e : ((JsonObject) body).entrySet()) {
            if (e.getValue().isJsonPrimitive() && !e.getValue().getAsString().equals(userId)) return e.getValue().getAsString();
        }
        return null;
    }
}
