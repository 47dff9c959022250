package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MatrixApiTest {

    private final OkHttpClient http = new OkHttpClient();
    private StubServer server;
    private String base;
    private String messageId;

    @Before
    public void start() throws IOException {
        server = new StubServer();
        StubServers.registerApis(server);
        StubServers.seed(server, "pw");
        server.start(0);
        base = server.baseUrl() + "/_matrix/client/r0";
    }

    @After
    public void stop() {
        server.stop();
    }

    private JsonObject call(String method, String path, String token, String json) throws IOException {
        String url = base + path + (path.contains("?") ? "&" : "?") + "access_token=" + token;
        RequestBody body = json == null ? null : RequestBody.create(MediaType.parse("application/json"), json);
        try (Response response = http.newCall(new Request.Builder().url(url).method(method, body).build()).execute()) {
            String text = response.body().string();
            assertTrue(path + ": " + text, response.isSuccessful());
            return JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private String login(String user) throws IOException {
        String body = "{\"user_id\":\"" + user + "\",\"password\":\"pw\",\"login_type\":\"pwd\"}";
        return call("POST", "/login/kong", "", body).get("access_token").getAsString();
    }

    /** Alice creates a room, invites Bob and writes into it; Bob's sync shows the invitation, then the message. */
    private String roomWithMessage(String alice, String bob, String text) throws IOException {
        String roomId = call("POST", "/createRoom", alice, "{\"name\":\"Team\",\"preset\":\"private_chat\"}").get("room_id").getAsString();
        call("POST", "/rooms/" + roomId + "/invite", alice, "{\"user_id\":\"@bob:localhost\"}");
        messageId = call("PUT", "/rooms/" + roomId + "/send/m.room.message/txn1", alice,
                "{\"msgtype\":\"m.text\",\"body\":\"" + text + "\"}").get("event_id").getAsString();
        return roomId;
    }

    private static JsonArray timeline(JsonObject sync, String roomId) {
        return sync.getAsJsonObject("rooms").getAsJsonObject("join").getAsJsonObject(roomId).getAsJsonObject("timeline").getAsJsonArray("events");
    }

    private static String lastBody(JsonArray events) {
        String body = null;
        for (JsonElement event : events) {
            JsonObject content = event.getAsJsonObject().getAsJsonObject("content");
            if (content.has("body")) body = content.get("body").getAsString();
        }
        return body;
    }

    @Test
    public void syncShowsInvitationThenMessagesOfTheJoinedRoom() throws IOException {
        String alice = login("alice");
        String bob = login("@bob:localhost");
        String roomId = roomWithMessage(alice, bob, "hello bob");

        JsonObject first = call("GET", "/sync", bob, null);
        assertTrue(first.getAsJsonObject("rooms").getAsJsonObject("invite").has(roomId));

        call("POST", "/join/" + roomId, bob, "{}");
        JsonObject next = call("GET", "/sync?timeout=5000&since=" + first.get("next_batch").getAsString(), bob, null);
        assertEquals("hello bob", lastBody(timeline(next, roomId)));

        // a long-polling sync returns when Alice writes again
        String since = next.get("next_batch").getAsString();
        new Thread(() -> {
            try {
                Thread.sleep(300);
                call("PUT", "/rooms/" + roomId + "/send/m.room.message/txn2", alice, "{\"msgtype\":\"m.text\",\"body\":\"again\"}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        assertEquals("again", lastBody(timeline(call("GET", "/sync?timeout=10000&since=" + since, bob, null), roomId)));
    }

    @Test
    public void messagesPaginateBackwards() throws IOException {
        String alice = login("alice");
        String roomId = call("POST", "/createRoom", alice, "{\"preset\":\"private_chat\"}").get("room_id").getAsString();
        for (int i = 1; i <= 5; i++) {
            call("PUT", "/rooms/" + roomId + "/send/m.room.message/m" + i, alice, "{\"msgtype\":\"m.text\",\"body\":\"m" + i + "\"}");
        }
        JsonObject page = call("GET", "/rooms/" + roomId + "/messages?dir=b&limit=3", alice, null);
        assertEquals("m5", lastBody(slice(page.getAsJsonArray("chunk"), 0)));
        assertEquals("m3", lastBody(slice(page.getAsJsonArray("chunk"), 2)));
        JsonObject older = call("GET", "/rooms/" + roomId + "/messages?dir=b&limit=3&from=" + page.get("end").getAsString(), alice, null);
        assertEquals("m2", lastBody(slice(older.getAsJsonArray("chunk"), 0)));
        assertEquals("m1", lastBody(slice(older.getAsJsonArray("chunk"), 1)));
    }

    private static JsonArray slice(JsonArray events, int index) {
        JsonArray one = new JsonArray();
        one.add(events.get(index));
        return one;
    }

    @Test
    public void redactionEmptiesTheMessageForEveryone() throws IOException {
        String alice = login("alice");
        String bob = login("bob");
        String roomId = roomWithMessage(alice, bob, "oops");
        call("POST", "/join/" + roomId, bob, "{}");
        String eventId = messageId;

        call("PUT", "/rooms/" + roomId + "/redact/" + eventId + "/r1", alice, "{}");

        JsonObject sync = call("GET", "/sync", bob, null);
        boolean seen = false;
        for (JsonElement element : timeline(sync, roomId)) {
            JsonObject event = element.getAsJsonObject();
            if (eventId.equals(event.get("event_id").getAsString())) {
                assertEquals(0, event.getAsJsonObject("content").size());
                seen = true;
            }
            if ("m.room.redaction".equals(event.get("type").getAsString())) assertEquals(eventId, event.get("redacts").getAsString());
        }
        assertTrue(seen);
    }
}
