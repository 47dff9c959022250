// Part of the stand-in homeserver (see MatrixApi): one room, its events in order, its current state, and what its
// members keep in it (receipts, typing, room account data). MatrixApi guards it with its lock.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MatrixRoom {

    /** An event of the room: its JSON as clients get it, its stream position, depth and the sender's transaction. */
    static class Ev {
        final JsonObject json;
        final long pos;
        final int depth;
        final String txnId;

        Ev(JsonObject json, long pos, int depth, String txnId) {
            this.json = json;
            this.pos = pos;
            this.depth = depth;
            this.txnId = txnId;
        }

        String type() {
            return MatrixRoom.string(json, "type");
        }

        String sender() {
            return MatrixRoom.string(json, "sender");
        }

        String stateKey() {
            return MatrixRoom.string(json, "state_key");
        }

        String id() {
            return MatrixRoom.string(json, "event_id");
        }

        JsonObject content() {
            JsonElement content = json.get("content");
            return content != null && content.isJsonObject() ? content.getAsJsonObject() : new JsonObject();
        }
    }

    /** Account data, a receipt or a typing change: a content and the stream position it was set at. */
    static class Data {
        final JsonObject content;
        final long pos;

        Data(JsonObject content, long pos) {
            this.content = content;
            this.pos = pos;
        }
    }

    final String id;
    final List<Ev> events = new ArrayList<>();
    final Map<String, Ev> byId = new HashMap<>();
    final Map<String, Ev> state = new LinkedHashMap<>();
    boolean published;
    /** user -> account data type (m.tag, m.fully_read) -> data */
    final Map<String, Map<String, Data>> accountData = new HashMap<>();
    /** user -> {event_id, ts} of the user's m.read receipt */
    final Map<String, Data> receipts = new HashMap<>();
    /** user -> when the user's typing notice ends (ms) */
    final Map<String, Long> typing = new LinkedHashMap<>();
    long typingPos;

    MatrixRoom(String id) {
        this.id = id;
    }

    static String string(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    Ev add(JsonObject json, long pos, String txnId) {
        Ev ev = new Ev(json, pos, events.size() + 1, txnId);
        events.add(ev);
        byId.put(ev.id(), ev);
        if (ev.stateKey() != null) state.put(ev.type() + "|" + ev.stateKey(), ev);
        return ev;
    }

    Ev stateEvent(String type, String stateKey) {
        return state.get(type + "|" + stateKey);
    }

    JsonObject stateContent(String type, String stateKey) {
        Ev ev = stateEvent(type, stateKey);
        return ev == null ? null : ev.content();
    }

    String membership(String userId) {
        return string(stateContent("m.room.member", userId), "membership");
    }

    /** The user's membership just before the stream position (null when the user had none). */
    String membershipBefore(String userId, long pos) {
        String membership = null;
        for (Ev ev : events) {
            if (ev.pos >= pos) break;
            if ("m.room.member".equals(ev.type()) && userId.equals(ev.stateKey())) membership = string(ev.content(), "membership");
        }
        return membership;
    }

    List<String> members(String membership) {
        List<String> users = new ArrayList<>();
        for (Ev ev : state.values()) {
            if ("m.room.member".equals(ev.type()) && membership.equals(string(ev.content(), "membership"))) users.add(ev.stateKey());
        }
        return users;
    }

    /** The state events in force before the stream position. */
    List<Ev> stateBefore(long pos) {
        Map<String, Ev> before = new LinkedHashMap<>();
        for (Ev ev : events) {
            if (ev.pos >= pos) break;
            if (ev.stateKey() != null) before.put(ev.type() + "|" + ev.stateKey(), ev);
        }
        return new ArrayList<>(before.values());
    }

    int powerLevel(String userId) {
        JsonObject levels = stateContent("m.room.power_levels", "");
        if (levels == null) {
            JsonObject create = stateContent("m.room.create", "");
            return userId.equals(string(create, "creator")) ? 100 : 0;
        }
        JsonElement users = levels.get("users");
        if (users != null && users.isJsonObject() && users.getAsJsonObject().has(userId)) {
            return users.getAsJsonObject().get(userId).getAsInt();
        }
        return level(levels, "users_default", 0);
    }

    /** The power level that an action (kick, redact, invite, ban) or sending an event of a type needs. */
    int required(String action, String eventType, boolean isState) {
        JsonObject levels = stateContent("m.room.power_levels", "");
        if (levels == null) return 0;
        if (action != null) return level(levels, action, "invite".equals(action) ? 0 : 50);
        JsonElement events = levels.get("events");
        if (events != null && events.isJsonObject() && events.getAsJsonObject().has(eventType)) {
            return events.getAsJsonObject().get(eventType).getAsInt();
        }
        return isState ? level(levels, "state_default", 50) : level(levels, "events_default", 0);
    }

    private static int level(JsonObject levels, String key, int byDefault) {
        JsonElement value = levels.get(key);
        return value == null || value.isJsonNull() ? byDefault : value.getAsInt();
    }

    /**
     * The events the user may see, in order: those sent while the user was joined, the user's own membership
     * changes, and with history visibility "shared" (or "world_readable") the earlier ones too while the user is
     * joined; "invited" also opens the time of the invitation.
     */
    List<Ev> visibleTo(String userId) {
        boolean joinedNow = "join".equals(membership(userId));
        List<Ev> visible = new ArrayList<>();
        String membership = null;
        String visibility = "shared";
        for (Ev ev : events) {
            boolean own = "m.room.member".equals(ev.type()) && userId.equals(ev.stateKey());
            if (own || "join".equals(membership) || "world_readable".equals(visibility)
                    || ("shared".equals(visibility) && joinedNow)
                    || ("invited".equals(visibility) && "invite".equals(membership))) {
                visible.add(ev);
            }
            if (own) membership = string(ev.content(), "membership");
            if ("m.room.history_visibility".equals(ev.type())) {
                String value = string(ev.content(), "history_visibility");
                if (value != null) visibility = value;
            }
        }
        return visible;
    }

    /** Removes what a redaction takes away from an event's content (the keys the protocol keeps stay). */
    static void prune(JsonObject event) {
        String type = string(event, "type");
        String[] keep;
        if ("m.room.member".equals(type)) keep = new String[]{"membership"};
        else if ("m.room.create".equals(type)) keep = new String[]{"creator"};
        else if ("m.room.join_rules".equals(type)) keep = new String[]{"join_rule"};
        else if ("m.room.history_visibility".equals(type)) keep = new String[]{"history_visibility"};
        else if ("m.room.power_levels".equals(type)) {
            keep = new String[]{"ban", "events", "events_default", "kick", "redact", "state_default", "users", "users_default"};
        } else keep = new String[0];
        JsonObject content = event.has("content") && event.get("content").isJsonObject() ? event.getAsJsonObject("content") : new JsonObject();
        JsonObject pruned = new JsonObject();
        for (String key : keep) {
            if (content.has(key)) pruned.add(key, content.get(key));
        }
        event.add("content", pruned);
    }

    /** The user's m.read receipt, as the protocol's m.receipt content. */
    static void addReceipt(JsonObject receiptContent, String userId, Data receipt) {
        String eventId = string(receipt.content, "event_id");
        JsonObject byEvent = receiptContent.has(eventId) ? receiptContent.getAsJsonObject(eventId) : new JsonObject();
        JsonObject read = byEvent.has("m.read") ? byEvent.getAsJsonObject("m.read") : new JsonObject();
        JsonObject ts = new JsonObject();
        ts.add("ts", receipt.content.get("ts"));
        read.add(userId, ts);
        byEvent.add("m.read", read);
        receiptContent.add(eventId, byEvent);
    }

    /** The typing users whose notice has not ended. */
    JsonArray typingUsers(long now) {
        JsonArray users = new JsonArray();
        for (Map.Entry<String, Long> entry : typing.entrySet()) {
            if (entry.getValue() > now) users.add(entry.getKey());
        }
        return users;
    }
}
