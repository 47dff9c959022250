// Stand-in for the platform's net disk under apiURL + "/api/v1/" (private, public and room files with their
// attributes: public flag, tags, security wall, operation monitor and trace; favourites, forwards, deletes, downloads
// and thumbnails, capacity) and for the shared (team) disk, which no registry serves. Files arrive by the
// homeserver's media upload (it calls addUpload) or by favourites and forwards; their bytes stay with the homeserver.
// A room's file is also known by its URL (the id the app's forwards send); a forward's copy gets a media copy of its
// own, and the forward answers with the copies' URLs, which the app puts into the messages it sends.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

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

public class NetDiskApi {

    /** A file on the net disk: a message (type, content JSON) that a user keeps, with its attributes. */
    public static class File {
        public final String netdiskID = UUID.randomUUID().toString().replace("-", "");
        public final String owner;
        public String operator;
        public final String type;
        public final String content;
        public final String from;
        public final String roomId;
        public final long size;
        public boolean isPublic;
        public boolean traceable;
        public long timestamp = System.currentTimeMillis();
        public List<String> tags = new ArrayList<>();
        public JsonElement securityWall;
        long index;
        boolean deleted;
        final List<Map<String, Object>> trace = new CopyOnWriteArrayList<>();

        File(String owner, String type, String content, String from, String roomId, long size) {
            this.owner = owner;
            this.operator = owner;
            this.type = type;
            this.content = content;
            this.from = from;
            this.roomId = roomId;
            this.size = size;
        }

        String url() {
            return str(parse(content), "url");
        }
    }

    /** A file of a shared disk (a group), uploaded by its staff. */
    public static class SharedFile {
        public final String netdiskId = UUID.randomUUID().toString().replace("-", "");
        public final String group;
        public final String fileName;
        public final String type;
        public final String content;
        public final long size;
        public final String netdiskType;
        public final String updateUser;
        public final long createTime = System.currentTimeMillis();

        SharedFile(String group, String fileName, String type, String content, long size, String netdiskType, String updateUser) {
            this.group = group;
            this.fileName = fileName;
            this.type = type;
            this.content = content;
            this.size = size;
            this.netdiskType = netdiskType;
            this.updateUser = updateUser;
        }
    }

    final StubServer server;
    /** Each user's space, in bytes. */
    public long quota = 10L * 1024 * 1024 * 1024;
    final Map<String, File> files = new ConcurrentHashMap<>();
    final AtomicLong events = new AtomicLong();
    /** The shared disks by id, and their files. */
    final Map<String, String> groups = new ConcurrentHashMap<>();
    public final Map<String, SharedFile> sharedFiles = new ConcurrentHashMap<>();

    NetDiskApi(StubServer server) {
        this.server = server;
    }

    public void addSharedGroup(String id, String name) {
        groups.put(id, name);
    }

    /**
     * Keeps a media the homeserver's upload received with the net-disk fields (msgtype, room_id, content, namespace,
     * and for the shared disk group, groupName, fileName, fileSize, netdiskType). Returns the file's net-disk id, or
     * null when the owner's space is full (the upload then answers 406).
     */
    public String addUpload(String owner, Map<String, String> params, String mxcUri, long size) {
        JsonObject content = parse(params.get("content"));
        if (mxcUri != null) content.addProperty("url", mxcUri);  // the uploaded bytes, not the device's local file
        String type = params.getOrDefault("msgtype", str(content, "msgtype"));
        String group = params.get("group");
        if (group != null && !group.isEmpty()) {
            String fileName = params.getOrDefault("fileName", str(content, "body"));
            SharedFile file = new SharedFile(group, fileName, type, content.toString(), size,
                    params.getOrDefault("netdiskType", "1"), owner);
            if (params.get("groupName") != null) groups.putIfAbsent(group, params.get("groupName"));
            sharedFiles.put(file.netdiskId, file);
            return file.netdiskId;
        }
        if (used(owner) + size > quota) return null;
        String roomId = params.get("room_id");
        File file = add(new File(owner, type, content.toString(), owner, roomId == null || roomId.isEmpty() ? null : roomId, size));
        return file.netdiskID;
    }

