// Stand-in for the platform's Swan (retail service) and adviser-zone services under apiURL + "/api/v1/" (staff
// records and their order-notice switches, work orders to deliver or grab and the order record, the unread work
// summary, marketing clues, the sensitive words of an app type, the adviser's zone and the article feed with its
// forwards), which no registry serves. The app hands these answers on as raw JSON.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

import static stubserver.PlatformApi.PREFIX;
import static stubserver.PlatformApi.intParam;
import static stubserver.PlatformApi.integer;
import static stubserver.PlatformApi.map;
import static stubserver.PlatformApi.status;
import static stubserver.PlatformApi.str;

public class SwanApi {

    final StubServer server;
    /** staffId -> the staff record (name, shop, ...). */
    public final Map<String, JsonObject> staff = new ConcurrentHashMap<>();
    /** staffId -> the adviser's zone (fzone) detail. */
    public final Map<String, JsonObject> zones = new ConcurrentHashMap<>();
    final Map<String, JsonElement> notices = new ConcurrentHashMap<>();
    /**
     * Work orders: staffId (who owns it; empty while it may be grabbed), orderTypeId, orderStatus, day ("yyyy-MM-dd"),
     * deliver (true: to be delivered by its staff), read (false: counts in the unread summary).
     */
    public final List<JsonObject> orders = new CopyOnWriteArrayList<>();
    /** Marketing clues: staffId, id, ... */
    public final List<JsonObject> intents = new CopyOnWriteArrayList<>();
    /** The article feed: id, categoryId, publishTime (ms), title, ...; forwards are counted in "transCount". */
    public final List<JsonObject> articles = new CopyOnWriteArrayList<>();
    /** App type -> the sensitive words that compliance masks in its messages. */
    public final Map<String, List<String>> sensitiveWords = new ConcurrentHashMap<>();

    SwanApi(StubServer server) {
        this.server = server;
    }

    void register() {
        String p = PREFIX;
        server.route("GET", p + "swan/manager/staff/([^/]+)/notice", call ->
                Reply.ok(notices.getOrDefault(call.group(0), new JsonObject())));
        server.route("PUT", p + "swan/manager/staff/([^/]+)/notice", call -> {
            if (!call.group(0).equals(call.account.userId)) return Reply.error(403, "FC_FORBIDDEN", "not yours");
            notices.put(call.group(0), call.json());
            return status(200);
        });
        server.route("GET", p + "swan/manager/staff/([^/]+)", call -> {
            JsonObject record = staff.get(call.group(0));
            return record == null ? Reply.error(404, "FC_NOT_FOUND", "no such staff") : Reply.ok(record);
        });
        server.route("GET", p + "swan/sensitive/types/([^/]+)/words", call ->
                Reply.ok(map("words", sensitiveWords.getOrDefault(call.group(0), new ArrayList<>()))));
        server.route("GET", p + "swan/manager/fzone/([^/]+)/detail", call -> {
            JsonObject zone = zones.get(call.group(0));
            return zone == null ? Reply.error(404, "FC_NOT_FOUND", "no such zone") : Reply.ok(zone);
        });
        server.route("GET", p + "swan/workorder/staffs/([^/]+)/deliver", call ->
                orders(call, o -> call.group(0).equals(str(o, "staffId")) && Boolean.TRUE.equals(PlatformApi.bool(o, "deliver"))));
        server.route("GET", p + "swan/workorder/staffs/([^/]+)/rush", call ->
                orders(call, o -> str(o, "staffId") == null || str(o, "staffId").isEmpty()));
        server.route("GET", p + "swan/workorder/orders", call -> {
            String staffId = String.valueOf(call.query.get("staffId"));
            int status = intParam(call, "orderStatus", -2);
            String begin = call.query.get("beginDay");
            String end = call.query.get("endDay");
            return orders(call, o -> staffId.equals(str(o, "staffId"))
                    && (status == -2 || Integer.valueOf(status).equals(integer(o, "orderStatus")))
                    && (begin == null || String.valueOf(str(o, "day")).compareTo(begin) >= 0)
                    && (end == null || String.valueOf(str(o, "day")).compareTo(end) <= 0));
        });
        server.route("GET", p + "swan/gearing/work/summary", call -> {
            String me = call.account.userId;
            int unread = 0;
            for (JsonObject o : orders) {
                if (me.equals(str(o, "staffId")) && !Boolean.TRUE.equals(PlatformApi.bool(o, "read"))) unread++;
            }
            return Reply.ok(map("unread", unread));
        });
        server.route("GET", p + "adviserZone/intention/staffId/([^/]+)/increment", call -> {
            List<Object> list = new ArrayList<>();
            for (JsonObject clue : intents) if (call.group(0).equals(str(clue, "staffId"))) list.add(clue);
            return Reply.ok(map("count", list.size(), "list", list));
        });
        server.route("GET", p + "adviserZone/forward/articles/feed", call -> {
            String category = call.query.getOrDefault("categoryId", "recommend");
            long since = System.currentTimeMillis() - intParam(call, "limitDays", 30) * 24L * 3600 * 1000;
            List<Object> list = new ArrayList<>();
            for (JsonObject a : articles) {
                Long time = a.has("publishTime") ? a.get("publishTime").getAsLong() : null;
                if (("recommend".equals(category) || category.equals(str(a, "categoryId"))) && (time == null || time >= since)) list.add(a);
            }
            return Reply.ok(page(call, list));
        });
        server.route("POST", p + "adviserZone/forward/articles/([^/]+)/trans", call -> {
            for (JsonObject a : articles) {
                if (call.group(0).equals(str(a, "id"))) {
                    Integer count = integer(a, "transCount");
                    a.addProperty("transCount", count == null ? 1 : count + 1);
                    return Reply.ok(a);
                }
            }
            return Reply.error(404, "FC_NOT_FOUND", "no such article");
        });
    }

    Reply orders(Call call, Predicate<JsonObject> which) {
        String type = call.query.get("orderTypeId");
        List<Object> list = new ArrayList<>();
        for (JsonObject o : orders) {
            if (type != null && !type.equals(str(o, "orderTypeId"))) continue;
            if (which.test(o)) list.add(o);
        }
        return Reply.ok(page(call, list));
    }

    /** Pages numbered from 1, as the app asks for them. */
    static Map<String, Object> page(Call call, List<Object> list) {
        int size = intParam(call, "size", 10);
        int page = Math.max(1, intParam(call, "page", 1));
        int from = Math.min(list.size(), (page - 1) * size);
        return map("page", page, "size", size, "total", list.size(), "list", PlatformApi.slice(list, from, from + size));
    }
}
