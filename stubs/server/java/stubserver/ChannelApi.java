// Stand-in for the platform's room services under apiURL + "/api/v1/" (channels: create, name check, info, public
// list, join, archive, join verification, QR codes; group invitations by group; room notices; bots, their navigation, input
// hints and commands; room commands; the knowledge base), which no registry serves. Rooms are made and joined on
// the homeserver (through Homeserver).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

import static stubserver.PlatformApi.PREFIX;
import static stubserver.PlatformApi.bool;
import static stubserver.PlatformApi.intParam;
import static stubserver.PlatformApi.map;
import static stubserver.PlatformApi.slice;
import static stubserver.PlatformApi.status;
import static stubserver.PlatformApi.str;
import static stubserver.PlatformApi.strings;

public class ChannelApi {

    public static class Channel {
        public final String roomId;
        public final String name;
        public final String topic;
        public final String preset;
        public final String visibility;
        public final String creator;
        public final boolean shareable;
        public boolean archived;
        public boolean verifyJoin;
        public final Set<String> members = ConcurrentHashMap.newKeySet();

        Channel(String roomId, String name, String topic, String preset, String visibility, String creator, boolean shareable) {
            this.roomId = roomId;
            this.name = name;
            this.topic = topic;
            this.preset = preset;
            this.visibility = visibility;
            this.creator = creator;
            this.shareable = shareable;
        }
    }

    /** A bot user with its card: description, navigation, input hints and commands. */
    public static class Bot {
        public final String id;
        public final String name;
        public String description;
        public String detail;
        public JsonObject navigation = new JsonObject();
        /** Input hints: {name, detail, message}, with the level path (level_param) they answer under "level". */
        public final List<JsonObject> hints = new CopyOnWriteArrayList<>();
        /** {command, description} */
        public final List<Map<String, Object>> commands = new CopyOnWriteArrayList<>();

