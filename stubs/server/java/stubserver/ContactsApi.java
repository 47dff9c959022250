// Stand-in for the platform's contacts services under apiURL + "/api/v1/" (the organisation tree and its search, the
// contact book (friends of other organisations also as its external contacts), friendships, custom tags and remarks,
// and the platform search), which no registry serves.
// A friendship invite makes the direct room on the homeserver (through Homeserver).
package stubserver;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

import static stubserver.PlatformApi.PREFIX;
import static stubserver.PlatformApi.firstRoomId;
import static stubserver.PlatformApi.firstUserId;
import static stubserver.PlatformApi.map;
import static stubserver.PlatformApi.status;
import static stubserver.PlatformApi.str;
import static stubserver.PlatformApi.strings;

public class ContactsApi {

    /** The contact type of the organisation tree, and of the bots. */
    public static final String BRANCHES = "branches";
    public static final String MY_BOTS = "mybots";
    static final String ROOT = "-1";

    public static class Department {
        public final String id;
        public final String name;
        public final String parentId;
        public final Set<String> members = ConcurrentHashMap.newKeySet();

        Department(String id, String name, String parentId) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
        }
    }

    /** One side of a friendship: the direct room, and whether this side has accepted it. */
    static class Friendship {
        final String roomId;
        final String inviter;
        boolean accepted;

        Friendship(String roomId, String inviter, boolean accepted) {
            this.roomId = roomId;
            this.inviter = inviter;
            this.accepted = accepted;
        }
    }

    final StubServer server;
    String organisationName;
    final Map<String, Department> departments = new ConcurrentHashMap<>();
    /** owner -> friend -> friendship, on both sides. */
    final Map<String, Map<String, Friendship>> friendships = new ConcurrentHashMap<>();
    /** owner -> tag -> the users the owner gave it. */
    final Map<String, Map<String, Set<String>>> tags = new ConcurrentHashMap<>();
    /** owner -> user -> remark ({remarkName, remarkDescription}). */
    final Map<String, Map<String, JsonElement>> remarks = new ConcurrentHashMap<>();

    ContactsApi(StubServer server) {
        this.server = server;
    }

    public String organisationName() {
        if (organisationName == null) organisationName = server.service(PlatformApi.class).domain();
        return organisationName;
    }

    public void setOrganisationName(String name) {
        organisationName = name;
    }

    /** Adds a department under a parent (null for the top); users go to it with place(). */
    public Department addDepartment(String id, String name, String parentId) {
        Department department = new Department(id, name, parentId == null ? ROOT : parentId);
        departments.put(id, department);
        return department;
    }

    public void place(String userId, String departmentId) {
        for (Department d : departments.values()) d.members.remove(userId);
        departments.get(departmentId).members.add(userId);
    }

    /** The user's department, or null when the user sits at the top of the tree. */
    public Department departmentOf(String userId) {
        for (Department d : departments.values()) if (d.members.contains(userId)) return d;
        return null;
    }

    Map<String, Friendship> friendsOf(String userId) {
        return friendships.computeIfAbsent(userId, k -> new ConcurrentHashMap<>());
    }

    Map<String, Set<String>> tagsOf(String userId) {
        return tags.computeIfAbsent(userId, k -> new ConcurrentHashMap<>());
    }

    void register() {
        String p = PREFIX;
        server.route("GET", p + "platform/users/([^/]+)/contacts", call -> contactBook(call.group(0)));
        server.route("GET", p + "fsc/users/([^/]+)/contacts/([^/]+)", call -> {
            if (MY_BOTS.equals(call.group(1))) return bots();
            return branches(ROOT);
        });
        server.route("GET", p + "fsc/users/([^/]+)/contacts/([^/]+)/([^/]+)", call -> branches(call.group(2)));
        server.route("GET", p + "fsc/local/search", call -> {
            String key = String.valueOf(call.query.get("arg")).toLowerCase(Locale.ROOT);
            String within = call.query.get("contactId");
            List<Object> found = new ArrayList<>();
            for (Accounts.Account account : server.accounts.all()) {
                if (!ours(account.userId)) continue;
                if (within != null && !within.isEmpty() && !ROOT.equals(within) && !inside(account.userId, within)) continue;
                if (matches(account, key)) found.add(map("fcid", account.userId, "name", PlatformApi.name(account)));
            }
            return Reply.ok(found);
        });

        // friendships
        server.route("POST", p + "fed/friendship/invite", this::invite);
        // the homeserver's refusal of the join (a withdrawn invitation) answers as its join does
        server.route("POST", p + "fed/friendship/accept", MatrixApi.wrap(call -> {
            JsonElement body = call.json();
            String me = call.account.userId;
            String inviter = firstUserId(body, me);
            Friendship friendship = inviter == null ? null : friendsOf(me).get(inviter);
            String roomId = firstRoomId(body);
            if (friendship == null || (roomId != null && !roomId.equals(friendship.roomId))) {
                if (roomId == null) return PlatformApi.status(404);
                Homeserver.of(server).join(roomId, me);
                return Reply.ok(map("roomId", roomId));
            }
            Homeserver.of(server).join(friendship.roomId, me);
            friendship.accepted = true;
            return Reply.ok(map("roomId", friendship.roomId));
        }));
        server.route("POST", p + "fed/friendship/reject", call -> {
            JsonElement body = call.json();
            String me = call.account.userId;
            String inviter = firstUserId(body, me);
            String roomId = firstRoomId(body);
            Friendship friendship = inviter == null ? null : friendsOf(me).remove(inviter);
            if (friendship != null) {
                friendsOf(inviter).remove(me);
                roomId = friendship.roomId;
            }
            if (roomId == null) return PlatformApi.status(404);
            Homeserver.of(server).leave(roomId, me);
            return Reply.ok(map("roomId", roomId));
        });
        server.route("POST", p + "fed/friendship/delete", call -> {
            String me = call.account.userId;
            String other = firstUserId(call.json(), me);
            Friendship friendship = other == null ? null : friendsOf(me).remove(other);
            if (friendship == null) return PlatformApi.status(404);
            friendsOf(other).remove(me);
            return status(200);
        });
        server.route("GET", p + "uac/bot/getBot/([^/]+)", call -> {
            ChannelApi.Bot bot = server.service(ChannelApi.class).bots.get(call.group(0));
            if (bot == null) return Reply.error(404, "FC_NOT_FOUND", "no such bot");
            return Reply.ok(map("id", bot.id, "name", bot.name, "description", bot.description, "detail", bot.detail));
        });

        // tags
        server.route("GET", p + "tag/([^/]+)/all", call -> Reply.ok(map("cust", custTags(call.group(0)), "sys", sysTags())));
        server.route("GET", p + "tag/([^/]+)/cust", call -> Reply.ok(new ArrayList<>(tagsOf(call.group(0)).keySet())));
        server.route("POST", p + "tag/cust/add", call -> {
            JsonElement body = call.json();
            String tag = str(body, "tag");
            if (tag == null || tag.isEmpty()) return Reply.error(400, "FC_BAD_REQUEST", "标签不能为空");
            Map<String, Set<String>> mine = tagsOf(call.account.userId);
            if (mine.containsKey(tag)) return Reply.error(403, "FC_TAG_IN_USE", "标签已存在");
            Set<String> users = ConcurrentHashMap.newKeySet();
            users.addAll(strings(body, "toFcid"));
            mine.put(tag, users);
            return status(200);
        });
        server.route("POST", p + "tag/cust/edit", call -> {
            JsonElement body = call.json();
            Map<String, Set<String>> mine = tagsOf(call.account.userId);
            String tag = str(body, "tag");
            Set<String> users = tag == null ? null : mine.remove(tag);
            if (users == null) return Reply.error(404, "FC_NOT_FOUND", "标签不存在");
            String newTag = str(body, "newTag");
            users.clear();
            users.addAll(strings(body, "toFcid"));
            mine.put(newTag == null || newTag.isEmpty() ? tag : newTag, users);
            return status(200);
        });
        server.route("DELETE", p + "tag/([^/]+)/cust/([^/]+)", call ->
                status(tagsOf(call.group(0)).remove(call.group(1)) != null ? 200 : 404));
        server.route("GET", p + "tag/cust/([^/]+)/tag/([^/]+)", call -> {
            List<String> list = new ArrayList<>();
            tagsOf(call.group(0)).forEach((tag, users) -> {
                if (users.contains(call.group(1))) list.add(tag);
            });
            return Reply.ok(list);
        });
        server.route("PUT", p + "tag/cust/([^/]+)/tag/([^/]+)", call -> {
            String user = call.group(1);
            List<String> wanted = strings(call.json(), "tags");
            Map<String, Set<String>> mine = tagsOf(call.group(0));
            mine.values().forEach(users -> users.remove(user));
            for (String tag : wanted) mine.computeIfAbsent(tag, k -> ConcurrentHashMap.newKeySet()).add(user);
            return status(200);
        });

        // remarks
        server.route("GET", p + "remark/cust/([^/]+)", call ->
                Reply.ok(remarks.computeIfAbsent(call.group(0), k -> new ConcurrentHashMap<>())));
        server.route("POST", p + "remark/cust/([^/]+)", call -> {
            Map<String, JsonElement> mine = remarks.computeIfAbsent(call.group(0), k -> new ConcurrentHashMap<>());
            JsonElement body = call.json();
            if (body.isJsonObject()) body.getAsJsonObject().entrySet().forEach(e -> mine.put(e.getKey(), e.getValue()));
            return status(200);
        });

        server.route("POST", p + "platform/search", this::search);
    }

    /** Invites a user to be a friend: the direct room is made at once, and the invitee accepts or rejects it. */
    Reply invite(Call call) {
        String me = call.account.userId;
        String other = firstUserId(call.json(), me);
        if (other == null || server.accounts.get(other) == null) return Reply.error(404, "FC_NOT_FOUND", "no such user");
        Friendship known = friendsOf(me).get(other);
        if (known != null) return Reply.ok(map("roomId", known.roomId));
        String roomId = Homeserver.of(server).createRoom(me, null, null, false, true, Collections.singletonList(other));
        friendsOf(me).put(other, new Friendship(roomId, me, true));
        friendsOf(other).put(me, new Friendship(roomId, me, false));
        return Reply.ok(map("roomId", roomId));
    }

    Reply contactBook(String userId) {
        List<Object> friends = new ArrayList<>();
        List<Object> external = new ArrayList<>();
        Map<String, JsonElement> myRemarks = remarks.getOrDefault(userId, Collections.emptyMap());
        ChannelApi channels = server.service(ChannelApi.class);
        friendsOf(userId).forEach((friend, friendship) -> {
            if (!friendship.accepted) return;
            friends.add(map("toFcid", friend, "roomId", friendship.roomId,
                    "remark", remarkOf(myRemarks, friend), "isBot", channels.bots.containsKey(friend)));
            // a friend of another organisation (another domain) is also one of the external contacts
            if (!domainOf(friend).equals(domainOf(userId))) {
                Accounts.Account account = server.accounts.get(friend);
                external.add(map("fcid", friend, "name", account == null ? friend : PlatformApi.name(account),
                        "type", "external", "roomId", friendship.roomId, "rank", 0, "state", 0));
            }
        });
        List<Object> groups = new ArrayList<>();
        groups.add(map("id", ROOT, "name", organisationName(), "type", BRANCHES, "onclick", "window", "rank", 0, "icon", ""));
        if (!channels.bots.isEmpty()) groups.add(map("id", ROOT, "name", "机器人", "type", MY_BOTS, "onclick", "window", "rank", 1, "icon", ""));
        return Reply.ok(map("RCSContacts", friends, "ExternalContacts", external, "CustomContacts", groups));
    }

    static String domainOf(String userId) {
        return userId.substring(userId.indexOf(':') + 1);
    }

    /** Whether the user belongs to this server's organisation (its domain); the others are external. */
    boolean ours(String userId) {
        return domainOf(userId).equals(server.service(PlatformApi.class).domain());
    }

    /** The sub-departments and the members of a department ("-1": the top of the tree). */
    Reply branches(String departmentId) {
        if (!ROOT.equals(departmentId) && !departments.containsKey(departmentId)) return Reply.error(404, "FC_NOT_FOUND", "no such department");
        List<Object> branches = new ArrayList<>();
        for (Department d : departments.values()) {
            if (d.parentId.equals(departmentId)) branches.add(map("id", d.id, "name", d.name, "type", BRANCHES, "rank", 0));
        }
        List<Object> users = new ArrayList<>();
        for (Accounts.Account account : server.accounts.all()) {
            if (!ours(account.userId)) continue;
            Department d = departmentOf(account.userId);
            boolean here = ROOT.equals(departmentId) ? d == null : d != null && d.id.equals(departmentId);
            if (here) users.add(user(account.userId, BRANCHES));
        }
        return Reply.ok(map("branches", branches, "users", users, "count", branches.size() + users.size()));
    }

    Reply bots() {
        List<Object> users = new ArrayList<>();
        for (ChannelApi.Bot bot : server.service(ChannelApi.class).bots.values()) {
            users.add(map("fcid", bot.id, "name", bot.name, "type", MY_BOTS, "rank", 0, "state", 0));
        }
        return Reply.ok(map("branches", new ArrayList<>(), "users", users, "count", users.size()));
    }

    Map<String, Object> user(String userId, String type) {
        Accounts.Account account = server.accounts.get(userId);
        return map("fcid", userId, "name", account == null ? userId : PlatformApi.name(account), "type", type, "rank", 0, "state", 0);
    }

    boolean inside(String userId, String departmentId) {
        for (Department d = departmentOf(userId); d != null; d = departments.get(d.parentId)) {
            if (d.id.equals(departmentId)) return true;
        }
        return false;
    }

    static boolean matches(Accounts.Account account, String key) {
        return account.userId.toLowerCase(Locale.ROOT).contains(key)
                || PlatformApi.name(account).toLowerCase(Locale.ROOT).contains(key)
                || (account.phone != null && account.phone.contains(key));
    }

    List<Object> custTags(String owner) {
        List<Object> list = new ArrayList<>();
        Map<String, JsonElement> myRemarks = remarks.getOrDefault(owner, Collections.emptyMap());
        tagsOf(owner).forEach((tag, users) -> list.add(tagResult(tag, users, myRemarks, 1)));
        return list;
    }

    /** The organisation's own tags: each department names its members. */
    List<Object> sysTags() {
        List<Object> list = new ArrayList<>();
        for (Department d : departments.values()) list.add(tagResult(d.name, d.members, Collections.emptyMap(), 2));
        return list;
    }

    Map<String, Object> tagResult(String tag, Collection<String> users, Map<String, JsonElement> remarks, int type) {
        List<Object> result = new ArrayList<>();
        for (String user : users) result.add(map("toFcid", user, "remark", remarkOf(remarks, user)));
        return map("tag", tag, "result", result, "type", type);
    }

    /** A user's "remark" as the platform sends it: the owner's remark name, or else the user's own name. */
    String remarkOf(Map<String, JsonElement> remarks, String userId) {
        JsonElement remark = remarks.get(userId);
        String name = remark == null ? null : str(remark, "remarkName");
        if (name != null && !name.isEmpty()) return name;
        Accounts.Account account = server.accounts.get(userId);
        return account == null ? userId : PlatformApi.name(account);
    }

    /** The platform search: 0 all, 2 messages, 4 contacts, 5 knowledge, 8 channels, 9 tags, 11 shared disk. */
    Reply search(Call call) {
        JsonElement body = call.json();
        Integer type = PlatformApi.integer(body, "type");
        String key = String.valueOf(str(body, "keyword")).toLowerCase(Locale.ROOT);
        int t = type == null ? 0 : type;
        String me = call.account.userId;
        Map<String, Object> data = new LinkedHashMap<>();
        if (t == 0 || t == 4) {
            List<Object> contacts = new ArrayList<>();
            for (Accounts.Account account : server.accounts.all()) {
                if (!account.userId.equals(me) && ours(account.userId) && matches(account, key)) contacts.add(contactInfo(account, new ArrayList<>()));
            }
            data.put("contactInfo", contacts);
        }
        if (t == 0 || t == 2) data.put("messageInfo", Homeserver.of(server).searchMessages(me, key));
        if (t == 0 || t == 5) {
            List<Object> knowledge = new ArrayList<>();
            for (Object o : server.service(ChannelApi.class).knowledge(null, key)) {
                Map<?, ?> entry = (Map<?, ?>) o;
                knowledge.add(map("title", entry.get("standardQuestion"), "description", entry.get("answer"),
                        "image", entry.get("avatarUrl"), "group", entry.get("group"), "date", entry.get("updateTime"),
                        "url", entry.get("detailUrl")));
            }
            data.put("knowledgeInfo", knowledge);
        }
        if (t == 0 || t == 8) data.put("channelInfo", server.service(ChannelApi.class).searchChannels(key));
        if (t == 0 || t == 9) {
            Map<String, List<String>> byUser = new LinkedHashMap<>();
            tagsOf(me).forEach((tag, users) -> {
                if (tag.toLowerCase(Locale.ROOT).contains(key)) users.forEach(u -> byUser.computeIfAbsent(u, k -> new ArrayList<>()).add(tag));
            });
            for (Department d : departments.values()) {
                if (d.name.toLowerCase(Locale.ROOT).contains(key)) d.members.forEach(u -> byUser.computeIfAbsent(u, k -> new ArrayList<>()).add(d.name));
            }
            List<Object> tagged = new ArrayList<>();
            byUser.forEach((user, matched) -> {
                Accounts.Account account = server.accounts.get(user);
                if (account != null) tagged.add(contactInfo(account, matched));
            });
            data.put("tagInfo", tagged);
        }
        if (t == 0 || t == 11) data.put("shareNetdiskInfo", server.service(NetDiskApi.class).searchShared(key));
        return Reply.ok(map("data", data));
    }

    Map<String, Object> contactInfo(Accounts.Account account, List<String> matchTag) {
        PlatformApi.Profile profile = server.service(PlatformApi.class).profile(account.userId);
        List<String> userTags = new ArrayList<>(profile.tags);
        return map("fcid", account.userId, "name", PlatformApi.name(account), "displayName", PlatformApi.name(account),
                "tags", userTags, "practiceNum", profile.employeeId, "phone", account.phone, "email", profile.email,
                "hotline", profile.hotline, "matchTag", matchTag);
    }
}