    /** The files a user keeps (not deleted). */
    public List<File> filesOf(String owner) {
        List<File> list = new ArrayList<>();
        for (File f : files.values()) if (!f.deleted && owner.equals(f.owner)) list.add(f);
        return list;
    }

    File add(File file) {
        files.put(file.netdiskID, file);
        touch(file);
        return file;
    }

    void touch(File file) {
        file.index = events.incrementAndGet();
    }

    long used(String owner) {
        long used = 0;
        for (File f : files.values()) if (!f.deleted && owner.equals(f.owner)) used += f.size;
        return used;
    }

    void register() {
        String p = PREFIX;
        // a user's private disk: the files kept outside rooms (a room's files are listed by netdisk/list/room)
        server.route("GET", p + "netdisk/list/self", call -> list(call, f -> call.account.userId.equals(f.owner) && f.roomId == null, "length"));
        server.route("GET", p + "netdisk/event/self", call -> {
            long start = longParam(call, "start", 0);
            long end = longParam(call, "end", Long.MAX_VALUE);
            List<Object> list = new ArrayList<>();
            files.values().stream()
                    .filter(f -> call.account.userId.equals(f.owner) && f.roomId == null && f.index > start && f.index <= end)
                    .sorted(Comparator.comparingLong(f -> f.index))
                    .forEach(f -> list.add(json(f, f.deleted ? "delete" : "insert")));
            return Reply.ok(list);
        });
        server.route("GET", p + "netdisk/list/people/([^/]+)", call -> list(call, f -> f.isPublic && call.group(0).equals(f.owner), "limit"));
        server.route("GET", p + "netdisk/list/room/([^/]+)", call -> list(call, f -> call.group(0).equals(f.roomId), "limit"));
        server.route("GET", p + "netdisk/capacity/self", call -> Reply.ok(map("used", used(call.account.userId), "total", quota)));

        // attributes
        server.route("GET", p + "netdisk/attributes/public/([^/]+)", call -> withFile(call, f -> Reply.ok(map("public", f.isPublic))));
        server.route("PUT", p + "netdisk/attributes/public/([^/]+)", call -> ownFile(call, f -> {
            f.isPublic = Boolean.TRUE.equals(bool(call.json(), "public"));
            return changed(f);
        }));
        server.route("GET", p + "netdisk/attributes/tag/([^/]+)", call -> withFile(call, f -> Reply.ok(map("tags", f.tags))));
        server.route("PUT", p + "netdisk/attributes/tag/([^/]+)", call -> ownFile(call, f -> {
            f.tags = strings(call.json(), "tags");
            return changed(f);
        }));
        server.route("GET", p + "netdisk/attributes/securityWall/([^/]+)", call ->
                withFile(call, f -> Reply.ok(map("securityWall", f.securityWall, "owner", f.owner))));
        server.route("PUT", p + "netdisk/attributes/securityWall/([^/]+)", call -> ownFile(call, f -> {
            JsonElement body = call.json();
            JsonElement wall = body.isJsonObject() ? body.getAsJsonObject().get("securityWall") : null;
            f.securityWall = wall == null || wall.isJsonNull() ? null : wall;
            return changed(f);
        }));
        server.route("GET", p + "netdisk/attributes/monitor/([^/]+)", call -> withFile(call, f -> Reply.ok(map("traceable", f.traceable))));
        server.route("PUT", p + "netdisk/attributes/monitor/([^/]+)", call -> ownFile(call, f -> {
            f.traceable = Boolean.TRUE.equals(bool(call.json(), "traceable"));
            return changed(f);
        }));

        // trace
        server.route("GET", p + "netdisk/trace/([^/]+)", call -> withFile(call, f -> {
            int page = intParam(call, "page", 0);
            int length = intParam(call, "length", 20);
            List<Map<String, Object>> all = new ArrayList<>(f.trace);
            int from = Math.min(all.size(), Math.max(0, page) * length);
            return Reply.ok(map("page", page, "data", slice(all, from, from + length)));
        }));
        server.route("POST", p + "netdisk/trace", call -> {
            JsonElement body = call.json();
            File f = find(String.valueOf(str(body, "netdiskID")));
            if (f == null) return Reply.error(404, "FC_NOT_FOUND", "no such file");
            record(f, str(body, "operation"), call.account.userId, str(body, "roomId"), strings(body, "netdiskIDs"));
            return status(200);
        });

        // favourites, forwards, deletes
        server.route("POST", p + "netdisk/favorite", call -> {
            JsonElement body = call.json();
            String type = str(body, "type");
            String content = str(body, "content");
            if (type == null || content == null) return Reply.error(400, "FC_BAD_REQUEST", "no message");
            File src = files.get(String.valueOf(str(body, "srcNetdiskID")));
            String me = call.account.userId;
            if (src != null && !allowed(src, me, "isFavoriteable")) return Reply.error(403, "FC_FORBIDDEN", "该文件不允许收藏");
            long size = src == null ? 0 : src.size;
            if (used(me) + size > quota) return Reply.error(406, "FC_SPACE_FULL", "空间不足");
            File copy = add(new File(me, type, content, str(body, "from"), null, size));
            return Reply.ok(map("netDiskID", copy.netdiskID));
        });
        server.route("POST", p + "netdisk/multi-forward-res", call -> {
            JsonElement body = call.json();
            String user = str(body, "user");
            if (user == null) user = call.account.userId;
            List<String> copies = new ArrayList<>();
            for (String id : strings(body, "netdiskIDs")) {
                File src = find(id);
                if (src == null) return Reply.error(404, "FC_NOT_FOUND", "no such file " + id);
                copies.add(add(new File(user, src.type, copyMedia(src.content, user), src.from, null, src.size)).url());
            }
            return Reply.ok(map("newNetdiskIDs", copies));
        });
        server.route("POST", p + "netdisk/multi-forward", this::forward);
        server.route("DELETE", p + "netdisk/timeline/([^/]+)", call -> ownFile(call, f -> {
            f.deleted = true;
            return changed(f);
        }));
        server.route("DELETE", p + "netdisk/timeline/([^/]+)/redact", call -> {
            File f = files.get(call.group(0));
            if (f == null || f.deleted) return Reply.error(404, "FC_NOT_FOUND", "no such file");
            if (!call.account.userId.equals(f.owner) && !call.account.userId.equals(f.from)) return Reply.error(403, "FC_FORBIDDEN", "not yours");
            f.deleted = true;
            return changed(f);
        });

        // bytes
        server.open("GET", p + "netdisk/download/([^/]+)", call -> {
            File f = files.get(call.group(0));
            if (f == null || f.deleted) return Reply.error(404, "FC_NOT_FOUND", "no such file");
            Accounts.Account caller = server.accounts.byToken(call.query.getOrDefault("access_token", call.query.get("jwt")));
            if (f.securityWall != null && f.securityWall.isJsonObject() && (caller == null || !caller.userId.equals(f.owner))) {
                JsonObject wall = f.securityWall.getAsJsonObject();
                String password = str(wall, "password");
                if (password != null && !password.isEmpty() && !password.equals(call.query.get("password"))) {
                    return Reply.error(403, "FC_WRONG_PASSWORD", "密码错误");
                }
                Long deadline = wall.has("deadline") && !wall.get("deadline").isJsonNull() ? wall.get("deadline").getAsLong() : 0L;
                if (deadline > 0 && System.currentTimeMillis() > deadline) return Reply.error(403, "FC_EXPIRED", "文件已过期");
                List<String> readers = wall.has("readableRange") ? strings(wall.get("readableRange"), "userList") : Collections.emptyList();
                if (!readers.isEmpty() && (caller == null || !readers.contains(caller.userId))) {
                    return Reply.error(403, "FC_FORBIDDEN", "您没有权限查看此文件");
                }
            }
            return bytes(f.url(), f.content);
        });
        server.open("GET", p + "netdisk/thumbnail/([^/]+)", call -> {
            File f = files.get(call.group(0));
            if (f == null || f.deleted) return Reply.error(404, "FC_NOT_FOUND", "no such file");
            JsonObject info = parse(f.content).has("info") && parse(f.content).get("info").isJsonObject()
                    ? parse(f.content).getAsJsonObject("info") : new JsonObject();
            String thumbnail = str(info, "thumbnail_url");
            Reply reply = bytes(thumbnail != null ? thumbnail : f.url(), f.content);
            if (reply.status == 200) return reply;
            return new Reply(200, PlatformApi.png(intParam(call, "width", 200), intParam(call, "height", 200), new Color(0xB0BEC5)), "image/png");
        });

        // shared disk
        server.route("GET", p + "swan/manager/netdisk/group", call -> {
            List<Object> list = new ArrayList<>();
            groups.forEach((id, name) -> list.add(map("id", id, "name", name)));
            return Reply.ok(map("page", intParam(call, "page", 0), "content", page(list, call, "size")));
        });
        server.route("GET", p + "swan/manager/netdisk/file", call -> {
            String group = call.query.get("group");
            String name = call.query.get("fileName");
            String type = call.query.get("netdiskType");
            List<Object> list = new ArrayList<>();
            sharedFiles.values().stream().sorted(Comparator.comparingLong((SharedFile f) -> f.createTime).reversed()).forEach(f -> {
                if (group != null && !group.isEmpty() && !group.equals(f.group)) return;
                if (name != null && !name.isEmpty() && !f.fileName.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) return;
                if (type != null && !type.isEmpty() && !type.equals(f.netdiskType)) return;
                list.add(json(f));
            });
            return Reply.ok(map("page", intParam(call, "page", 0), "content", page(list, call, "size")));
        });
        server.route("GET", p + "swan/manager/netdisk/file/([^/]+)", call -> {
            SharedFile f = sharedFiles.get(call.group(0));
            return f == null ? Reply.error(404, "FC_NOT_FOUND", "no such file") : Reply.ok(json(f));
        });
        server.route("DELETE", p + "swan/manager/netdisk/file/([^/]+)", call ->
                status(sharedFiles.remove(call.group(0)) != null ? 200 : 404));
    }

