/*
 * Drives the chat room screen end to end under Robolectric, against stub servers that start once
 * for the whole class. Each test signs ALICE in, builds rooms and events on the stub homeserver,
 * and opens RoomActivity through the same intent the app's router builds. It then works the
 * screen's views and polls until the homeserver's event log or the visible texts show the outcome.
 * Every screen opened through openRoom goes into OPENED, and the @After step tears those screens
 * down and ends the session before the next test runs. Helpers read the view tree (texts, find,
 * clickText) and the stored events (sent, sentOfType, sentBodies), and two nested classes play the
 * device's microphone and media store.
 */
package com.syvonix.finochatmessage.chat.ui;

import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.longPressAndPick;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvonix.finochat.finocontacts.contact.contacts.views.SelectorActivity;
import com.syvonix.finochat.repository.upload.FileUploadService;
import com.syvonix.finochat.repository.DbService;
import com.syvonix.finochat.repository.stock.StockManager;
import com.syvonix.finochat.repository.stock.StockService;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatmessage.chat.adapter.AbstractMessagesAdapter;
import com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.adapters.MessageRow;
import org.gallarel.androidsdk.util.JsonUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import android.webkit.MimeTypeMap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import stubserver.ChannelApi;
import stubserver.MatrixApi;
import stubserver.NetDiskApi;
import stubserver.PlatformApi;
import stubserver.StubServers;
import stubserver.SwanApi;
import com.syvonix.finochat.utils.SensitiveWordUtils;

