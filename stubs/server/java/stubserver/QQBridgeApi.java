// Stand-in for the QQ bridge, which no registry serves: its platform paths under apiURL + "/api/v1/" (binding state
// of a QQ number, bridged contacts' rooms) and the desktop relay the app calls at a fixed address
// (remote_msg/desktop/sendMessage and uploads; a setting points the app at this server instead). The relay keeps
// what it is asked to send to QQ.
package stubserver;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer.Reply;

import static stubserver.PlatformApi.PREFIX;
import static stubserver.PlatformApi.map;
import static stubserver.PlatformApi.status;
import static stubserver.PlatformApi.str;

public class QQBridgeApi {

    final StubServer server;
    /** QQ number -> the user id it is bound to. */
    public final Map<String, String> bindings = new ConcurrentHashMap<>();
    /** The messages and pictures handed to the relay for QQ: the request's fields, and for a picture its size. */
    public final List<Map<String, Object>> outbox = new CopyOnWriteArrayList<>();

    QQBridgeApi(StubServer server) {
        this.server = server;
    }

    void register() {
        String p = PREFIX;
        server.route("POST", p + "qbridge/bind", call -> {
            JsonElement body = call.json();
            String qq = str(body, "qq");
            if (qq == null || qq.isEmpty()) return Reply.error(400, "FC_BAD_REQUEST", "no QQ number");
            String owner = bindings.putIfAbsent(qq, call.account.userId);
            if (owner != null && !owner.equals(call.account.userId)) return Reply.error(409, "FC_QQ_IN_USE", "该QQ号已被绑定");
            return Reply.ok(map("qq", qq, "state", 0));
        });
        server.route("GET", p + "qbridge/user/status", call ->
                Reply.ok(map("qq", call.query.get("qq"), "state", bindings.containsKey(String.valueOf(call.query.get("qq"))) ? 0 : 1)));
        server.route("GET", p + "qbridge/contact/([^/]+)/profile", call -> {
            String bfcid = call.group(0);
            if (server.accounts.get(bfcid) == null) return Reply.error(404, "FC_NOT_FOUND", "no such contact");
            String me = call.account.userId;
            ContactsApi contacts = server.service(ContactsApi.class);
            ContactsApi.Friendship friendship = contacts.friendsOf(me).get(bfcid);
            String qq = null;
            for (Map.Entry<String, String> e : bindings.entrySet()) if (e.getValue().equals(bfcid)) qq = e.getKey();
            return Reply.ok(map("bfcid", bfcid, "qq", qq, "room_id", friendship == null ? null : friendship.roomId));
        });

        // the desktop relay (fixed address in the app)
        server.route("POST", "/remote_msg/desktop/sendMessage", call -> {
            JsonElement body = call.json();
            if (str(body, "receiver") == null) return Reply.error(400, "FC_BAD_REQUEST", "no receiver");
            outbox.add(map("message", body, "from", call.account.userId));
            return status(200);
        });
        server.route("POST", "/remote_msg/desktop/uploads", call -> {
            if (call.query.get("toQQ") == null || call.body.length == 0) return Reply.error(400, "FC_BAD_REQUEST", "no picture");
            outbox.add(map("picture", call.query, "size", call.body.length, "from", call.account.userId));
            return status(200);
        });
    }
}