    /** Forwards a message to rooms: each room gets its own copy of the file, owned by the forwarding user. */
    Reply forward(Call call) {
        JsonElement body = call.json();
        String me = call.account.userId;
        File src = find(String.valueOf(str(body, "event_id")));
        if (src != null && !allowed(src, me, "isForwardable")) return Reply.error(403, "FC_FORBIDDEN", "该文件不允许转发");
        String type = str(body, "event_type");
        String content = str(body, "content");
        List<String> rooms = new ArrayList<>(strings(body, "room_list"));
        ContactsApi contacts = server.service(ContactsApi.class);
        for (String user : strings(body, "user_list")) {
            ContactsApi.Friendship friendship = contacts.friendsOf(me).get(user);
            if (friendship != null && !rooms.contains(friendship.roomId)) rooms.add(friendship.roomId);
        }
        List<String> copies = new ArrayList<>();
        for (String room : rooms) {
            File copy = new File(me, type != null ? type : src == null ? null : src.type,
                    copyMedia(content != null ? content : src == null ? null : src.content, me), me, room, src == null ? 0 : src.size);
            copy.isPublic = Boolean.TRUE.equals(bool(body, "is_public"));
            JsonElement wall = body.isJsonObject() ? body.getAsJsonObject().get("securityWall") : null;
            if (wall != null && !wall.isJsonNull()) copy.securityWall = wall;
            copies.add(add(copy).url() != null ? copy.url() : copy.netdiskID);
        }
        return Reply.ok(map("successRoom", rooms, "successRes", copies));
    }

