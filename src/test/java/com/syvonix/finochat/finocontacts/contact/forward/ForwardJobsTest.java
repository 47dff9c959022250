/*
 * Robolectric tests that drive the message-forward flows end to end against stub servers set up
 * once for the class. Each test signs Alice in, creates rooms and sends a message. It opens the
 * room screen and reaches the forward screen through the long-press menu, then clicks through
 * selector, search, creating or confirm screens. Finally it polls the homeserver until the
 * forwarded content appears in the target room. Each started screen is taken from the launching
 * activity's shadow and rebuilt with Robolectric.buildActivity, and child results are handed back
 * with receiveResult, so every step must follow the one that started it.
 */
package com.syvonix.finochat.finocontacts.contact.forward;

import static com.syvonix.finochatapp.SignedInApp.http;
import static com.syvonix.finochatapp.SignedInApp.room;
import static com.syvonix.finochatapp.SignedInApp.send;
import static com.syvonix.finochatapp.SignedInApp.sendContent;
import static com.syvonix.finochatapp.SignedInApp.upload;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.confirmForward;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.enclosing;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.enclosingRow;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.open;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.pick;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.row;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.rowIn;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.find;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.list;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.viewIn;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.longPressAndPick;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.forwardTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvonix.finochat.finocontacts.R;
import com.syvonix.finochat.finocontacts.contact.forward.adapter.ForwardMultipleAdapter;
import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardActivity;
import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardCreatingActivity;
import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardMultipleActivity;
import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardMultipleSearchActivity;
import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardSearcherActivity;
import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardToExternalActivity;
import com.syvonix.finochat.repository.upload.SharedDataItem;
import com.syvonix.finochat.services.IRoomManager;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest;
import com.syvonix.finochatmessage.chat.ui.RoomActivity;
import com.syvonix.finochatmessage.mergeforward.CombineForwardActivity;
import com.syvonix.finochatmessage.select.ui.ChatSelectorForwardActivity;

import org.gallarel.androidsdk.MXSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import stubserver.MatrixApi;

@RunWith(RobolectricTestRunner.class)
public class ForwardJobsTest {

    /**
     * As a class rule the servers are set up once and shared by every test here, so server state
     * outlives a single test.
     */
    @ClassRule
    public static final TestRule SERVERS = SignedInApp.servers();

    @Test
    public void forwardToFriendWithoutRoomInvitesFirst() throws Exception {
        // Signing in comes first because the room, send and message-polling calls below all work
        // through this session or its access token.
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Trip");
        send(session, roomId, "tickets are booked");
        RoomActivity activity = open(roomId);
        longPressAndPick(row(activity, "tickets are booked"), "转发");
        // getNextStartedActivity takes the next recorded start from the shadow's queue, so it is
        // called once for each screen that was launched.
        Intent next = shadowOf(activity).getNextStartedActivity();
        FragmentActivity forward = Robolectric.buildActivity(ForwardActivity.class, next).setup().get();

        // 转发给联系人 opens the contact selector; it answers with Bob, who has no room with Alice yet
        enclosingRow(rowIn(forward.findViewById(android.R.id.content), "转发给联系人")).performClick();
        // The contact selector is never built; its answer is faked with an EXTRA_RESULT_LIST
        // holding one user id, which the forward screen reads from the result intent.
        Intent selector = shadowOf(forward).getNextStartedActivity();
        shadowOf(forward).receiveResult(selector, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("EXTRA_RESULT_LIST", new ArrayList<>(Collections.singletonList("@bob:localhost"))));

        // The confirm opens on the main looper 1 s (device time) after the room can be entered, by when the contacts
        // refresh that the new room's membership starts (0.5 s debounce, then the fetch) has written Bob's friend row;
        // the paused looper's clock runs only as the test moves it, so the test waits for that row in real time first.
        SignedInApp.await(() -> com.syvonix.finochat.repository.DbService.INSTANCE.getDaoSession().getFriendDao().queryBuilder()
                .where(com.syvonix.finochat.model.db.FriendDao.Properties.ToFcid.eq("@bob:localhost")).unique() != null);
        // Confirming only after the friend row exists lets the paused looper's delayed confirm
        // find the contact data it needs.
        confirmForward(forward);

        // the friendship invite made the direct room, and the message went into it
        String direct = com.syvonix.finochat.repository.contacts.ContactsCache.Companion.get("@bob:localhost");
        // Polls the room's five latest messages until one carries the forwarded body; entries
        // without a content object are skipped by the null check.
        SignedInApp.await(() -> {
            for (JsonElement e : SignedInApp.messages(session.getCredentials().accessToken, direct, 5)) {
                JsonObject content = e.getAsJsonObject().getAsJsonObject("content");
                if (content != null && content.has("body") && "tickets are booked".equals(content.get("body").getAsString())) return true;
            }
            return false;
        });
    }

