/*
 * Robolectric tests that drive the SDK's REST clients and MXSession against a fresh StubServer
 * whose seed users all have password pw. Callbacks land in an Answer, whose get() waits for any
 * reply, rethrows failures and asserts that no Matrix error came. Tests that expect a refusal wait
 * on done and read error themselves. The helpers chain: login yields Credentials, config wraps
 * them with the server's URL, and session builds a file store, data handler and session, starts
 * syncing and waits for the initial sync. The tests cover login, sync and back-paging, messages
 * between two users, media upload and download, text search and a refused send.
 */
package org.gallarel.androidsdk;

import static com.syvonix.finochatapp.SignedInApp.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.gallarel.androidsdk.data.EventTimeline;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.data.store.MXFileStore;
import org.gallarel.androidsdk.listeners.MXEventListener;
import org.gallarel.androidsdk.listeners.MXMediaDownloadListener;
import org.gallarel.androidsdk.listeners.MXMediaUploadListener;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.client.EventsRestClient;
import org.gallarel.androidsdk.rest.client.LoginRestClient;
import org.gallarel.androidsdk.rest.client.RoomsRestClient;
import org.gallarel.androidsdk.rest.model.CreateRoomResponse;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.rest.model.login.LoginUser;
import org.gallarel.androidsdk.rest.model.message.Message;
import org.gallarel.androidsdk.rest.model.message.TextInfo;
import org.gallarel.androidsdk.rest.model.message.TextMessage;
import org.gallarel.androidsdk.rest.model.search.SearchResponse;
import org.gallarel.androidsdk.util.JsonUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;
import stubserver.StubServers;

/** The SDK's clients and session against the stand-in homeserver: login, sync, rooms and messages, search, media, refusals. */
@RunWith(RobolectricTestRunner.class)
public class MatrixSdkTest {

    private StubServer server;
    private Context context;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        StubServers.registerApis(server);
        StubServers.seed(server, "pw");
        server.start(0);
        // The Robolectric application serves as the context for the file store and the media
        // download.
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The answer of one call: its result or its Matrix error. */
    private static class Answer<T> implements ApiCallback<T> {
        /**
         * These fields are volatile because callbacks may run on another thread than the polling
         * await. Each callback writes done last, so a reader that sees done also sees the result
         * field.
         */
        volatile boolean done;
        volatile T info;
        volatile MatrixError error;
        volatile Exception failure;

        @Override
        public void onSuccess(T info) {
            this.info = info;
            done = true;
        }

        @Override
        public void onNetworkError(Exception e) {
            // Network and unexpected errors both go to failure, so get() rethrows either one
            // alike.
            failure = e;
            done = true;
        }

        @Override
        public void onMatrixError(MatrixError e) {
            error = e;
            done = true;
        }

        @Override
        public void onUnexpectedError(Exception e) {
            failure = e;
            done = true;
        }

        /**
         * Returns info once done: it throws a failure first, then fails the test with errcode and
         * message if a Matrix error came. The result may be null, as for Answer<Void>.
         */
        T get() throws Exception {
            await(() -> done);
            if (failure != null) throw failure;
            assertTrue(error == null ? "" : error.errcode + " " + error.error, error == null);
            return info;
        }
    }

    private HomeServerConnectionConfig config(Credentials credentials) {
        // With null credentials this config suits the login call, and with a login's credentials
        // it suits everything else.
        return new HomeServerConnectionConfig(Uri.parse(server.baseUrl()), null, credentials, null, false);
    }

    private Answer<Credentials> login(String user, String password) {
        Answer<Credentials> answer = new Answer<>();
        // No waiting here, so callers choose between get() for success and reading error for a
        // refusal.
        new LoginRestClient(config(null)).loginKongWithoutRetry(new LoginUser(user, password, null, "pwd", "android", null, null),
                answer, "login");
        return answer;
    }

    /** A started session of a seed user, after its initial sync. */
    private MXSession session(String user) throws Exception {
        return session(config(login(user, "pw").get()));
    }

    private MXSession session(HomeServerConnectionConfig config) throws Exception {
        // Each call builds its own store, data handler and session, so two users in one test never
        // share state.
        MXDataHandler dataHandler = new MXDataHandler(new MXFileStore(config, context), config.getCredentials());
        MXSession session = new MXSession.Builder(config, dataHandler, context).build();
        session.startEventStream(null);
        // Waiting for the initial sync means rooms and messages are already in the store when the
        // session is returned.
        await(dataHandler::isInitialSyncComplete);
        return session;
    }

