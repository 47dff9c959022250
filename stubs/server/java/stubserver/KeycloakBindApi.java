// Stand-in for the platform's binding of users to their accounts on the organisation's identity server (keycloak)
// under apiURL + "/api/v1/finchat/contact/manager/staff/keycloak", which no registry serves. The identity server's
// token names the account: its "sub" claim for a JWT, else the token itself. An account is bound to one user;
// binding it to another user answers 409 with both users unless the request says "cover".
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubServer.Reply;

import static stubserver.PlatformApi.PREFIX;
import static stubserver.PlatformApi.map;
import static stubserver.PlatformApi.str;

public class KeycloakBindApi {

    final StubServer server;
    /** identity-server account -> the user bound to it. */
    final Map<String, String> bindings = new ConcurrentHashMap<>();

    KeycloakBindApi(StubServer server) {
        this.server = server;
    }

    void register() {
        String p = PREFIX + "finchat/contact/manager/staff/keycloak";
        server.route("POST", p, call -> {
            JsonElement body = call.json();
            String account = account(str(body, "token"));
            if (account == null) return Reply.error(400, "FC_BAD_REQUEST", "no token");
            String me = call.account.userId;
            String bound = bindings.get(account);
            if (bound != null && !bound.equals(me) && !"cover".equals(str(body, "type"))) {
                return new Reply(409, map("old", user(bound, account), "new", user(me, account)));
            }
            bindings.values().removeIf(me::equals);
            bindings.put(account, me);
            return Reply.ok(map("id", account, "fcid", me));
        });
        server.route("POST", p + "/unbind", call -> {
            String me = call.account.userId;
            String account = null;
            for (Map.Entry<String, String> e : bindings.entrySet()) if (e.getValue().equals(me)) account = e.getKey();
            if (account == null) return Reply.error(404, "FC_NOT_FOUND", "未绑定");
            bindings.remove(account);
            return Reply.ok(map("id", account, "fcid", me));
        });
    }

    Map<String, Object> user(String userId, String account) {
        Accounts.Account a = server.accounts.get(userId);
        return map("fcid", userId, "account", account, "name", a == null ? userId : PlatformApi.name(a),
                "phone", a == null || a.phone == null ? "" : a.phone);
    }

    static String account(String token) {
        if (token == null || token.isEmpty()) return null;
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                String sub = str(JsonParser.parseString(claims), "sub");
                if (sub != null) return sub;
            } catch (Exception e) {
                // not a JWT: the token itself names the account
            }
        }
        return token;
    }
}