    @Test
    public void forwardToNewGroup() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Trip");
        send(session, roomId, "meet at the gate");
        // forwardScreen asserts that the started screen is ForwardActivity, so a wrong target
        // fails here rather than in a later click.
        FragmentActivity forward = forwardScreen(roomId, "meet at the gate");

        // 创建新聊天 opens the contact selector; with Bob picked, the creating screen makes the group and confirms
        enclosingRow(rowIn(forward.findViewById(android.R.id.content), "创建新聊天")).performClick();
        Intent selector = shadowOf(forward).getNextStartedActivity();
        shadowOf(forward).receiveResult(selector, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("EXTRA_RESULT_LIST", new ArrayList<>(Collections.singletonList("@bob:localhost"))));
        // With the selector answered, the forward screen starts the creating screen itself; the
        // assertion checks the component before it is built.
        Intent creating = shadowOf(forward).getNextStartedActivity();
        assertEquals(ForwardCreatingActivity.class.getName(), creating.getComponent().getClassName());
        FragmentActivity create = Robolectric.buildActivity(ForwardCreatingActivity.class, creating).setup().get();
        confirmForward(create);

        // a new room with Bob in it holds the message
        MatrixApi matrix = SignedInApp.server.service(MatrixApi.class);
        // The new group's id is not known to the test, so every room in the local store except the
        // source room is checked on the homeserver for the message.
        SignedInApp.await(() -> {
            for (org.gallarel.androidsdk.data.Room room : session.getDataHandler().getStore().getRooms()) {
                if (!room.getRoomId().equals(roomId) && has(session, room.getRoomId(), "body", "meet at the gate")) return true;
            }
            return false;
        });
    }

    @Test
    public void forwardToSeveralChatsFoundBySearch() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Trip");
        String cafe = room(session, "Cafe");
        String dinner = room(session, "Dinner");
        send(session, roomId, "bring umbrellas");
        FragmentActivity forward = forwardScreen(roomId, "bring umbrellas");

        // 多选: Cafe picked from the list, Dinner found by the search screen
        assertTrue(shadowOf(forward).clickMenuItem(R.id.complete));
        Intent multiIntent = shadowOf(forward).getNextStartedActivity();
        FragmentActivity multi = Robolectric.buildActivity(ForwardMultipleActivity.class, multiIntent).setup().get();
        enclosingRow(rowIn(multi.findViewById(android.R.id.content), "Cafe")).performClick();
        multi.findViewById(R.id.searcher).performClick();
        Intent searchIntent = shadowOf(multi).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(ForwardMultipleSearchActivity.class, searchIntent).setup().get();
        ((android.widget.EditText) search.findViewById(R.id.et_search)).setText("Din");
        // Advances the paused main looper by 500 ms so delayed work posted after the text change
        // runs before the result list is searched for Dinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        enclosingRow(rowIn(search.findViewById(R.id.roomsList), "Dinner")).performClick();
        search.findViewById(R.id.finish).performClick();
        // The search screen's result code and intent are handed to the multi-select screen by
        // hand, so Dinner is added to the picks alongside Cafe.
        shadowOf(multi).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        multi.findViewById(R.id.btnConfirm).performClick();
        confirmForward(multi);

        // Both picked rooms must hold the body before the wait ends, so a forward that reaches
        // only one of them keeps the poll going.
        SignedInApp.await(() -> has(session, cafe, "body", "bring umbrellas") && has(session, dinner, "body", "bring umbrellas"));

        // the chats loaded again take the old rows' place: the list hears of those leaving
        ForwardMultipleAdapter rows = (ForwardMultipleAdapter) ((RecyclerView) multi.findViewById(R.id.roomsList)).getAdapter();
        // notifiedCount hands back an array whose first slot is read after setData, so the count
        // it holds reflects notifications made during the reload.
        int[] notified = SignedInApp.notifiedCount(rows);
        rows.setData(new ArrayList<>(session.getDataHandler().getStore().getSummaries()), true);
        // After reloading the same summaries, the notified count must equal the number of rows the
        // adapter now holds.
        assertEquals(rows.getItemCount(), notified[0]);
    }

    @Test
    public void shareFileThroughTheChatSelector() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String supper = room(session, "Supper");
        // The file lives in the app cache directory, and its name is the body the room message is
        // expected to carry.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "menu.txt");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write("soup, bread".getBytes(StandardCharsets.UTF_8));
        }
        // A bare set-up Activity is the launcher, so the intent that shareFilesToRoom starts can
        // be read from its shadow.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The room manager is looked up through the router by interface; sharing one item is
        // expected to start the chat selector.
        ARouter.getInstance().navigation(IRoomManager.class)
                .shareFilesToRoom(from, new ArrayList<>(Collections.singletonList(new SharedDataItem(android.net.Uri.fromFile(file)))));
        Intent selectorIntent = shadowOf(from).getNextStartedActivity();
        assertEquals(ChatSelectorForwardActivity.class.getName(), selectorIntent.getComponent().getClassName());

        FragmentActivity selector = Robolectric.buildActivity(ChatSelectorForwardActivity.class, selectorIntent).setup().get();
        enclosingRow(rowIn(selector.findViewById(android.R.id.content), "Supper")).performClick();
        // Idling the main looper lets the share dialog's fragment transaction finish before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) selector.getSupportFragmentManager().findFragmentByTag("ShareFileDialogFragment");
        // The confirm view comes from the message module's resources, since the dialog belongs to
        // that module.
        dialog.requireView().findViewById(com.syvonix.finochatmessage.R.id.tv_confirm).performClick();

        // the file is uploaded and sent into the picked room
        SignedInApp.await(() -> has(session, supper, "body", "menu.txt"));
    }

    @Test
    public void forwardFromCombinedForward() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Inbox");
        String brunch = room(session, "Brunch");
        // A combined-forward message: descriptions give the preview line, and events embeds one
        // text message from another room.
        sendContent(session, roomId, "{\"msgtype\":\"m.combine_forward\",\"body\":\"Trip群聊天记录\","
                + "\"descriptions\":[\"Bob: bring a coat\"],\"events\":[{\"type\":\"m.room.message\",\"sender\":\"@bob:localhost\","
                + "\"event_id\":\"$b1:localhost\",\"room_id\":\"!trip:localhost\",\"origin_server_ts\":1700000000000,"
                + "\"content\":{\"msgtype\":\"m.text\",\"body\":\"bring a coat\"}}]}");
        RoomActivity activity = open(roomId);
        row(activity, "Trip群聊天记录").performClick();
        Intent[] next = new Intent[1];
        // The viewer starts after the click without a fixed delay, so the next started intent is
        // polled for; the one-slot array lets the lambda store it.
        SignedInApp.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Activity viewer = Robolectric.buildActivity(CombineForwardActivity.class, next[0]).setup().get();

        // the toolbar's forward opens a popup whose 转发 goes to the forward screen
        shadowOf(viewer).clickMenuItem(com.syvonix.finochatmessage.R.id.forward);
        // The toolbar item shows a popup rather than starting a screen, so the latest popup window
        // is fetched from the application's shadow.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(com.syvonix.finochatmessage.R.id.forward).performClick();
        Intent forwardIntent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ForwardActivity.class.getName(), forwardIntent.getComponent().getClassName());
        forwardTo(forwardIntent, "Brunch");

        // The forwarded copy is recognised by its msgtype, since the check is on the
        // combined-forward type and not on a body.
        SignedInApp.await(() -> has(session, brunch, "msgtype", "m.combine_forward"));
    }

    @Test
    public void forwardPictureToAnotherRoom() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Photos");
        String family = room(session, "Family");
        // A 40 by 30 RGB image is encoded to PNG bytes, which are later compared byte for byte
        // with the downloaded copy.
        byte[] png = MessageActionsJobsTest.png(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB));
        // uploaded as the app sends a picture with the net disk on: the room's file on the net disk
        String url = upload(session, png, "image/png", "?msgtype=m.image&room_id=" + java.net.URLEncoder.encode(roomId, "UTF-8"));
        sendContent(session, roomId, "{\"msgtype\":\"m.image\",\"body\":\"beach.png\",\"url\":\"" + url
                + "\",\"info\":{\"mimetype\":\"image/png\",\"w\":40,\"h\":30,\"size\":" + png.length + "}}");
        RoomActivity activity = open(roomId);
        // The long-press goes to the message body that encloses the image view, found by resource
        // id rather than by text.
        longPressAndPick(enclosing(viewIn(list(activity), com.syvonix.finochatmessage.R.id.msg_image), com.syvonix.finochatmessage.R.id.msg_body), "转发");
        forwardTo(shadowOf(activity).getNextStartedActivity(), "Family");

        // the other room receives the picture with the net disk's copy, which opens from the homeserver
        String[] copy = new String[1];
        // Every matching message in the five latest overwrites copy[0], so the last match in the
        // returned order is the one downloaded; body is read without a presence check once url is
        // present.
        SignedInApp.await(() -> {
            for (JsonElement e : SignedInApp.messages(session.getCredentials().accessToken, family, 5)) {
                JsonObject content = e.getAsJsonObject().getAsJsonObject("content");
                if (content != null && content.has("url") && "beach.png".equals(content.get("body").getAsString())) copy[0] = content.get("url").getAsString();
            }
            return copy[0] != null;
        });
        // The copy's url is turned into a plain download address; equal bytes show the forwarded
        // picture points at the same image content on the homeserver.
        try (java.io.InputStream in = new java.net.URL(session.getMediasCache().downloadableUrl(copy[0], 0, 0)).openStream()) {
            org.junit.Assert.assertArrayEquals(png, okio.Okio.buffer(okio.Okio.source(in)).readByteArray());
        }
    }

    /** The forward screen that 转发 on the message's long-press menu opens. */
    static FragmentActivity forwardScreen(String roomId, String text) throws Exception {
        RoomActivity activity = open(roomId);
        longPressAndPick(row(activity, text), "转发");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForwardActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ForwardActivity.class, next).setup().get();
    }

    /** Whether one of the room's latest messages on the homeserver has the content field's value. */
    static boolean has(MXSession session, String roomId, String field, String value) throws Exception {
        // Only the ten latest messages are read, so an older match is missed; getAsString throws
        // if the field holds an object or array.
        for (JsonElement e : SignedInApp.messages(session.getCredentials().accessToken, roomId, 10)) {
            JsonObject content = e.getAsJsonObject().getAsJsonObject("content");
            // Events without a content object, or lacking the field, are passed over rather than
            // failing the check.
            if (content != null && content.has(field) && value.equals(content.get(field).getAsString())) return true;
        }
        return false;
    }

    @Test
    public void forwardToFriendFoundBySearch() throws Exception {
        // Carol, Alice's friend (the friendship made through the platform's invite)
        SignedInApp.server.accounts.add("@carol:localhost", stubserver.StubServers.DEFAULT_PASSWORD).displayName = "Carol";
        // A token for Alice is issued straight from the stub accounts, so the friendship invite is
        // posted over HTTP without any screen.
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get("@alice:localhost"));
        http("POST", "/api/v1/fed/friendship/invite", token, "{\"toFcid\":\"@carol:localhost\"}");
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Trip");
        send(session, roomId, "carol, the train leaves at six");
        // The direct room id is read only once the contacts cache holds Carol, so direct is not
        // read before the invite's room is known.
        SignedInApp.await(() -> com.syvonix.finochat.repository.contacts.ContactsCache.Companion.get("@carol:localhost") != null);
        String direct = com.syvonix.finochat.repository.contacts.ContactsCache.Companion.get("@carol:localhost");
        FragmentActivity forward = forwardScreen(roomId, "carol, the train leaves at six");

        // the search box finds Carol through the platform's contact search; picking her confirms the forward
        forward.findViewById(R.id.searcher).performClick();
        Intent searchIntent = shadowOf(forward).getNextStartedActivity();
        FragmentActivity search = Robolectric.buildActivity(ForwardSearcherActivity.class, searchIntent).setup().get();
        ((android.widget.EditText) search.findViewById(R.id.et_search)).setText("car");
        // 800 ms of looper time lets the delayed contact search run before the result list is
        // searched for Carol.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        enclosingRow(rowIn(search.findViewById(R.id.rv_search_result), "Carol")).performClick();
        // Confirming on the search screen sends the forward; the message is then awaited in the
        // direct room with Carol.
        confirmForward(search);

        SignedInApp.await(() -> has(session, direct, "body", "carol, the train leaves at six"));
    }

    @Test
    public void failedFriendInviteOpensNoConfirm() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Trip");
        send(session, roomId, "see you there");
        FragmentActivity forward = forwardScreen(roomId, "see you there");

        // the platform refuses to invite a user it does not know: the loading dialog goes, and nothing is sent
        enclosingRow(rowIn(forward.findViewById(android.R.id.content), "转发给联系人")).performClick();
        Intent selector = shadowOf(forward).getNextStartedActivity();
        shadowOf(forward).receiveResult(selector, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("EXTRA_RESULT_LIST", new ArrayList<>(Collections.singletonList("@nobody:localhost"))));
        // The loading dialog must be showing right after the result, before the failed invite's
        // reply arrives.
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The dismissal is awaited in real time, then two seconds of looper time let any delayed
        // confirm be posted before fragments are checked.
        SignedInApp.await(() -> !loading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (androidx.fragment.app.Fragment f : forward.getSupportFragmentManager().getFragments()) {
            // Any DialogFragment left on the forward screen fails the test, with the fragment's
            // string as the message.
            assertTrue(String.valueOf(f), !(f instanceof DialogFragment));
        }
    }

    @Test
    public void combinedForwardIsNotOfferedOutsideTheApp() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Archive");
        sendContent(session, roomId, "{\"msgtype\":\"m.combine_forward\",\"body\":\"Plans群聊天记录\",\"descriptions\":[\"Bob: hi\"],\"events\":[]}");
        FragmentActivity forward = forwardScreen(roomId, "Plans群聊天记录");

        // chats, contacts and groups are offered; the outside apps are not, for a combined forward
        rowIn(forward.findViewById(android.R.id.content), "转发给联系人");
        // The assertion expects find to yield null, meaning no view on the forward screen shows
        // 转发到外部 for a combined forward.
        assertEquals(null, find(forward.findViewById(android.R.id.content), "转发到外部"));
    }
}