    @Test
    public void loginGivesTheUsersCredentials() throws Exception {
        Credentials credentials = login("@alice:localhost", "pw").get();
        assertEquals("@alice:localhost", credentials.userId);
        assertNotNull(credentials.accessToken);
    }

    @Test
    public void loginWithAWrongPasswordIsForbidden() throws Exception {
        // Waits on done instead of calling get(), since get() would fail the test on the expected
        // error.
        Answer<Credentials> answer = login("@alice:localhost", "wrong");
        await(() -> answer.done);
        assertEquals(MatrixError.FORBIDDEN, answer.error.errcode);
        assertEquals(Integer.valueOf(403), answer.error.mStatus);
    }

    @Test
    public void initialSyncBringsARoomAndItsTimeline() throws Exception {
        // The room and its message are made over REST before any session exists, so the session
        // can learn of them only through its initial sync.
        HomeServerConnectionConfig config = config(login("@alice:localhost", "pw").get());
        RoomsRestClient rooms = new RoomsRestClient(config);
        Map<String, Object> params = new HashMap<>();
        params.put("name", "Lunch");
        Answer<CreateRoomResponse> created = new Answer<>();
        rooms.createRoom(params, created);
        String roomId = created.get().roomId;
        Message message = new Message();
        message.body = "noon?";
        Answer<Event> sent = new Answer<>();
        rooms.sendEventToRoom("t1", roomId, Event.EVENT_TYPE_MESSAGE, JsonUtils.toJson(message), sent);
        sent.get();

        MXSession alice = session(config);
        Room room = alice.getDataHandler().getRoom(roomId, false);
        assertNotNull(room);
        assertEquals("Lunch", room.getState().name);
        // The store's messages are copied into a list, and the newest message is expected last.
        List<Event> events = new ArrayList<>(alice.getDataHandler().getStore().getRoomMessages(roomId));
        assertEquals("noon?", events.get(events.size() - 1).getContentAsJsonObject().get("body").getAsString());

        // going back past a rename, the older message is given the name the room had then
        Map<String, Object> name = new HashMap<>();
        name.put("name", "Dinner");
        Answer<Void> renamed = new Answer<>();
        // The rename is a room-name state event with an empty state key.
        rooms.sendStateEvent(roomId, "m.room.name", "", name, renamed);
        renamed.get();
        // Waits until live sync has brought the rename into the room's state before paging back.
        await(() -> "Dinner".equals(room.getState().name));
        Map<String, String> nameAt = new HashMap<>();
        EventTimeline timeline = room.getLiveTimeLine();
        // For each message with a body, records the room name in the state handed along with that
        // event.
        timeline.addEventTimelineListener((event, direction, state) -> {
            if (event.getContentAsJsonObject().has("body")) nameAt.put(event.getContentAsJsonObject().get("body").getAsString(), state.name);
        });
        timeline.initHistory();
        Answer<Integer> page = new Answer<>();
        // The live state already says Dinner, so the assertion checks that back-paging hands the
        // older message the state from before the rename.
        timeline.backPaginate(page);
        page.get();
        assertEquals("Lunch", nameAt.get("noon?"));
    }

    @Test
    public void aMessageSentInARoomReachesTheOtherMemberBySync() throws Exception {
        MXSession alice = session("@alice:localhost");
        MXSession bob = session("@bob:localhost");
        Answer<String> created = new Answer<>();
        alice.createPublicRoom("Open", null, created);
        String roomId = created.get();
        Answer<String> joined = new Answer<>();
        // Bob joins before his listener is added, so only events synced after that reach it.
        bob.joinRoom(roomId, joined);
        joined.get();

        AtomicReference<String> heard = new AtomicReference<>();
        bob.getDataHandler().addListener(new MXEventListener() {
            @Override
            public void onLiveEvent(Event event, RoomState roomState) {
                // Filtering by type and room keeps other synced events, such as membership
                // changes, from setting heard.
                if (Event.EVENT_TYPE_MESSAGE.equals(event.type) && roomId.equals(event.roomId)) {
                    heard.set(event.getContentAsJsonObject().get("body").getAsString());
                }
            }
        });
        Message message = new Message();
        message.body = "hello bob";
        Room room = alice.getDataHandler().getRoom(roomId);
        Answer<Void> sent = new Answer<>();
        room.sendEvent(new Event(message, alice.getMyUserId(), roomId), sent);
        sent.get();
        await(() -> heard.get() != null);
        assertEquals("hello bob", heard.get());

        // a copy of a text message is a text message with the same text and format
        TextMessage text = new TextMessage();
        text.msgtype = Message.MSGTYPE_TEXT;
        text.body = "hello bob";
        text.info = new TextInfo();
        text.info.mimetype = "text/markdown";
        Message copy = text.deepCopy();
        assertTrue(copy instanceof TextMessage);
        assertEquals("hello bob", copy.body);
        assertEquals("text/markdown", ((TextMessage) copy).info.mimetype);
    }