/** The chat room's jobs: open a room and read its history, send a text. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

    /**
     * User ids on the local stub homeserver. ALICE is the user signed in by every test that signs
     * in. BOB is mostly the other party, who creates the rooms and writes in them.
     */
    private static final String ALICE = "@alice:localhost";
    private static final String BOB = "@bob:localhost";

    /**
     * The servers are shared by all tests of the class, so each test creates fresh rooms instead
     * of resetting the server. Several tests undo their changes to shared stub data or app options
     * in finally blocks.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    /**
     * Runs once, after the last test of the class.
     */
    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    /** The rooms a test opened, closed when it ends. */
    private static final List<ActivityController<RoomActivity>> OPENED = new ArrayList<>();

    /**
     * The rooms close and the session's sync ends with the test, and what its background work still posts (syncs,
     * image loads) runs before the test ends: posted into the next test's setup, it would lay out this test's screens
     * without an application. Closing a room ends its image loads (Glide stops the requests of a destroyed screen).
     */
    @After
    public void endSession() throws InterruptedException {
        // Each controller goes through pause, stop and destroy in the order a device uses, so each
        // screen's own teardown runs.
        for (ActivityController<RoomActivity> room : OPENED) {
            room.pause().stop().destroy();
        }
        // OPENED is static, so it is emptied here; otherwise the next test would try to destroy
        // screens that are already destroyed.
        OPENED.clear();
        SignedInApp.endSession();
        // idleFor sleeps half a second of real time and then drains the main looper, so background
        // work posted during teardown runs inside this test.
        idleFor(500);
    }

    private static MatrixApi homeserver() {
        // Every call goes through SignedInApp.server, so all tests of the class reach the same
        // homeserver stub and see each other's rooms and accounts.
        return SignedInApp.server.service(MatrixApi.class);
    }

    /** Bob's room with Alice in it and Bob's message; Alice signed in and her client synced it. */
    private static String roomWithBob(MXSession session, String said) throws Exception {
        // BOB creates the room named Lunch with ALICE in its member list, ALICE joins, and BOB
        // posts the given text.
        String roomId = homeserver().createRoom(BOB, "Lunch", null, false, false, Collections.singletonList(ALICE));
        homeserver().join(roomId, ALICE);
        homeserver().sendEvent(roomId, BOB, "m.room.message", SignedInApp.text(said));
        // Blocks until ALICE's client holds the room and her own membership in it. A room the
        // client does not hold makes the screen close itself, as
        // aRoomTheUserIsNotInClosesWithANotice shows.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getMember(ALICE) != null);
        return roomId;
    }

    /** The room screen as the conversation list opens it (ChatUIManager.startRoomChat, route /finoroom/roomActivity). */
    private static RoomActivity openRoom(String roomId) {
        // setup() runs create, start, post-create, resume and visible, so the returned screen is
        // laid out and live.
        ActivityController<RoomActivity> room = Robolectric.buildActivity(RoomActivity.class, roomIntent(roomId)).setup();
        // Recorded so that endSession destroys this screen when the test ends.
        OPENED.add(room);
        return room.get();
    }

    private static Intent roomIntent(String roomId) {
        // startRoomChat starts the activity on the application context. The shadow application
        // keeps that intent instead of launching it, so the test gets back exactly what the app
        // built.
        Application app = RuntimeEnvironment.getApplication();
        FinoChatClient.getInstance().chatUIManager().startRoomChat(app, roomId);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // These checks fail fast when the router opened nothing, or opened some screen other than
        // RoomActivity.
        assertNotNull("no screen opened", opened);
        assertEquals(RoomActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Starts at the window's decor view, so dialogs and panels attached to the activity window
        // are covered along with the content.
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view ends the walk for its whole subtree, even where its children
        // are marked VISIBLE. Messages the RecyclerView has not laid out are not in the tree, so a
        // text counts only once its row exists.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText extends TextView, so the input's current text is collected too.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void openingARoomShowsItsHistory() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Noodles at noon?");

        // The timeline fills asynchronously from the client's store, so the next line polls rather
        // than checking once.
        RoomActivity room = openRoom(roomId);

        SignedInApp.await(() -> texts(room).contains("Noodles at noon?"));
        // The room name given in roomWithBob must also be visible, in the screen's title.
        assertEquals(true, texts(room).contains("Lunch"));
    }

    @Test
    public void confirmingWhoTheOtherSideIsHoldsOnlyOnceTheServerTakesIt() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Noodles at noon?");
        // ALICE's own chatwith event is written straight onto the homeserver. The test relies on
        // it to bring up the confirmation reminder it waits for next.
        homeserver().sendEvent(roomId, ALICE, "m.room.ext.chatwith", SignedInApp.text("Is this Bob of Bonds?"));
        RoomActivity room = openRoom(roomId);
        SignedInApp.await(() -> room.findViewById(com.syvonix.finochatmessage.R.id.confirm_reminder_is) != null && room.findViewById(com.syvonix.finochatmessage.R.id.confirm_reminder_is).isShown());
        Room chat = session.getDataHandler().getRoom(roomId);

        // While this pattern is set, every request whose path matches it fails on the stub server.
        // The finally block clears it so the rest of the test and later tests reach a working
        // server.
        SignedInApp.server.failing = java.util.regex.Pattern.compile(".*/identity/apply/user");
        try {
            room.findViewById(com.syvonix.finochatmessage.R.id.confirm_reminder_is).performClick();
            // Gives the failing request time to come back and its callback time to run on the main
            // looper before the state is read.
            idleFor(1000);
            // A failed confirmation must leave the room unauthenticated and the reminder still
            // shown, so the user can try again.
            assertEquals(false, chat.getUserAuthenticated());
            assertEquals(true, room.findViewById(com.syvonix.finochatmessage.R.id.confirm_reminder_is).isShown());
        } finally {
            SignedInApp.server.failing = null;
        }
        // The same button, with the server answering again, now succeeds. The await polls the room
        // until it reports the user authenticated.
        room.findViewById(com.syvonix.finochatmessage.R.id.confirm_reminder_is).performClick();
        SignedInApp.await(chat::getUserAuthenticated);
    }

    @Test
    public void aMessageArrivingWhileTheRoomIsOpenShowsInTheTimeline() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Noodles at noon?");
        RoomActivity room = openRoom(roomId);
        SignedInApp.await(() -> texts(room).contains("Noodles at noon?"));

        // Sent on the server while the screen is already open, so it can only reach the timeline
        // through the live sync.
        homeserver().sendEvent(roomId, BOB, "m.room.message", SignedInApp.text("I booked a table"));

        SignedInApp.await(() -> texts(room).contains("I booked a table"));
    }

    @Test
    public void readingARoomSendsTheReadReceipt() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Noodles at noon?");
        // sendEvent returns the new event's id. This is the newest event in the room, so it is the
        // one the read receipt must name.
        String lastId = homeserver().sendEvent(roomId, BOB, "m.room.message", SignedInApp.text("Or dumplings?"));

        RoomActivity room = openRoom(roomId);

        SignedInApp.await(() -> texts(room).contains("Or dumplings?"));
        // Polls the homeserver's stored receipt for ALICE in this room until it points at the
        // newest event.
        SignedInApp.await(() -> lastId.equals(homeserver().readReceipt(roomId, ALICE)));
    }

    @Test
    public void scrollingUpLoadsOlderHistory() throws Exception {
        // the history is there before the sign-in, so the first sync gives only its latest part
        String roomId = homeserver().createRoom(BOB, "Lunch", null, false, false, Collections.singletonList(ALICE));
        homeserver().join(roomId, ALICE);
        // Messages are numbered 1 to 40 in send order, so "Message 40" is the newest and "Message
        // 1" the oldest.
        for (int i = 1; i <= 40; i++) homeserver().sendEvent(roomId, BOB, "m.room.message", SignedInApp.text("Message " + i));
        MXSession session = SignedInApp.signIn(ALICE);
        // Only the room's presence in the client store is awaited before the screen opens.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null);
        RoomActivity room = openRoom(roomId);
        RecyclerView list = room.findViewById(com.syvonix.finochatmessage.R.id.listView_messages);
        // The newest message shows first, which means the first sync's part of the history is on
        // screen.
        SignedInApp.await(() -> texts(room).contains("Message 40"));

        // Each poll scrolls to the top again, because a page of older history loaded by the
        // previous scroll becomes the new top. The loop ends once the oldest message is laid out.
        SignedInApp.await(() -> {
            list.scrollToPosition(0);
            return texts(room).contains("Message 1");
        });
    }

    @Test
    public void sendingATextReachesTheServerAndTheTimeline() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Noodles at noon?");
        RoomActivity room = openRoom(roomId);

        // The send button reads this input, so the text is set directly and no typing events are
        // needed.
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);
        input.setText("Yes, see you there");
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();

        // sent() returns null until a message from ALICE is stored on the homeserver, so this
        // waits for the request to finish.
        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        // The body on the server must equal what was typed.
        assertEquals("Yes, see you there", sent(roomId, ALICE).getAsJsonObject("content").get("body").getAsString());
        SignedInApp.await(() -> texts(room).contains("Yes, see you there"));
        // A successful send leaves the input empty.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void eachTextSentShowsOnceWhileTheRoomStaysOpen() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Noodles at noon?");
        RoomActivity room = openRoom(roomId);
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);
        // Both texts are sent back to back, without waiting in between, so both can be pending at
        // the same time.
        for (String text : Arrays.asList("On my way", "Five minutes")) {
            input.setText(text);
            room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();
        }
        // Waits until every row's event is marked sent and the homeserver returns exactly two of
        // ALICE's messages, so both sends are complete before BOB answers.
        SignedInApp.await(() -> rows(room, null).allMatch(row -> row.getEvent().isSent()) && sentBodies(session, roomId).size() == 2);

        // Bob's answer comes after the homeserver's echoes of the two texts
        homeserver().sendEvent(roomId, BOB, "m.room.message", SignedInApp.text("See you"));
        // BOB's answer reaching the timeline shows that the sync carrying the echoes was
        // processed. Each of ALICE's texts must still have exactly one row, not a pending row plus
        // an echo row.
        SignedInApp.await(() -> rows(room, "See you").count() == 1);
        assertEquals(1, rows(room, "On my way").count());
        assertEquals(1, rows(room, "Five minutes").count());
    }

    /** The timeline's rows, or those of the messages with the body. */
    private static Stream<MessageRow> rows(RoomActivity room, String body) {
        // Reads the adapter's row list rather than the views, so rows that are not on screen are
        // counted too.
        List<MessageRow> rows = ((AbstractMessagesAdapter<?>) MessageActionsJobsTest.list(room).getAdapter()).getMessageRows();
        // With body null every row passes. Otherwise each row's event content is parsed as a
        // message and its body compared, so rows without a matching body drop out.
        return rows.stream().filter(row -> body == null || body.equals(JsonUtils.toMessage(row.getEvent().getContent()).body));
    }

    @Test
    public void mentioningAMemberSendsTheMentionSignal() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Who is coming?");
        RoomActivity room = openRoom(roomId);
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);

        // Appending the at sign opens the member prompt in membersList. Draining the looper lets
        // the prompt fill before the click.
        input.append("@");
        shadowOf(Looper.getMainLooper()).idle();
        // clickText finds the row showing the member name and clicks its nearest ancestor that has
        // a click listener.
        clickText(room.findViewById(com.syvonix.finochatmessage.R.id.membersList), "Bob");
        input.append("and me");
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        // Picking the member turns the input into "@Bob ", and the appended text follows it,
        // giving "@Bob and me".
        assertEquals("@Bob and me", content.get("body").getAsString());
        // The content carries a signals array. Its first entry has type "@" and the picked
        // member's user id as val.
        JsonObject signal = content.getAsJsonArray("signals").get(0).getAsJsonObject();
        assertEquals(content.toString(), "@", signal.get("type").getAsString());
        assertEquals(content.toString(), BOB, signal.get("val").getAsString());
    }

    @Test
    public void typingALinkShowsItsPreviewAndSendsAUrlCard() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Where do we eat?");
        RoomActivity room = openRoom(roomId);
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);
        // The preview view is in the layout from the start; what changes after typing is its
        // visibility.
        View preview = room.findViewById(com.syvonix.finochatmessage.R.id.url_preview_pop_view);

        // Appending, not setting, goes through the input's text watchers the way typing does.
        input.append("https://noodles.example/menu");
        SignedInApp.await(() -> preview.getVisibility() == View.VISIBLE);
        // The URL's host name is what the preview shows, and the sent card carries the same host
        // name as info.title.
        assertEquals(true, texts(room).contains("noodles.example"));
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        // A URL typed while its preview shows is sent as an m.url card, not as plain text.
        assertEquals(content.toString(), "m.url", content.get("msgtype").getAsString());
        assertEquals(content.toString(), "noodles.example", content.getAsJsonObject("info").get("title").getAsString());
        assertEquals("https://noodles.example/menu", content.getAsJsonObject("info").get("url").getAsString());
    }

    @Test
    public void typingAfterSendingTellsTheRoom() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Ready?");
        RoomActivity room = openRoom(roomId);
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);
        // The first send must finish on the server before typing starts again.
        input.append("Almost");
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();
        SignedInApp.await(() -> sent(roomId, ALICE) != null);

        input.append("Two more minutes");

        // Text typed after the send must make the client post a typing notice. The homeserver stub
        // lists ALICE among the room's typers once it arrives.
        SignedInApp.await(() -> homeserver().typing(roomId).contains(ALICE));
    }

    @Test
    public void pickingAnImageFromTheAlbumSendsIt() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Send me the photo");
        RoomActivity room = openRoom(roomId);
        // Storage permission is granted on the application so the album action goes ahead without
        // a prompt. The MIME mapping lets the picked file's png extension resolve to image/png.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        File photo = new File(room.getCacheDir(), "photo.png");
        // A blank 64 by 48 RGB image, written as PNG into the screen's cache directory, is the
        // file the picker hands back.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", photo);

        pickFromPanel(room, com.syvonix.finochatmessage.R.string.album);
        // The album entry starts a GET_CONTENT picker for a result. The test answers it the way a
        // device picker would, with the file's URI as the result data.
        Intent picker = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        assertEquals("m.image", content.get("msgtype").getAsString());
        // Fetching the event's content URL from the homeserver shows that the upload reached the
        // server along with the event.
        assertNotNull(homeserver().media(content.get("url").getAsString()));
    }

    @Test
    public void pickingAFileSendsIt() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Send me the minutes");
        RoomActivity room = openRoom(roomId);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File minutes = new File(room.getCacheDir(), "minutes.pdf");
        // The file holds a short text with a PDF header. The last assert compares the downloaded
        // media with these exact bytes.
        Files.write(minutes.toPath(), "%PDF-1.4 minutes".getBytes(StandardCharsets.UTF_8));

        // Uses the same GET_CONTENT route as the album, but through the file entry of the panel.
        pickFromPanel(room, com.syvonix.finochatmessage.R.string.file);
        Intent picker = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(minutes)));

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        assertEquals("m.file", content.get("msgtype").getAsString());
        // The message body is the picked file's name.
        assertEquals("minutes.pdf", content.get("body").getAsString());
        assertEquals("%PDF-1.4 minutes", new String(homeserver().media(content.get("url").getAsString()), StandardCharsets.UTF_8));
    }

    @Test
    public void filesPickedTogetherReachTheRoomInThePickedOrder() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Send me the papers");
        RoomActivity room = openRoom(roomId);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // Several picked files arrive as ClipData. The first file creates the clip with its name
        // as label, and each later file is added as an item, so the clip lists agenda.pdf and then
        // budget.pdf.
        Intent picked = new Intent();
        for (String name : Arrays.asList("agenda.pdf", "budget.pdf")) {
            File file = new File(room.getCacheDir(), name);
            Files.write(file.toPath(), ("%PDF-1.4 " + name).getBytes(StandardCharsets.UTF_8));
            if (picked.getClipData() == null) picked.setClipData(ClipData.newRawUri(name, Uri.fromFile(file)));
            else picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(file)));
        }
        // the first file's upload ends after the second's
        homeserver().slowMedia.put("agenda.pdf", 1000L);

        pickFromPanel(room, com.syvonix.finochatmessage.R.string.file);
        // The picked intent goes back as the result of the picker the file entry started.
        shadowOf(room).receiveResult(shadowOf(room).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);

        // sentBodies lists ALICE's messages oldest first. The equality below therefore checks that
        // agenda.pdf, whose upload is held back, still lands before budget.pdf.
        SignedInApp.await(() -> sentBodies(session, roomId).size() == 2);
        assertEquals(Arrays.asList("agenda.pdf", "budget.pdf"), sentBodies(session, roomId));
    }

    @Test
    public void pickingAContactSendsABusinessCard() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Who fixes printers?");
        RoomActivity room = openRoom(roomId);

        pickFromPanel(room, com.syvonix.finochatmessage.R.string.business_card);
        // The business card entry opens SelectorActivity for a result.
        Intent selector = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(SelectorActivity.class.getName(), selector.getComponent().getClassName());
        // The result carries parallel lists of user ids and display names, here holding BOB alone.
        shadowOf(room).receiveResult(selector, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(SelectorActivity.EXTRA_RESULT_LIST, new ArrayList<>(Collections.singletonList(BOB)))
                .putStringArrayListExtra(SelectorActivity.EXTRA_RESULT_LIST_NAME, new ArrayList<>(Collections.singletonList("Bob"))));

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        assertEquals(content.toString(), "m.businesscard", content.get("msgtype").getAsString());
        // The card's info.user_id names the picked contact.
        assertEquals(content.toString(), BOB, content.getAsJsonObject("info").get("user_id").getAsString());
    }

    @Test
    public void pickingAPlaceSendsTheLocation() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Where are you?");
        RoomActivity room = openRoom(roomId);
        LocationManager locations = (LocationManager) room.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled the location entry opens the picker; theLocationPickerNeedsGps covers
        // the disabled case.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        pickFromPanel(room, com.syvonix.finochatmessage.R.string.finosdkcommon_location);
        Intent picker = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(LocationActivity.class.getName(), picker.getComponent().getClassName());
        // The fourth constructor argument, 121.47, is what comes back as info.longitude in the
        // sent content.
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("location",
                new LocationActivity.Location("Noodle House", "1 Main St", 31.23, 121.47)));

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        assertEquals(content.toString(), "m.location", content.get("msgtype").getAsString());
        assertEquals(content.toString(), "Noodle House", content.getAsJsonObject("info").get("name").getAsString());
        // The 1e-9 tolerance allows for the double's round trip through JSON.
        assertEquals(121.47, content.getAsJsonObject("info").get("longitude").getAsDouble(), 1e-9);
    }

    @Test
    public void aRoomTheUserIsNotInClosesWithANotice() throws Exception {
        SignedInApp.signIn(ALICE);
        // The room has BOB alone. ALICE is signed in but is not a member, so her client never
        // holds this room.
        String roomId = homeserver().createRoom(BOB, "Bob's notes", null, false, false, Collections.<String>emptyList());

        // a screen that finishes in onCreate goes on to onDestroy, as a device runs it
        ActivityController<RoomActivity> screen = Robolectric.buildActivity(RoomActivity.class, roomIntent(roomId)).create();

        // create() alone is enough here: the screen marks itself finishing and shows the toast
        // checked next.
        assertEquals(true, screen.get().isFinishing());
        assertEquals("房间不存在", ShadowToast.getTextOfLatestToast());
        // Completes the lifecycle of the finishing screen. It is not in OPENED, so endSession does
        // not destroy it.
        screen.destroy();
    }

    @Test
    public void aTextOverTheLimitIsNotSent() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Tell me everything");
        RoomActivity room = openRoom(roomId);
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);
        // 6001 characters of 'a', a length the screen is expected to reject.
        char[] tooLong = new char[6001];
        Arrays.fill(tooLong, 'a');

        input.append(new String(tooLong));
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();
        // Runs what the click posted, so the toast has been shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("您输入的文字已超过最大长度", ShadowToast.getTextOfLatestToast());
        // The rejected text stays in the input, all 6001 characters.
        assertEquals(6001, input.getText().length());
        // Half a second of real time gives any send that did start a chance to reach the server
        // before the check that nothing did.
        Thread.sleep(500);
        assertEquals(null, sent(roomId, ALICE));
    }

    /** Opens the panel of things to send (the input's plus button) and picks the one with the title. */
    private static void pickFromPanel(RoomActivity room, int title) {
        // The multimedia button opens the panel. Draining the looper lays out its items before the
        // search.
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_multimedia).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The title resource is resolved to the screen's string and matched against the whole
        // window.
        clickText(room.getWindow().getDecorView(), room.getString(title));
    }

    /** Clicks the view that holds the text (a func item's cell, a prompt's row). */
    private static void clickText(View root, String text) {
        // find returns the TextView showing the text. The message names the text when nothing
        // matches.
        View found = find(root, text);
        assertNotNull("no " + text, found);
        while (!found.hasOnClickListeners()) found = (View) found.getParent();
        // A label often has no listener of its own; the loop above climbs to the cell or row that
        // handles the click, and a view with its own listener is clicked directly.
        found.performClick();
        // Drains the looper so what the click posts, such as prompt updates or new screens, has
        // run before the caller looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // The shown text is trimmed before it is compared, so labels padded with spaces still
        // match the bare text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        // Depth first, and the first match wins. Unlike texts(), hidden views are searched too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The bodies of the messages the session's user sent to the room, oldest first, as the homeserver gives them back. */
    private static List<String> sentBodies(MXSession session, String roomId) throws Exception {
        List<String> bodies = new ArrayList<>();
        // Asks the homeserver, with ALICE's access token, for at most 20 of the room's messages,
        // so only the latest 20 events are ever seen.
        for (com.google.gson.JsonElement e : SignedInApp.messages(session.getCredentials().accessToken, roomId, 20)) {
            JsonObject event = e.getAsJsonObject();
            // Only m.room.message events whose sender is the session's own user count; BOB's
            // messages and state events are skipped.
            if ("m.room.message".equals(event.get("type").getAsString()) && session.getMyUserId().equals(event.get("sender").getAsString())) {
                // Each match goes to the front of the list, which reverses the order of the
                // response. For a response listing budget.pdf before agenda.pdf, the result is
                // [agenda.pdf, budget.pdf].
                bodies.add(0, event.getAsJsonObject("content").get("body").getAsString());
            }
        }
        return bodies;
    }

    /** The last m.room.message the homeserver holds from the sender, or null. */
    private static JsonObject sent(String roomId, String sender) {
        JsonObject last = null;
        // Reads the stub's own event store, not the client's, so a hit proves that the send
        // reached the server.
        for (JsonObject event : homeserver().events(roomId)) {
            if ("m.room.message".equals(event.get("type").getAsString()) && sender.equals(event.get("sender").getAsString())) {
                // Every later match replaces the earlier one, so the newest message from the
                // sender wins.
                last = event;
            }
        }
        return last;
    }

    @Test
    public void takingAPhotoSendsIt() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Show me the view");
        RoomActivity room = openRoom(roomId);
        // Registers DeviceMediaStore under the media store authority, so the camera action can
        // create the entry it asks the camera to write into.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pickFromPanel(room, com.syvonix.finochatmessage.R.string.take_picture);
        Intent camera = shadowOf(room).getNextStartedActivityForResult().intent;
        // The take-picture entry starts the system camera action for a result.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A blank 64 by 48 image is encoded as JPEG in memory.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // the camera app writes the photo into the media store's entry it was given
        shadowOf(room.getContentResolver()).registerInputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new ByteArrayInputStream(photo.toByteArray()));
        // RESULT_OK with no data, which is how a camera reports a photo written to EXTRA_OUTPUT.
        shadowOf(room).receiveResult(camera, Activity.RESULT_OK, null);

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        assertEquals(content.toString(), "m.image", content.get("msgtype").getAsString());
        assertNotNull(homeserver().media(content.get("url").getAsString()));
    }

    @Test
    public void recordingAVideoSendsIt() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Film the band");
        RoomActivity room = openRoom(roomId);
        // The same media store setup as the photo test, since the video action also needs an
        // output entry.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pickFromPanel(room, com.syvonix.finochatmessage.R.string.take_video);
        Intent camera = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // These bytes are what the app reads back from the output URI. The last assert compares
        // the uploaded media with them verbatim.
        shadowOf(room.getContentResolver()).registerInputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new ByteArrayInputStream("....ftypmp42 the band".getBytes(StandardCharsets.UTF_8)));
        shadowOf(room).receiveResult(camera, Activity.RESULT_OK, null);

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        // no thumbnail can be made here (no frame decoder), and a video without one goes as a file (uploadVideoContent)
        assertEquals(content.toString(), "video/mp4", content.getAsJsonObject("info").get("mimetype").getAsString());
        assertEquals("....ftypmp42 the band", new String(homeserver().media(content.get("url").getAsString()), StandardCharsets.UTF_8));
    }

    @Test
    @Config(shadows = Microphone.class)
    public void holdingTheVoiceButtonRecordsAndSendsAVoiceMessage() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Say it");
        RoomActivity room = openRoom(roomId);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Lets the recording's amr extension resolve to an audio MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("amr", "audio/amr");
        View talk = room.findViewById(com.syvonix.finochatmessage.R.id.btn_voice);

        // Switches the input bar to voice mode. The hold-to-talk button must be visible
        // afterwards.
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_voice_or_text).performClick();
        assertEquals(View.VISIBLE, talk.getVisibility());
        // Down at time 0, two seconds of looper time, then up at 2000 ms. This press is long
        // enough to be sent, unlike the 500 ms press in aVoiceMessageUnderASecondIsNotSent.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 10, 10, 0));

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        assertEquals(content.toString(), "m.audio", content.get("msgtype").getAsString());
        // The uploaded media equals HEARD, so the file given to the recorder is the file that was
        // uploaded.
        assertEquals(Microphone.HEARD, new String(homeserver().media(content.get("url").getAsString()), StandardCharsets.UTF_8));
    }

    /** The device's microphone: a started recorder's file gets what it hears. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * The content every started recorder's file receives; tests compare uploaded media against
         * this exact text.
         */
        static final String HEARD = "#!AMR\n hello";

        @Implementation
        @Override
        protected void start() {
            // The shadow's own start runs first, so the recorder's state moves on as usual.
            super.start();
            try {
                // getOutputPath is the path the app passed to setOutputFile.
                Files.write(new File(getOutputPath()).toPath(), HEARD.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // start() declares no checked exception, so a failed write is rethrown unchecked
                // and fails the test.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void pickingAStockFromThePromptSendsAStockCard() throws Exception {
        PlatformApi platform = SignedInApp.server.service(PlatformApi.class);
        // One stock is added to the platform stub, and code, name and market are the fields the
        // prompt and the card use.
        Map<String, Object> stock = new HashMap<>();
        stock.put("code", "600000");
        stock.put("name", "Pudong Bank");
        stock.put("market", "SH");
        platform.stocks.add(stock);
        // The lenient Gson parser accepts the unquoted keys. The empty key is this test's config
        // entry in the stub, and the finally block removes it, along with the stock, because the
        // stub outlives the test.
        platform.appConfigs.put("", new JsonParser().parse("{roomMenu: {stock: true}}").getAsJsonObject());
        try {
            MXSession session = SignedInApp.signIn(ALICE);
            String roomId = roomWithBob(session, "Which bank?");
            RoomActivity room = openRoom(roomId);
            EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);
            View prompt = room.findViewById(com.syvonix.finochatmessage.R.id.membersList);

            // typed a key at a time: the lone sign has the app load the stock list, the code then finds the stock
            SignedInApp.await(() -> {
                // Each round starts again from a lone '$' and waits out the input's delay, then
                // types the code. If the stock list has not loaded yet, the next round tries
                // again.
                input.setText("$");
                idleFor(300);
                input.append("600");
                idleFor(300);
                // Looks only inside the prompt view for the row showing code and name.
                return find(prompt, "600000 Pudong Bank") != null;
            });
            clickText(prompt, "600000 Pudong Bank");
            // Picking the row replaces the typed "$600" with "$600000 Pudong Bank".
            assertEquals("$600000 Pudong Bank", input.getText().toString());
            room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();

            SignedInApp.await(() -> sent(roomId, ALICE) != null);
            JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
            assertEquals(content.toString(), "fc.convo.ui", content.get("msgtype").getAsString());
            assertEquals("$600000 Pudong Bank", content.get("body").getAsString());
            // The card's content holds a link built from the stock's code and market.
            assertEquals(true, content.toString().contains("stockdetail?code=600000&market=SH"));
        } finally {
            platform.appConfigs.remove("");
            platform.stocks.clear();
        }
    }

    @Test
    public void pickingABotCommandSendsIt() throws Exception {
        String botId = "@weather-bot:localhost";
        // Accounts live as long as the servers, so the bot account is added only when it does not
        // exist yet.
        if (SignedInApp.server.accounts.get(botId) == null) SignedInApp.server.accounts.add(botId, StubServers.DEFAULT_PASSWORD);
        // The bot gets one command, "forecast", with its description, and is registered on the
        // channel stub under its id.
        ChannelApi.Bot bot = new ChannelApi.Bot(botId, "Weather");
        Map<String, Object> command = new HashMap<>();
        command.put("command", "forecast");
        command.put("description", "tomorrow's weather");
        bot.commands.add(command);
        SignedInApp.server.service(ChannelApi.class).bots.put(botId, bot);
        MXSession session = SignedInApp.signIn(ALICE);
        // The bot creates the room with ALICE in it, and the wait below covers her membership, as
        // roomWithBob does.
        String roomId = homeserver().createRoom(botId, "Weather", null, false, true, Collections.singletonList(ALICE));
        homeserver().join(roomId, ALICE);
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getMember(ALICE) != null);
        RoomActivity room = openRoom(roomId);
        View commands = room.findViewById(com.syvonix.finochatmessage.R.id.btn_command);
        View prompt = room.findViewById(com.syvonix.finochatmessage.R.id.membersList);

        // The test waits for the command button to become visible before it clicks it.
        SignedInApp.await(() -> commands.getVisibility() == View.VISIBLE);
        commands.performClick();
        SignedInApp.await(() -> find(prompt, "/forecast tomorrow's weather") != null);
        // The prompt row shows the command with a leading slash, followed by its description.
        clickText(prompt, "/forecast tomorrow's weather");
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        // Only the slash and the command word are sent; the description shown in the prompt is not
        // part of the body.
        assertEquals("/forecast", sent(roomId, ALICE).getAsJsonObject("content").get("body").getAsString());
    }

    @Test
    public void sendingAKnowledgeBaseAnswerSendsItsCard() throws Exception {
        // One knowledge-base entry on the channel stub: question, answer, detail link, time and
        // group.
        Map<String, Object> entry = new HashMap<>();
        entry.put("standardQuestion", "How are deposit rates set?");
        entry.put("answer", "By the central bank's benchmark");
        entry.put("detailUrl", "https://kb.example/rates");
        entry.put("updateTime", "2026-12-01 10:00:00");
        entry.put("group", "deposits");
        SignedInApp.server.service(ChannelApi.class).knowledge.add(entry);
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Ask the base");
        RoomActivity room = openRoom(roomId);
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);

        input.append("rates");
        // The knowledge button searches with the text typed so far.
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_knowledge).performClick();
        SignedInApp.await(() -> texts(room).contains("By the central bank's benchmark"));
        // The send control is looked up from the decor view, so it is found wherever the results
        // are attached in the window.
        room.getWindow().getDecorView().findViewById(com.syvonix.finochatmessage.R.id.web_searcher_item_send).performClick();

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        // The answer goes as an m.url card: its title is the entry's question and its url is the
        // entry's detail link.
        assertEquals(content.toString(), "m.url", content.get("msgtype").getAsString());
        assertEquals("How are deposit rates set?", content.getAsJsonObject("info").get("title").getAsString());
        assertEquals("https://kb.example/rates", content.getAsJsonObject("info").get("url").getAsString());
    }

    @Test
    public void pickingAFileOfTheNetDiskSendsIt() throws Exception {
        Map<String, String> upload = new HashMap<>();
        // A file already in ALICE's net disk, 2048 bytes in size, together with the message
        // content the disk sends when the file is shared.
        upload.put("msgtype", "m.file");
        upload.put("content", "{\"msgtype\":\"m.file\",\"body\":\"bonds.pdf\",\"info\":{\"size\":2048,\"mimetype\":\"application/pdf\"}}");
        SignedInApp.server.service(NetDiskApi.class).addUpload(ALICE, upload, null, 2048);
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Send me the bonds file");
        RoomActivity room = openRoom(roomId);

        pickFromPanel(room, com.syvonix.finochatmessage.R.string.security_disk);
        // The net disk entry opens its screen with a plain start, not for a result.
        Intent opened = shadowOf(room).getNextStartedActivity();
        // the upload service the file space binds, as a device makes it on binding
        Intent uploads = new Intent(room, FileUploadService.class);
        // Robolectric connects bindService only to mappings it has been given. Here the intent is
        // mapped to the binder of a created FileUploadService, so the disk screen's binding
        // succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(uploads, uploads.getComponent(),
                Robolectric.buildService(FileUploadService.class, uploads).create().get().onBind(uploads));
        // The disk screen is built from the class named in the intent, so its class never has to
        // be referenced here.
        Activity disk = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        SignedInApp.await(() -> find(disk.getWindow().getDecorView(), "bonds") != null);
        clickText(disk.getWindow().getDecorView(), "bonds");
        // Clicking the file opens a send screen for a result. That screen is built the same way,
        // and its send button is pressed.
        Intent sending = shadowOf(disk).getNextStartedActivityForResult().intent;
        Activity send = Robolectric.buildActivity(Class.forName(sending.getComponent().getClassName()).asSubclass(Activity.class), sending).setup().get();
        send.findViewById(com.syvonix.finochat.netdisk.R.id.send).performClick();

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        assertEquals(content.toString(), "m.file", content.get("msgtype").getAsString());
        assertEquals("bonds.pdf", content.get("body").getAsString());
        // The net disk stub records the file as shared into this room.
        assertEquals(true, SignedInApp.server.service(NetDiskApi.class).filesOf(ALICE).stream().anyMatch(f -> roomId.equals(f.roomId)));
        // the picker closes once its file is sent
        SignedInApp.await(send::isFinishing);
        // Results are not passed between activities built by hand, so the send screen's code and
        // data are handed to the disk screen here; it must then finish as well.
        shadowOf(disk).receiveResult(sending, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        assertEquals(true, disk.isFinishing());
    }

    @Test
    @Config(shadows = Microphone.class)
    public void aVoiceMessageUnderASecondIsNotSent() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Say it");
        RoomActivity room = openRoom(roomId);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View talk = room.findViewById(com.syvonix.finochatmessage.R.id.btn_voice);
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_voice_or_text).performClick();

        // Released after only 500 ms of looper time.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 10, 10, 0));

        // The too-short notice is visible right after release, with no waiting.
        assertEquals(true, texts(room).contains(room.getString(com.syvonix.finochatmessage.R.string.audio_too_short)));
        // Lets any upload that had started reach the server before the check that none did.
        idleFor(500);
        assertEquals(null, sent(roomId, ALICE));
        // The voice directory in the external cache is left empty, so the short recording was not
        // kept.
        assertEquals(0, new File(room.getExternalCacheDir(), "voice").listFiles().length);
    }

    @Test
    public void theLocationPickerNeedsGps() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Where are you?");
        RoomActivity room = openRoom(roomId);
        LocationManager locations = (LocationManager) room.getSystemService(Context.LOCATION_SERVICE);
        // With GPS disabled, the location entry must not open its picker.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        pickFromPanel(room, com.syvonix.finochatmessage.R.string.finosdkcommon_location);

        assertEquals(room.getString(com.syvonix.finochatmessage.R.string.gps_off), ShadowToast.getTextOfLatestToast());
        // openedForResult drains the shadow's list of started screens. LocationActivity missing
        // from it means the picker never opened.
        assertEquals(false, openedForResult(room).contains(LocationActivity.class.getName()));
    }

    @Test
    public void aDirectChatWhoseFriendLeftOffersNoMediaToSend() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        // BOB creates a direct room, ALICE joins, then BOB leaves.
        String roomId = homeserver().createRoom(BOB, "Bob", null, false, true, Collections.singletonList(ALICE));
        homeserver().join(roomId, ALICE);
        homeserver().leave(roomId, BOB);
        // Waits until ALICE's client sees BOB's membership as "leave", so the screen opens on a
        // direct chat whose other member is gone.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getMember(BOB) != null
                && "leave".equals(session.getDataHandler().getRoom(roomId, false).getState().getMember(BOB).membership));
        RoomActivity room = openRoom(roomId);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pickFromPanel(room, com.syvonix.finochatmessage.R.string.album);

        assertEquals(room.getString(com.syvonix.finochatmessage.R.string.fc_are_not_friends_can_not_send_message_tip), ShadowToast.getTextOfLatestToast());
        // For an intent without a component, openedForResult records its action. The album's
        // GET_CONTENT action missing from the list means no picker was started.
        assertEquals(false, openedForResult(room).contains(Intent.ACTION_GET_CONTENT));
    }

    @Test
    public void aDirectChatNobodyElseJoinedYetOpens() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        // ALICE creates the direct room herself and invites nobody.
        String roomId = homeserver().createRoom(ALICE, "Bob", null, false, true, Collections.emptyList());
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getMember(ALICE) != null);

        RoomActivity room = openRoom(roomId);

        // The screen stays open even though no other member ever joined.
        assertEquals(false, room.isFinishing());
    }

    @Test
    public void aKnowledgeSearchWithoutAnswersSaysSo() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Ask the base");
        RoomActivity room = openRoom(roomId);
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);

        // A search term the knowledge stub has no entry for.
        input.append("tulip");
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_knowledge).performClick();

        // The empty-result text quotes the searched term.
        SignedInApp.await(() -> texts(room).contains("没有找到与 \"tulip\" 相关的内容"));
    }

    @Test
    public void mentioningABotOffersItsInputHints() throws Exception {
        String botId = "@fx-bot:localhost";
        // The display name is set only when the account is created here.
        if (SignedInApp.server.accounts.get(botId) == null) SignedInApp.server.accounts.add(botId, StubServers.DEFAULT_PASSWORD).displayName = "FX";
        ChannelApi.Bot bot = new ChannelApi.Bot(botId, "FX rates");
        // The bot's single input hint: name, detail, the message it sends, and an empty level
        // list.
        bot.hints.add(new JsonParser().parse("{name: 'usd', detail: 'US dollar rate', message: {msgtype: 'm.text', body: 'usd'}, level: []}").getAsJsonObject());
        SignedInApp.server.service(ChannelApi.class).bots.put(botId, bot);
        MXSession session = SignedInApp.signIn(ALICE);
        // BOB creates the room with ALICE and the bot invited, and both join, so the bot is a
        // member the at-prompt can list.
        String roomId = homeserver().createRoom(BOB, "Trading", null, false, false, Arrays.asList(ALICE, botId));
        homeserver().join(roomId, ALICE);
        homeserver().join(roomId, botId);
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getMember(botId) != null);
        RoomActivity room = openRoom(roomId);
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);
        View prompt = room.findViewById(com.syvonix.finochatmessage.R.id.membersList);

        input.append("@");
        // The prompt lists the bot by its display name followed by '@' and the local part of its
        // id.
        SignedInApp.await(() -> find(prompt, "FX @fx-bot") != null);
        clickText(prompt, "FX @fx-bot");
        // Picking the bot switches the prompt to the bot's hints. The bot's title "FX rates" is
        // shown along with them.
        SignedInApp.await(() -> find(prompt, "US dollar rate") != null);
        assertEquals(true, texts(room).contains("FX rates"));
        clickText(prompt, "usd");
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        // The body is compared trimmed, so spacing around the mention does not decide the result.
        // The first signal's val must still name the bot's id.
        assertEquals("@FX usd", content.get("body").getAsString().trim());
        assertEquals(content.toString(), botId, content.getAsJsonArray("signals").get(0).getAsJsonObject().get("val").getAsString());
    }

    @Test
    public void aRoomCommandAnswersWithEntriesAndSendsThePickedOne() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "What does it trade at?");
        // A room command named quote with one parameter, code, and one answer entry.
        ChannelApi.Command quote = new ChannelApi.Command("quote", "a stock's price", "href", Collections.singletonList("code"), null);
        quote.contents.add(new JsonParser().parse("{name: '600000', detail: 'Pudong Bank 10.50',"
                + " content: {msgtype: 'm.text', body: '600000 Pudong Bank 10.50'}}").getAsJsonObject());
        // Makes the channel stub offer this command in this room.
        SignedInApp.server.service(ChannelApi.class).commandInRoom(quote, roomId);
        RoomActivity room = openRoom(roomId);
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);
        View prompt = room.findViewById(com.syvonix.finochatmessage.R.id.membersList);

        input.append("/");
        // The prompt row shows the command, its parameter in angle brackets, then its description.
        SignedInApp.await(() -> find(prompt, "/quote <code> a stock's price") != null);
        clickText(prompt, "/quote <code> a stock's price");
        // Typing part of the code after the command asks for the matching entries.
        input.append("600");
        SignedInApp.await(() -> find(prompt, "600000 Pudong Bank 10.50") != null);
        // Picking an entry sends its content at once, without the send button.
        clickText(prompt, "600000 Pudong Bank 10.50");

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        assertEquals("600000 Pudong Bank 10.50", sent(roomId, ALICE).getAsJsonObject("content").get("body").getAsString());
        // The input is emptied after the pick sends.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void openingAndClosingAServiceRoomTellsItTheUserCameAndWent() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        // The third createRoom argument is the room's extra data. With isSendEnterRoom true, the
        // screen posts enter and leave events as it opens and closes.
        String roomId = homeserver().createRoom(BOB, "Help desk", "{\"isSendEnterRoom\": true}", false, false, Collections.singletonList(ALICE));
        homeserver().join(roomId, ALICE);
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getMember(ALICE) != null);

        // This screen is not put in OPENED, so it is destroyed only by the test itself, and the
        // leave event can be awaited before the test ends.
        ActivityController<RoomActivity> screen = Robolectric.buildActivity(RoomActivity.class, roomIntent(roomId)).setup();
        SignedInApp.await(() -> sentOfType(roomId, "m.room._ext.enter") != null);
        // The enter event's content names the room that was entered.
        assertEquals(roomId, sentOfType(roomId, "m.room._ext.enter").getAsJsonObject("content").get("room_id").getAsString());
        screen.pause().stop().destroy();

        SignedInApp.await(() -> sentOfType(roomId, "m.room._ext.leave") != null);
    }

    /** The last event of the type Alice sent into the room, or null. */
    private static JsonObject sentOfType(String roomId, String type) {
        JsonObject last = null;
        for (JsonObject event : homeserver().events(roomId)) {
            // Matches type and sender together. A later match replaces an earlier one, so the
            // newest event of the type wins, and null is returned when there is none.
            if (type.equals(event.get("type").getAsString()) && ALICE.equals(event.get("sender").getAsString())) last = event;
        }
        return last;
    }

    @Test
    public void aPhotoJustTakenIsOfferedAndSentFromThePanel() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Did you take it?");
        RoomActivity room = openRoom(roomId);
        // Registered before the photo is inserted, so the insert below lands in this provider.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        // the camera app has just saved a photo into the media store
        File photo = new File(room.getCacheDir(), "IMG_1.jpg");
        // The photo file exists on disk, and its length fills the SIZE column.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_1.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.SIZE, photo.length());
        values.put(MediaStore.Images.Media.DATA, photo.getPath());
        // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, as the media store columns
        // define them, so both read as now.
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        Uri taken = room.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Reading the new entry's URI returns the photo file's bytes.
        shadowOf(room.getContentResolver()).registerInputStream(taken, new ByteArrayInputStream(Files.readAllBytes(photo.toPath())));

        room.findViewById(com.syvonix.finochatmessage.R.id.btn_multimedia).performClick();
        // Opening the panel shows a popup offering the recent photo. The test waits for that popup
        // to appear.
        SignedInApp.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        // Clicking the popup's content opens a preview screen for a result.
        Intent preview = shadowOf(room).getNextStartedActivityForResult().intent;
        Activity previewing = Robolectric.buildActivity(Class.forName(preview.getComponent().getClassName()).asSubclass(Activity.class), preview).setup().get();
        // The preview's confirm button carries the platform's OK string.
        clickText(previewing.getWindow().getDecorView(), previewing.getString(android.R.string.ok));
        // Results are not passed between activities built by hand, so the preview's result is
        // handed back to the room here.
        shadowOf(room).receiveResult(preview, shadowOf(previewing).getResultCode(), shadowOf(previewing).getResultIntent());

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        assertEquals(content.toString(), "m.image", content.get("msgtype").getAsString());
        assertNotNull(homeserver().media(content.get("url").getAsString()));
    }

    @Test
    public void aScreenshotInASecretRoomTellsTheRoom() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        // The lenient parser reads the unquoted keys. creation_content marks the room as secret.
        JsonObject params = new JsonParser().parse("{name: 'Secret plans', visibility: 'private', creation_content: {is_secret: true}}").getAsJsonObject();
        String roomId = homeserver().createRoom(BOB, params);
        // The room starts with no invitees, so BOB invites ALICE before she joins.
        homeserver().invite(roomId, BOB, ALICE);
        homeserver().join(roomId, ALICE);
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getMember(ALICE) != null);
        RoomActivity room = openRoom(roomId);
        // The media store is registered after the screen has opened. The insert below notifies
        // observers of the new entry.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);

        // the system saves a screenshot into the media store
        ContentValues values = new ContentValues();
        // Only the name, a path in a screenshots folder and the time added are given; no file
        // exists at that path.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_1.png");
        values.put(MediaStore.Images.Media.DATA, "/sdcard/Pictures/Screenshots/Screenshot_1.png");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        room.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        assertEquals(content.toString(), "m.notice", content.get("msgtype").getAsString());
        // The notice body is ALICE's display name followed by the screenshot notice string.
        assertEquals("Alice" + room.getString(com.syvonix.finochatmessage.R.string.screenshot_notice), content.get("body").getAsString());
    }

    /** The screens the room asked to open for a result, from the list Robolectric keeps of them. */
    private static List<String> openedForResult(Activity activity) {
        List<String> opened = new ArrayList<>();
        // Each call takes the next recorded intent off the shadow's list, so the loop empties the
        // list. Later calls after this one find nothing.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            // Intents without a component are recorded by action, so implicit pickers can be
            // matched too.
            opened.add(next.intent.getComponent() != null ? next.intent.getComponent().getClassName() : next.intent.getAction());
        }
        return opened;
    }

    /** Lets real time pass for the app's timers (debounced input) while running the main looper. */
    private static void idleFor(long millis) throws InterruptedException {
        // Sleeping on the test thread lets background threads and wall-clock timers advance. The
        // idle then runs on the main looper whatever they posted.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's media store (Robolectric has none): the entries a camera app is given to write into. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Keyed by entry URI. A ConcurrentHashMap lets inserts and queries from different threads
         * proceed without a lock; its iteration order is not insertion order.
         */
        private final Map<Uri, ContentValues> entries = new ConcurrentHashMap<>();

        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as ready once setupContentProvider creates it.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from one by the number of stored entries. The first insert into a
            // collection URI gets that URI with "/1" appended, and inserts into different
            // collections share the same count.
            Uri entry = ContentUris.withAppendedId(uri, entries.size() + 1);
            // Stores a copy, so later changes to the caller's ContentValues do not reach the
            // stored entry.
            entries.put(entry, new ContentValues(values));
            // Notifies the new entry's URI, which observers of the collection that also watch
            // descendants receive. The screenshot test waits on this path.
            getContext().getContentResolver().notifyChange(entry, null);
            return entry;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues entry = entries.get(uri);
            // Answers only for stored entry URIs, with the MIME type they were inserted with, or
            // null when none was given.
            return entry == null ? null : entry.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /** An entry, or the entries of a collection (every entry here is recent, as the app's queries ask). */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, arguments and sort order are ignored. A row is produced for the asked URI
            // itself and for every entry directly under it.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map.Entry<Uri, ContentValues> entry : entries.entrySet()) {
                // Comparing against the URI plus a slash means a collection matches only its
                // children, not a sibling URI whose text merely starts with it.
                if (!uri.equals(entry.getKey()) && !entry.getKey().toString().startsWith(uri + "/")) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // _ID is taken from the last path segment of the entry URI. Any other column
                    // comes from the stored values and is null when it was not inserted.
                    row[i] = BaseColumns._ID.equals(projection[i]) ? (Object) ContentUris.parseId(entry.getKey()) : entry.getValue().get(projection[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Changes nothing and reports zero rows changed.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes nothing and reports zero rows deleted.
            return 0;
        }
    }

    @Test
    public void pickingAChannelAfterTheHashSendsTheChannelSignal() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        // A private room marked as a channel through creation_content, which ALICE is invited to
        // and joins.
        String channelId = homeserver().createRoom(BOB, new JsonParser().parse("{name: 'Ops', visibility: 'private', creation_content: {is_channel: true}}").getAsJsonObject());
        homeserver().invite(channelId, BOB, ALICE);
        homeserver().join(channelId, ALICE);
        String roomId = roomWithBob(session, "Where do we talk about the outage?");
        // The client must know the room as a channel before the '#' prompt can list it.
        SignedInApp.await(() -> session.getDataHandler().getRoom(channelId, false) != null
                && session.getDataHandler().getRoom(channelId, false).getState().isChannel);
        RoomActivity room = openRoom(roomId);
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);
        View prompt = room.findViewById(com.syvonix.finochatmessage.R.id.membersList);

        input.append("#");
        // The prompt row shows the channel's name after a hash and a space.
        SignedInApp.await(() -> find(prompt, "# Ops") != null);
        clickText(prompt, "# Ops");
        input.append("please");
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
        // After the pick the input holds "#Ops ", and the appended "please" follows it.
        assertEquals("#Ops please", content.get("body").getAsString());
        JsonObject signal = content.getAsJsonArray("signals").get(0).getAsJsonObject();
        assertEquals(content.toString(), "#", signal.get("type").getAsString());
        // For a channel signal, val is an object whose roomId names the channel, not a plain
        // string as with a member.
        assertEquals(content.toString(), channelId, signal.getAsJsonObject("val").get("roomId").getAsString());
    }

    @Test
    public void aSensitiveWordIsMaskedInADispatchRoomUnderCompliance() throws Exception {
        // The compliance stub gets "insider" as a sensitive word under "staff". The app option
        // turns checking on, and the finally block turns the option off again.
        SignedInApp.server.service(SwanApi.class).sensitiveWords.put("staff", Collections.singletonList("insider"));
        ServiceFactory.getInstance().getOptions().swan.sensitiveWords = true;
        try {
            MXSession session = SignedInApp.signIn(ALICE);
            // The extra data makes this a dispatch room in which ALICE is the staff member.
            String roomId = homeserver().createRoom(BOB, "Order 42", "{\"custService\": {\"type\": \"dispatch\", \"staffId\": \"" + ALICE + "\"}}",
                    false, false, Collections.singletonList(ALICE));
            homeserver().join(roomId, ALICE);
            SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                    && session.getDataHandler().getRoom(roomId, false).getState().getMember(ALICE) != null);
            RoomActivity room = openRoom(roomId);
            // Waits until the word list has loaded into SensitiveWordUtils, so the text typed next
            // is checked against it.
            SignedInApp.await(() -> SensitiveWordUtils.INSTANCE.hasSensitiveWord("insider"));
            EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);

            input.append("no insider tips here");
            room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();

            SignedInApp.await(() -> sent(roomId, ALICE) != null);
            JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
            // The seven-letter word becomes four asterisks in the sent body. The unmasked text
            // travels separately in extra.sensitiveOriginalText.
            assertEquals(content.toString(), "no **** tips here", content.get("body").getAsString());
            assertEquals(content.toString(), "no insider tips here", content.getAsJsonObject("extra").get("sensitiveOriginalText").getAsString());
        } finally {
            ServiceFactory.getInstance().getOptions().swan.sensitiveWords = false;
        }
    }

    @Test
    public void aDirectChatsTitleShowsTheFriendOnline() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = homeserver().createRoom(BOB, "Bob", null, false, true, Collections.singletonList(ALICE));
        homeserver().join(roomId, ALICE);
        // Bob's phone syncs: he is online
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(BOB));
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(SignedInApp.server.baseUrl() + "/_matrix/client/r0/sync?access_token=" + token).build()).execute().close();
        // Waits for BOB's presence to reach ALICE's store, so the title reads it when the screen
        // opens.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getMember(ALICE) != null
                && session.getDataHandler().getStore().getUser(BOB) != null
                && "online".equals(session.getDataHandler().getStore().getUser(BOB).presence));

        RoomActivity room = openRoom(roomId);

        // The online status text in the title is read as soon as the screen opens.
        assertEquals("PC在线", ((TextView) room.findViewById(com.syvonix.finochatmessage.R.id.tvOnlineStatus)).getText().toString());
    }

    @Test
    public void quotingAMessageSendsTheQuoteWithTheReply() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Noodles at noon?");
        RoomActivity room = openRoom(roomId);

        // MessageActionsJobsTest's helpers find BOB's row and long-press it, then pick the quote
        // action by its menu label.
        longPressAndPick(row(room, "Noodles at noon?"), "引用");
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);
        input.append("Yes");
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        // The body is the quoted sender and text in corner brackets, then a dashed separator line,
        // then the reply.
        assertEquals("「Bob:Noodles at noon?」\n- - - - - - - - - - - - - - -\nYes",
                sent(roomId, ALICE).getAsJsonObject("content").get("body").getAsString());
    }

    @Test
    public void tappingAVoiceMessageDownloadsAndPlaysIt() throws Exception {
        // the device's player knows the recording's length
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Listen to this");
        // SignedInApp.upload stores the bytes on the homeserver and returns their content URL.
        String url = SignedInApp.upload(session, "#!AMR\n voice".getBytes(StandardCharsets.UTF_8), "audio/amr");
        // BOB's audio message points at that URL and states a duration of 2000 ms.
        homeserver().sendEvent(roomId, BOB, "m.room.message", new JsonParser().parse("{msgtype: 'm.audio', body: 'voice', url: '" + url
                + "', info: {mimetype: 'audio/amr', duration: 2000, size: 12}}").getAsJsonObject());
        RoomActivity room = openRoom(roomId);
        RecyclerView list = com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.list(room);
        // Finds the play zone in the list, and the click goes to its enclosing message body view.
        View zone = com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.viewIn(list, com.syvonix.finochatmessage.R.id.rl_play_zone);

        com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.enclosing(zone, com.syvonix.finochatmessage.R.id.msg_body).performClick();
        // Advances the looper by 300 ms so the tap's download and start of play can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        com.syvonix.finochat.utils.AudioPlayService player = ((com.syvonix.finochatmessage.chat.adapter.MessagesListAdapter) list.getAdapter()).getAudioPlayService();
        // The adapter's audio service must report playing once the download has finished.
        SignedInApp.await(player::isPlaying);
    }

    @Test
    public void cardsWithEmptyOrUnknownPartsShowInTheTimeline() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "Some odd ones");
        // a table with no rows yet, a forwarded chat with no lines, a fund with no rate yet, a call of another kind
        homeserver().sendEvent(roomId, BOB, "m.room.message", new JsonParser().parse("{msgtype: 'm.list', body: 'Rates', info: {url: 'http://localhost/rates', list: []}}").getAsJsonObject());
        // Each of these events is sent by BOB, with the text message last.
        homeserver().sendEvent(roomId, BOB, "m.room.message", new JsonParser().parse("{msgtype: 'm.combine_forward', body: 'Chat history', descriptions: []}").getAsJsonObject());
        homeserver().sendEvent(roomId, BOB, "m.room.message", new JsonParser().parse("{msgtype: 'm.swan.product', body: 'Fund', info: {code: 'F002', name: 'New Fund', rate: '--'}}").getAsJsonObject());
        homeserver().sendEvent(roomId, BOB, "m.call.hangup", new JsonParser().parse("{call_id: 'c1', version: 0, info: {isVideoCall: '2'}}").getAsJsonObject());
        homeserver().sendEvent(roomId, BOB, "m.room.message", SignedInApp.text("That was all"));

        RoomActivity room = openRoom(roomId);

        RecyclerView list = MessageActionsJobsTest.list(room);
        // rowIn looks up a row in the list showing each text. The strings are matched as written,
        // including the leading space of the fourth one.
        for (String shown : new String[] {"查看更多", "Chat history", "New Fund", " 通话结束", "That was all"}) {
            MessageActionsJobsTest.rowIn(list, shown);
        }
    }

    @Test
    public void recommendingAProductInADispatchRoomSendsItsCard() throws Exception {
        // Turns on the product recommendation entry of the room menu. The finally block turns it
        // off again.
        ServiceFactory.getInstance().getOptions().appConfig.roomMenu.productRecommend = true;
        try {
            MXSession session = SignedInApp.signIn(ALICE);
            // The retailId in the room's extra data ends up as the customerId of the products page
            // URL.
            String roomId = homeserver().createRoom(BOB, "Order 43", "{\"custService\": {\"type\": \"dispatch\", \"staffId\": \"" + ALICE + "\", \"retailId\": \"r-7\"}}",
                    false, false, Collections.singletonList(ALICE));
            homeserver().join(roomId, ALICE);
            SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                    && session.getDataHandler().getRoom(roomId, false).getState().getMember(ALICE) != null);
            RoomActivity room = openRoom(roomId);

            pickFromPanel(room, com.syvonix.finochatmessage.R.string.products_recommend);
            Intent page = shadowOf(room).getNextStartedActivityForResult().intent;
            // Only the end of the URL is checked, so the page's base address does not affect the
            // test.
            assertEquals(true, page.getStringExtra("EXTRA_URL").endsWith("/webapps/pages/products?login=false&customerId=r-7"));
            // the products page answers with the products picked
            shadowOf(room).receiveResult(page, Activity.RESULT_OK, new Intent().putExtra("EXTRA_PRODUCTS",
                    "[{code: 'F001', name: 'Steady Income Fund', rate: '3.2%', url: 'https://funds.example/F001'}]"));

            SignedInApp.await(() -> sent(roomId, ALICE) != null);
            JsonObject content = sent(roomId, ALICE).getAsJsonObject("content");
            assertEquals(content.toString(), "m.swan.product", content.get("msgtype").getAsString());
            // The card's info.name is the picked product's name.
            assertEquals(content.toString(), "Steady Income Fund", content.getAsJsonObject("info").get("name").getAsString());
        } finally {
            ServiceFactory.getInstance().getOptions().appConfig.roomMenu.productRecommend = false;
        }
    }

    @Test
    public void pickingAnEmoticonPutsItInTheTextSent() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String roomId = roomWithBob(session, "How was the trip?");
        RoomActivity room = openRoom(roomId);
        // Takes the first emoji of the first list in EmojiTable's map. Which one that is depends
        // on the map's iteration order, so the test never names it.
        String emoji = sj.keyboard.emoji.EmojiTable.getEmojis().values().iterator().next().get(0);
        EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);
        input.append("Great ");

        // The face button opens the emoticon panel. Draining the looper lays it out before the
        // search.
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_face).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = room.findViewById(com.syvonix.finochatmessage.R.id.view_epv);
        // Checks that the emoji is shown in the panel before it is clicked.
        com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.rowIn(panel, emoji);
        clickText(panel, emoji);
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();

        SignedInApp.await(() -> sent(roomId, ALICE) != null);
        // The emoji is inserted after the text typed before it.
        assertEquals("Great " + emoji, sent(roomId, ALICE).getAsJsonObject("content").get("body").getAsString());
    }

    @Test
    public void aCustomerWritingASensitiveWordAlertsTheComplianceSystem() throws Exception {
        // A word list under "retail" and the app type set to retail. The finally block puts both
        // options back to false and "staff".
        SignedInApp.server.service(SwanApi.class).sensitiveWords.put("retail", Collections.singletonList("guaranteed"));
        ServiceFactory.getInstance().getOptions().swan.sensitiveWords = true;
        ServiceFactory.getInstance().getOptions().appType = "retail";
        try {
            MXSession session = SignedInApp.signIn(ALICE);
            // BOB is the staff member of this dispatch room, so ALICE writes in it as the
            // customer.
            String roomId = homeserver().createRoom(BOB, "Order 44", "{\"custService\": {\"type\": \"dispatch\", \"staffId\": \"" + BOB + "\"}}",
                    false, false, Collections.singletonList(ALICE));
            homeserver().join(roomId, ALICE);
            SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                    && session.getDataHandler().getRoom(roomId, false).getState().getMember(ALICE) != null);
            RoomActivity room = openRoom(roomId);
            // Waits until the retail word list has loaded.
            SignedInApp.await(() -> SensitiveWordUtils.INSTANCE.hasSensitiveWord("guaranteed"));
            EditText input = room.findViewById(com.syvonix.finochatmessage.R.id.et_chat);

            input.append("is the return guaranteed?");
            room.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();

            SignedInApp.await(() -> sent(roomId, ALICE) != null);
            // a customer of unknown level writes unmasked, and the compliance system is told
            assertEquals("is the return guaranteed?", sent(roomId, ALICE).getAsJsonObject("content").get("body").getAsString());
            // The channel stub collects the notices sent to the compliance system. The first one
            // must name the room and ALICE as gid.
            SignedInApp.await(() -> !SignedInApp.server.service(ChannelApi.class).notices.isEmpty());
            JsonObject notice = SignedInApp.server.service(ChannelApi.class).notices.get(0).getAsJsonObject();
            assertEquals(notice.toString(), roomId, notice.get("roomId").getAsString());
            assertEquals(notice.toString(), ALICE, notice.get("gid").getAsString());
        } finally {
            ServiceFactory.getInstance().getOptions().swan.sensitiveWords = false;
            ServiceFactory.getInstance().getOptions().appType = "staff";
        }
    }
}