    /** A file by its net-disk id, or a room's file by its URL. */
    File find(String id) {
        File f = files.get(id);
        return f != null ? f : files.values().stream().filter(r -> !r.deleted && r.roomId != null && id.equals(r.url())).findFirst().orElse(null);
    }

    /** The message content with its media copied on the homeserver (a URL of its own); as it is when it has none there. */
    String copyMedia(String content, String owner) {
        JsonObject json = parse(content);
        String url = Homeserver.of(server).copyMedia(str(json, "url"), owner);
        if (url == null) return content;
        json.addProperty("url", url);
        return json.toString();
    }

    /** Whether a user other than the owner may do what the file's security wall names (a flag of the wall). */
    static boolean allowed(File file, String user, String flag) {
        if (user.equals(file.owner) || file.securityWall == null || !file.securityWall.isJsonObject()) return true;
        Boolean allowed = bool(file.securityWall, flag);
        return allowed == null || allowed;
    }

    public void record(File f, String operation, String operator, String roomId, List<String> copies) {
        if (!f.traceable || operation == null) return;
        f.trace.add(0, map("operation", operation, "operator", operator, "roomId", roomId,
                "forwardSpaceId", copies.isEmpty() ? null : copies, "ts", System.currentTimeMillis()));
    }

    Reply bytes(String mxcUri, String content) {
        byte[] bytes = mxcUri == null ? null : Homeserver.of(server).media(mxcUri);
        if (bytes == null) return Reply.error(404, "FC_NOT_FOUND", "no content");
        JsonElement info = parse(content).get("info");
        String mime = info != null && info.isJsonObject() ? str(info, "mimetype") : null;
        return new Reply(200, bytes, mime != null ? mime : "application/octet-stream");
    }