        public Bot(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A room command ("/name params") and the entries it answers with (each {name, detail, content}). */
    public static class Command {
        public final String command;
        public final String describe;
        public final String operateType;
        public final List<String> params;
        public final String botId;
        public final List<JsonObject> contents = new CopyOnWriteArrayList<>();

        public Command(String command, String describe, String operateType, List<String> params, String botId) {
            this.command = command;
            this.describe = describe;
            this.operateType = operateType;
            this.params = params;
            this.botId = botId;
        }
    }

    final StubServer server;
    final Map<String, Channel> channels = new ConcurrentHashMap<>();
    public final Map<String, Bot> bots = new ConcurrentHashMap<>();
    /** The commands of all rooms (roomId null) and of single rooms. */
    public final List<Command> commands = new CopyOnWriteArrayList<>();
    final Map<String, String> commandRooms = new ConcurrentHashMap<>();
    /** The knowledge base: entries {standardQuestion, answer, nickname, avatarUrl, detailUrl, updateTime, group}. */
    public final List<Map<String, Object>> knowledge = new CopyOnWriteArrayList<>();
    /** The QR codes of rooms: code -> roomId. */
    final Map<String, String> qrCodes = new ConcurrentHashMap<>();
    /** The notices sent into rooms (compliance alerts), as they came. */
    public final List<JsonElement> notices = new CopyOnWriteArrayList<>();

    ChannelApi(StubServer server) {
        this.server = server;
    }

    /** Limits a command to one room. */
    public void commandInRoom(Command command, String roomId) {
        commands.add(command);
        commandRooms.put(command.command + "\n" + command.botId, roomId);
    }

    void register() {
        String p = PREFIX;
        server.route("GET", p + "channel/checkname/([^/]+)", call -> {
            boolean taken = byName(call.group(0)) != null;
            return Reply.ok(map("status", taken ? 0 : 1, "message", taken ? "频道名已被使用" : ""));
        });
        server.route("POST", p + "channel/createRoom", call -> {
            JsonElement body = call.json();
            String name = str(body, "name");
            if (name == null || name.trim().isEmpty() || byName(name) != null) return Reply.error(400, "FC_ROOM_IN_USE", "频道名已被使用");
            JsonElement creation = body.getAsJsonObject().get("creation_content");
            boolean shareable = creation != null && Boolean.TRUE.equals(bool(creation, "shareable"));
            String preset = str(body, "preset");
            String visibility = str(body, "visibility");
            String me = call.account.userId;
            Homeserver homeserver = Homeserver.of(server);
            // the homeserver's room keeps the creation content the client sent (is_channel, shareable); a shareable
            // channel is a federated room (m.federate), the share channel the app reads from the room state
            JsonObject params = body.getAsJsonObject().deepCopy();
            if (shareable) params.getAsJsonObject("creation_content").addProperty("m.federate", true);
            String roomId = homeserver instanceof MatrixApi ? ((MatrixApi) homeserver).createRoom(me, params)
                    : homeserver.createRoom(me, name, str(body, "topic"), "public".equals(visibility), false, Collections.emptyList());
            Channel channel = new Channel(roomId, name, str(body, "topic"), preset == null ? "public_chat" : preset,
                    visibility == null ? "public" : visibility, me, shareable);
            channel.members.add(me);
            channels.put(roomId, channel);
            return Reply.ok(map("room_id", roomId));
        });
        server.route("GET", p + "channel/channels/([^/]+)", call -> {
            Channel channel = channels.get(call.group(0));
            return channel == null ? Reply.error(404, "FC_NOT_FOUND", "no such channel") : Reply.ok(json(channel));
        });
        server.route("POST", p + "channel/publicRooms", call -> {
            List<Object> chunk = new ArrayList<>();
            for (Channel channel : channels.values()) {
                if ("public".equals(channel.visibility) && !channel.archived) chunk.add(json(channel));
            }
            Integer limit = PlatformApi.integer(call.json(), "limit");
            if (limit != null && limit > 0 && chunk.size() > limit) chunk = slice(chunk, 0, limit);
            return Reply.ok(map("chunk", chunk, "total_room_count_estimate", chunk.size()));
        });
        server.route("POST", p + "channel/rooms/([^/]+)/join", call -> join(call, false));
        server.route("POST", p + "channel/rooms/([^/]+)/privateJoin", call -> join(call, true));
        server.route("POST", p + "channel/rooms/([^/]+)/archive", call -> archive(call, true));
        server.route("DELETE", p + "channel/rooms/([^/]+)/archive", call -> archive(call, false));
        server.route("POST", p + "channel/verify/invite", call -> {
            String roomId = str(call.json(), "roomId");
            Channel channel = roomId == null ? null : channels.get(roomId);
            if (roomId == null) return Reply.error(400, "FC_BAD_REQUEST", "no room");
            if (channel != null) channel.verifyJoin = true;
            Bot verifier = bots.values().stream().findFirst().orElse(null);
            if (verifier != null) Homeserver.of(server).invite(roomId, call.account.userId, verifier.id);
            return status(200);
        });

        // room QR codes
        server.route("GET", p + "qr/channel", call -> Reply.ok(qrCode(String.valueOf(call.query.get("roomId")), false)));
        server.route("POST", p + "qr/channel", call -> {
            String roomId = str(call.json(), "roomId");
            if (roomId == null) return Reply.error(400, "FC_BAD_REQUEST", "no room");
            qrCode(roomId, true);
            return status(200);
        });
        server.route("GET", p + "qr/channel/info", call -> {
            String roomId = qrCodes.get(String.valueOf(call.query.get("code")));
            if (roomId == null) return Reply.error(404, "FC_NOT_FOUND", "二维码已失效");
            Channel channel = channels.get(roomId);
            return Reply.ok(channel != null ? json(channel) : map("roomId", roomId, "room_id", roomId));
        });

        // rooms
        server.route("POST", p + "platform/([^/]+)/rooms/([^/]+)/add/members", call -> {
            String roomId = call.group(1);
            for (String user : strings(call.json(), "userIds")) {
                if (server.accounts.get(user) != null) Homeserver.of(server).invite(roomId, call.account.userId, user);
            }
            return status(200);
        });
        server.route("POST", p + "swan/bot/dispatch/alert", call -> {
            JsonElement body = call.json();
            if (str(body, "roomId") == null) return Reply.error(400, "FC_BAD_REQUEST", "no room");
            notices.add(body);
            return Reply.ok("ok");
        });

        // bots and commands
        server.route("POST", p + "fc/bot/input/([^/]+)", call -> {
            Bot bot = bots.get(call.group(0));
            if (bot == null) return Reply.error(404, "FC_NOT_FOUND", "no such bot");
            List<String> level = strings(call.json(), "level_param");
            List<Object> messages = new ArrayList<>();
            for (JsonObject hint : bot.hints) {
                if (strings(hint, "level").equals(level)) {
                    messages.add(map("name", str(hint, "name"), "detail", str(hint, "detail"), "message", hint.get("message")));
                }
            }
            return Reply.ok(map("tipMsg", messages.isEmpty() ? "" : bot.name, "messages", messages));
        });
        server.route("GET", p + "fc/bot/navigation/([^/]+)", call -> {
            Bot bot = bots.get(call.group(0));
            return bot == null ? Reply.error(404, "FC_NOT_FOUND", "no such bot") : Reply.ok(bot.navigation);
        });
        server.route("GET", p + "fc/bot/getCommand/([^/]+)", call -> {
            Bot bot = bots.get(call.group(0));
            return bot == null ? Reply.error(404, "FC_NOT_FOUND", "no such bot") : Reply.ok(map("botId", bot.id, "commands", bot.commands));
        });
        server.route("GET", p + "appCenter/command/rooms/([^/]+)", call -> {
            String botId = call.query.get("botid");
            List<Object> list = new ArrayList<>();
            for (Command c : roomCommands(call.group(0))) {
                if (botId == null || botId.equals(c.botId)) list.add(json(c));
            }
            return Reply.ok(map("commands", list));
        });
        server.route("POST", p + "appCenter/command/dispatch", call -> {
            JsonElement body = call.json();
            String name = str(body, "command");
            Command command = null;
            for (Command c : roomCommands(String.valueOf(call.query.get("roomId")))) {
                if (c.command.equals(name)) command = c;
            }
            if (command == null) return Reply.error(404, "FC_NOT_FOUND", "no such command");
            JsonElement params = body.getAsJsonObject().get("params");
            List<Object> contents = new ArrayList<>();
            for (JsonObject entry : command.contents) {
                if (matchesParams(entry, params)) contents.add(entry);
            }
            return Reply.ok(map("returnType", "input", "contents", contents));
        });

        // knowledge base
        server.route("GET", p + "swan/knowledge/search/([^/]+)/([^/]+)", call -> {
            List<Object> found = knowledge(call.group(0), call.group(1).toLowerCase(Locale.ROOT));
            int size = intParam(call, "size", 10);
            int from = Math.min(found.size(), (Math.max(1, intParam(call, "page", 1)) - 1) * size);
            return Reply.ok(map("result", map("total", found.size(), "source", slice(found, from, from + size))));
        });
    }

    Reply join(Call call, boolean privately) {
        Channel channel = channels.get(call.group(0));
        if (channel == null) return Reply.error(404, "FC_NOT_FOUND", "no such channel");
        // status 1: not joined (the message says why); any other status: joined
        if (channel.archived) return Reply.ok(map("status", 1, "message", "频道已归档", "room_id", channel.roomId));
        String me = call.account.userId;
        String inviter = null;
        if (privately) {
            JsonElement body = call.json();
            inviter = str(body, "inviteUserId");
            boolean qrCode = Boolean.TRUE.equals(bool(body, "isQrCode"));
            if (!qrCode && (inviter == null || !channel.members.contains(inviter))) {
                return Reply.error(403, "FC_FORBIDDEN", "您没有权限加入此房间");
            }
        } else if (!"public_chat".equals(channel.preset)) {
            return Reply.error(403, "FC_FORBIDDEN", "您没有权限加入此房间");
        }
        try {
            // the inviter lets the user into the invite-only room, as the homeserver asks
            if (inviter != null) Homeserver.of(server).invite(channel.roomId, inviter, me);
            Homeserver.of(server).join(channel.roomId, me);
        } catch (MatrixApi.Refusal refusal) {
            return Reply.error(refusal.status, refusal.errcode, refusal.getMessage());
        }
        channel.members.add(me);
        return Reply.ok(map("status", 0, "message", "", "room_id", channel.roomId));
    }

    Reply archive(Call call, boolean archived) {
        Channel channel = channels.get(call.group(0));
        if (channel == null) return Reply.error(404, "FC_NOT_FOUND", "no such channel");
        if (!channel.creator.equals(call.account.userId)) return Reply.error(403, "FC_FORBIDDEN", "只有管理员可以归档");
        channel.archived = archived;
        // the room's members learn it from the room's state (m.room.archive)
        Homeserver homeserver = Homeserver.of(server);
        if (homeserver instanceof MatrixApi) {
            JsonObject content = new JsonObject();
            content.addProperty("archive", archived);
            ((MatrixApi) homeserver).sendState(channel.roomId, call.account.userId, "m.room.archive", content);
        }
        return status(200);
    }

    String qrCode(String roomId, boolean reset) {
        if (reset) qrCodes.values().removeIf(roomId::equals);
        for (Map.Entry<String, String> e : qrCodes.entrySet()) {
            if (e.getValue().equals(roomId)) return e.getKey();
        }
        String code = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        qrCodes.put(code, roomId);
        return code;
    }

    Channel byName(String name) {
        String wanted = name.startsWith("#") ? name : "#" + name;
        for (Channel c : channels.values()) {
            String have = c.name.startsWith("#") ? c.name : "#" + c.name;
            if (have.equalsIgnoreCase(wanted)) return c;
        }
        return null;
    }

    List<Command> roomCommands(String roomId) {
        List<Command> list = new ArrayList<>();
        for (Command c : commands) {
            String only = commandRooms.get(c.command + "\n" + c.botId);
            if (only == null || only.equals(roomId)) list.add(c);
        }
        return list;
    }

    /** An entry answers when every given parameter value is found in its name or detail. */
    static boolean matchesParams(JsonObject entry, JsonElement params) {
        if (params == null || !params.isJsonObject()) return true;
        String text = (str(entry, "name") + " " + str(entry, "detail")).toLowerCase(Locale.ROOT);
        for (Map.Entry<String, JsonElement> e : params.getAsJsonObject().entrySet()) {
            if (e.getValue().isJsonNull()) continue;
            String value = e.getValue().getAsString().toLowerCase(Locale.ROOT);
            if (!value.isEmpty() && !text.contains(value)) return false;
        }
        return true;
    }

    Map<String, Object> json(Channel c) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("room_id", c.roomId);
        map.put("roomId", c.roomId);
        map.put("name", c.name);
        map.put("topic", c.topic);
        map.put("preset", c.preset);
        map.put("visibility", c.visibility);
        map.put("archived", c.archived);
        map.put("federate", c.shareable);
        map.put("isChannel", true);
        map.put("canonical_alias", c.name);
        map.put("aliases", PlatformApi.list(c.name));
        map.put("world_readable", "public".equals(c.visibility));
        map.put("guest_can_join", false);
        map.put("join_rule", "public_chat".equals(c.preset) ? "public" : "invite");
        map.put("num_joined_members", c.members.size());
        map.put("avatar_url", null);
        return map;
    }

    static Map<String, Object> json(Command c) {
        List<Object> params = new ArrayList<>();
        for (String name : c.params) params.add(map("name", name));
        return map("command", c.command, "describe", c.describe, "operateType", c.operateType, "params", params, "botId", c.botId);
    }

    /** The channels whose name or topic holds the key (the platform search). */
    List<Object> searchChannels(String key) {
        List<Object> list = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (c.name.toLowerCase(Locale.ROOT).contains(key) || (c.topic != null && c.topic.toLowerCase(Locale.ROOT).contains(key))) {
                list.add(json(c));
            }
        }
        return list;
    }

    /** The knowledge entries (of a group, or of all: "全部") whose question or answer holds the key. */
    List<Object> knowledge(String group, String key) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> entry : knowledge) {
            if (group != null && !"全部".equals(group) && !group.equals(entry.get("group"))) continue;
            String text = (entry.get("standardQuestion") + " " + entry.get("answer")).toLowerCase(Locale.ROOT);
            if (text.contains(key)) list.add(entry);
        }
        return list;
    }
}