    @Test
    public void anUploadedMediaDownloadsIntoTheCache() throws Exception {
        MXSession alice = session("@alice:localhost");
        byte[] bytes = "a small file".getBytes(StandardCharsets.UTF_8);
        AtomicReference<String> contentUri = new AtomicReference<>();
        // Upload runs asynchronously: the listener receives the content URI, and the test polls
        // for it.
        alice.getMediasCache().uploadContent(new ByteArrayInputStream(bytes), "note.txt", "text/plain", "up1",
                new MXMediaUploadListener() {
                    @Override
                    public void onUploadComplete(String uploadId, String uri) {
                        contentUri.set(uri);
                    }
                });
        await(() -> contentUri.get() != null);
        assertTrue(contentUri.get().startsWith("mxc://"));

        AtomicReference<Boolean> complete = new AtomicReference<>();
        // downloadMedia returns an id, which is used later to attach a second listener to the same
        // download.
        String downloadId = alice.getMediasCache().downloadMedia(context, alice.getHomeServerConfig(), contentUri.get(), "text/plain", null,
                new MXMediaDownloadListener() {
                    @Override
                    public void onDownloadComplete(String downloadId) {
                        complete.set(true);
                    }
                });
        await(() -> complete.get() != null);
        // The cached file is found again from the content URI and mime type, and must hold exactly
        // the uploaded bytes.
        File file = alice.getMediasCache().mediaCacheFile(contentUri.get(), "text/plain");
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

        // a listener added after the end (a caller on a worker thread adds its own late) is told the end too
        AtomicReference<Boolean> late = new AtomicReference<>();
        // Registered under the finished download's id, after completion, and expected to be told
        // of the end anyway.
        alice.getMediasCache().addDownloadListener(downloadId, new MXMediaDownloadListener() {
            @Override
            public void onDownloadComplete(String downloadId) {
                late.set(true);
            }
        });
        await(() -> late.get() != null);
    }

    @Test
    public void searchFindsARoomMessageByItsWords() throws Exception {
        HomeServerConnectionConfig config = config(login("@alice:localhost", "pw").get());
        RoomsRestClient rooms = new RoomsRestClient(config);
        Answer<CreateRoomResponse> created = new Answer<>();
        rooms.createRoom(new HashMap<>(), created);
        String roomId = created.get().roomId;
        for (String body : new String[]{"the quarterly report is ready", "lunch at noon"}) {
            Message message = new Message();
            message.body = body;
            Answer<Event> sent = new Answer<>();
            rooms.sendEventToRoom(body, roomId, Event.EVENT_TYPE_MESSAGE, JsonUtils.toJson(message), sent);
            sent.get();
        }

        Answer<SearchResponse> found = new Answer<>();
        // The query "Report" is capitalised while the message says "report", so the match must
        // ignore case. Only the first of the two messages matches, and its highlight comes back in
        // lower case.
        new EventsRestClient(config).searchMessagesByText("Report", Collections.singletonList(roomId), 0, 0, null, found);
        SearchResponse.RoomEvents events = found.get().searchCategories.roomEvents;
        assertEquals(1, events.results.size());
        assertEquals("the quarterly report is ready", events.results.get(0).result.getContentAsJsonObject().get("body").getAsString());
        assertEquals(Collections.singletonList("report"), events.highlights);
    }

    @Test
    public void sendingIntoAnUnknownRoomIsRefused() throws Exception {
        MXSession alice = session("@alice:localhost");
        Answer<Event> answer = new Answer<>();
        // The room id names no room the server knows, so the refusal arrives as a Matrix error
        // with M_NOT_FOUND, not as a failure.
        alice.getRoomsApiClient().sendEventToRoom("t2", "!nowhere:localhost", Event.EVENT_TYPE_MESSAGE, new JsonObject(), answer);
        await(() -> answer.done);
        assertEquals("M_NOT_FOUND", answer.error.errcode);
    }
}