    interface FileHandler {
        Reply handle(File file) throws Exception;
    }

    Reply withFile(Call call, FileHandler handler) throws Exception {
        File f = find(call.group(0));
        if (f == null || f.deleted) return Reply.error(404, "FC_NOT_FOUND", "no such file");
        return handler.handle(f);
    }

    Reply ownFile(Call call, FileHandler handler) throws Exception {
        return withFile(call, f -> call.account.userId.equals(f.owner) ? handler.handle(f) : Reply.error(403, "FC_FORBIDDEN", "not yours"));
    }

    Reply changed(File f) {
        touch(f);
        return status(200);
    }

    Reply list(Call call, java.util.function.Predicate<File> which, String sizeParam) {
        List<Object> list = new ArrayList<>();
        files.values().stream().filter(f -> !f.deleted && which.test(f))
                .sorted(Comparator.comparingLong((File f) -> f.timestamp).reversed())
                .forEach(f -> list.add(json(f, null)));
        int start = (int) longParam(call, "start", 0);
        int size = intParam(call, sizeParam, list.size());
        return Reply.ok(slice(list, start, start + Math.max(0, size)));
    }

    static List<Object> page(List<Object> list, Call call, String sizeParam) {
        int size = intParam(call, sizeParam, 20);
        int from = Math.min(list.size(), Math.max(0, intParam(call, "page", 0)) * size);
        return slice(list, from, from + size);
    }

    static long longParam(Call call, String name, long fallback) {
        try {
            return Long.parseLong(call.query.get(name));
        } catch (Exception e) {
            return fallback;
        }
    }

    static Map<String, Object> json(File f, String event) {
        return map("index", f.index, "event", event, "netdiskID", f.netdiskID, "operator", f.operator, "type", f.type,
                "content", f.content, "owner", f.owner, "from", f.from, "public", f.isPublic, "traceable", f.traceable,
                "timestamp", f.timestamp, "tag", f.tags, "securityWall", f.securityWall);
    }

    Map<String, Object> json(SharedFile f) {
        Accounts.Account user = server.accounts.get(f.updateUser);
        return map("netdiskId", f.netdiskId, "fileName", f.fileName, "size", f.size, "type", f.type, "content", f.content,
                "netdiskType", f.netdiskType, "group", f.group, "groupName", groups.get(f.group), "createTime", f.createTime,
                "updateTime", f.createTime, "updateUser", f.updateUser, "tid", f.group,
                "updateUserName", user == null ? f.updateUser : PlatformApi.name(user));
    }

    /** The shared-disk files whose name holds the key (the platform search). */
    List<Object> searchShared(String key) {
        List<Object> list = new ArrayList<>();
        for (SharedFile f : sharedFiles.values()) {
            if (f.fileName != null && f.fileName.toLowerCase(Locale.ROOT).contains(key)) list.add(json(f));
        }
        return list;
    }

    static JsonObject parse(String json) {
        try {
            JsonElement e = json == null ? null : JsonParser.parseString(json);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }
}
