package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlatformApiTest {

    private StubServer server;
    private String alice;
    private String bob;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        PlatformApi.registerAll(server);
        server.start(0);
        alice = server.accounts.issueToken(server.accounts.add("@alice:localhost", "secret1"));
        bob = server.accounts.issueToken(server.accounts.add("@bob:localhost", "secret2"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void registrationNeedsTheSmsCodeSentToThePhone() throws Exception {
        assertEquals(200, call("GET", "/api/v1/fdc/register/sms?phone=13800000001", null, null).status);
        assertEquals(429, call("GET", "/api/v1/fdc/register/sms?phone=13800000001", null, null).status);
        String code = server.service(PlatformApi.class).sentSmsCode("13800000001");
        String wrong = code.equals("000000") ? "111111" : "000000";

        Answer refused = call("POST", "/api/v1/fdc/register", null, register(wrong));
        assertEquals(400, refused.status);
        assertNull(server.accounts.get("@carol:localhost"));

        assertEquals(200, call("POST", "/api/v1/fdc/register", null, register(code)).status);
        assertEquals("13800000001", server.accounts.get("@carol:localhost").phone);
        assertEquals(409, call("POST", "/api/v1/fdc/register", null, register(code)).status);
    }

    @Test
    public void friendshipInviteMakesTheDirectRoomThatTheInviteeAccepts() throws Exception {
        JsonObject invitation = new JsonObject();
        invitation.addProperty("fcid", "@alice:localhost");
        invitation.addProperty("toFcid", "@bob:localhost");
        invitation.addProperty("message", "hi");
        Answer invited = call("POST", "/api/v1/fed/friendship/invite", alice, invitation);
        assertEquals(200, invited.status);
        String roomId = invited.json.getAsJsonObject().get("roomId").getAsString();
        assertTrue(roomId.startsWith("!"));

        assertEquals(roomId, friendRoom(alice, "@alice:localhost", "@bob:localhost"));
        assertNull(friendRoom(bob, "@bob:localhost", "@alice:localhost"));

        JsonObject accept = new JsonObject();
        accept.addProperty("userId", "@bob:localhost");
        accept.addProperty("inviterId", "@alice:localhost");
        accept.addProperty("roomId", roomId);
        assertEquals(roomId, call("POST", "/api/v1/fed/friendship/accept", bob, accept).json.getAsJsonObject().get("roomId").getAsString());
        assertEquals(roomId, friendRoom(bob, "@bob:localhost", "@alice:localhost"));
    }

    @Test
    public void aFavouriteIsListedInTheOwnersNetDisk() throws Exception {
        JsonObject favourite = new JsonObject();
        favourite.addProperty("type", "m.text");
        favourite.addProperty("content", "{\"msgtype\":\"m.text\",\"body\":\"keep this\"}");
        favourite.addProperty("from", "@bob:localhost");
        Answer saved = call("POST", "/api/v1/netdisk/favorite", alice, favourite);
        assertEquals(200, saved.status);
        String id = saved.json.getAsJsonObject().get("netDiskID").getAsString();

        JsonArray mine = call("GET", "/api/v1/netdisk/list/self?start=0&length=20", alice, null).json.getAsJsonArray();
        assertEquals(1, mine.size());
        assertEquals(id, mine.get(0).getAsJsonObject().get("netdiskID").getAsString());
        assertEquals("m.text", mine.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals(0, call("GET", "/api/v1/netdisk/list/self", bob, null).json.getAsJsonArray().size());
    }

    @Test
    public void theLicenceServerRefusesTheAppKey() throws Exception {
        JsonObject keys = new JsonObject();
        keys.addProperty("app_key", "some-app-key");
        keys.addProperty("api_url", server.baseUrl());
        Answer answer = call("POST", "/api/v1/fdc/sdk/auth/validity", null, keys);
        assertEquals(403, answer.status);
        assertFalse(answer.json.getAsJsonObject().has("data"));
    }

    private JsonObject register(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", "13800000001");
        body.addProperty("user_id", "carol");
        body.addProperty("display_name", "Carol");
        body.addProperty("verification_code", code);
        body.addProperty("password", "secret3");
        return body;
    }

    /** The direct room of a friend in the user's contact book, or null when the friend is not in it. */
    private String friendRoom(String token, String userId, String friend) throws Exception {
        JsonObject book = call("GET", "/api/v1/platform/users/" + userId + "/contacts", token, null).json.getAsJsonObject();
        for (JsonElement f : book.getAsJsonArray("RCSContacts")) {
            if (friend.equals(f.getAsJsonObject().get("toFcid").getAsString())) return f.getAsJsonObject().get("roomId").getAsString();
        }
        return null;
    }

    private static class Answer {
        int status;
        JsonElement json;
    }

    private Answer call(String method, String path, String token, JsonElement body) throws Exception {
        String url = server.baseUrl() + path;
        if (token != null) url += (path.contains("?") ? "&" : "?") + "access_token=" + token;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        Answer answer = new Answer();
        answer.status = connection.getResponseCode();
        InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(StubServer.readAll(in), StandardCharsets.UTF_8);
        answer.json = text.isEmpty() ? null : JsonParser.parseString(text);
        assertNotNull(method + " " + path, answer);
        return answer;
    }
}
