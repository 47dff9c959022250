/*
 * Robolectric tests that drive what a user can do with a chat message, each signing Alice in on
 * the stub servers, seeding a room through the SDK session or raw homeserver HTTP calls, and
 * opening a RoomActivity on it. They act through the message list's long-press popup menus,
 * clicks, the multi-select bar and follow-on screens. They check the result on the servers (room
 * events, net disk files, receipts), in the started intent, in toasts, the clipboard or the
 * editor. Most helpers are public statics that find a row by its text after forcing layout, climb
 * to the message body or list item, and click popup items by title. Asynchronous outcomes are
 * polled with SignedInApp.await.
 */
package com.syvonix.finochatmessage.chat.listener;

import static com.syvonix.finochatapp.SignedInApp.http;
import static com.syvonix.finochatapp.SignedInApp.room;
import static com.syvonix.finochatapp.SignedInApp.send;
import static com.syvonix.finochatapp.SignedInApp.sendContent;
import static com.syvonix.finochatapp.SignedInApp.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatmessage.chat.ui.RoomActivity;

import org.gallarel.androidsdk.MXSession;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubserver.MatrixApi;

@RunWith(RobolectricTestRunner.class)
public class MessageActionsJobsTest {

    /**
     * As a JUnit ClassRule, the rule from SignedInApp.servers() wraps the whole class run rather
     * than each test, so the server state it holds is shared by every test here; a test that
     * changes shared client config puts it back itself, as the recall-limit test does in its
     * finally block.
     */
    @ClassRule
    public static final TestRule SERVERS = SignedInApp.servers();

    /**
     * Recall goes through the long-press menu and a confirmation dialog, and is checked twice: as
     * a redaction event on the homeserver and as the notice row that replaces the message in the
     * timeline.
     */
    @Test
    public void recallOwnMessage() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        // The access token lets the poll below read the room's events straight from the homeserver
        // instead of through the app's own store.
        String token = session.getCredentials().accessToken;
        String roomId = room(session, "Trip");
        // send returns the new event's id, which the redaction found later must name in its
        // redacts field.
        String eventId = send(session, roomId, "see you at noon");
        RoomActivity activity = open(roomId);
        // row returns the message's msg_body container, the view that carries the long-press
        // listener, not the inner TextView that rowIn finds.
        View body = row(activity, "see you at noon");
        longPressAndPick(body, "撤回");
        // The confirmation is a framework android.app.AlertDialog, not the androidx one, so the
        // latest dialog is cast to that class before its positive button is clicked to send the
        // redaction.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

        // the homeserver keeps the redaction, and the timeline shows the notice in place of the message
        SignedInApp.await(() -> {
            // Each poll reads the room's last five events and succeeds only on an m.room.redaction
            // whose redacts field equals the sent message's id; any other event makes the loop go
            // on.
            for (com.google.gson.JsonElement e : SignedInApp.messages(token, roomId, 5)) {
                if ("m.room.redaction".equals(e.getAsJsonObject().get("type").getAsString())
                        && eventId.equals(e.getAsJsonObject().get("redacts").getAsString())) return true;
            }
            return false;
        });
        // The exact text includes the re-edit link, because the notice and its link are one
        // TextView; rowIn waits until that row has been laid out.
        rowIn(list(activity), "Alice 撤回了一条消息 重新编辑");
    }

    /**
     * Shrinks the app's recall limit so a message already sent is past it, then checks that its
     * long-press menu offers no recall item while still showing the others.
     */
    @Test
    public void recallIsNotOfferedPastTheTimeLimit() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Late");
        send(session, roomId, "said too much");
        com.syvonix.finochat.sdk.AppConfig.Chat chat = com.syvonix.finochat.services.ServiceFactory.getInstance().getOptions().appConfig.chat;
        // The old limit is kept so the finally block can restore it; the config object comes from
        // ServiceFactory's shared options, so a value left at 1 would cut recall short in any test
        // that runs after this one.
        int limit = chat.msgRedactLimit;
        chat.msgRedactLimit = 1;
        try {
            // The 1500 ms sleep is what makes the message older than a limit of 1 before the room
            // opens and its menu is built.
            Thread.sleep(1500);
            RoomActivity activity = open(roomId);
            // performLongClick returns true only when a listener consumed the press, which is what
            // shows the popup that pick reads.
            assertTrue(row(activity, "said too much").performLongClick());
            try {
                pick("撤回");
                // Thrown only if the recall item was found and clicked; being an
                // IllegalStateException, it passes through the AssertionError catch below and
                // fails the test.
                throw new IllegalStateException("recall offered past the limit");
            } catch (AssertionError expected) {
                // pick's AssertionError lists every title it saw, so finding the copy item in it
                // proves a real message menu was searched rather than a missing or empty popup.
                assertTrue(expected.getMessage(), expected.getMessage().contains("复制"));
            }
        } finally {
            chat.msgRedactLimit = limit;
        }
    }

    /**
     * Forwards one message to a second room through ForwardActivity and polls the second room on
     * the homeserver until the same body arrives there.
     */
    @Test
    public void forwardMessageToAnotherRoom() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String token = session.getCredentials().accessToken;
        String roomId = room(session, "Trip");
        String lunch = room(session, "Lunch");
        send(session, lunch, "where shall we eat?");
        send(session, roomId, "the station at nine");
        RoomActivity activity = open(roomId);

        longPressAndPick(row(activity, "the station at nine"), "转发");
        // The long-press forward item starts the forward screen directly; it is read from the
        // shadow activity without waiting, so it must have started synchronously within the click.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.syvonix.finochat.finocontacts.contact.forward.view.ForwardActivity", next.getComponent().getClassName());
        // forwardTo builds the forward screen from this very intent, clicks the Lunch row and
        // confirms, so the room must be listed by that exact name.
        forwardTo(next, "Lunch");

        // the other room receives the message
        SignedInApp.await(() -> {
            // Matches only events whose content has a body equal to the forwarded text; events
            // without content, like state events with none, are skipped by the null check.
            for (com.google.gson.JsonElement e : SignedInApp.messages(token, lunch, 5)) {
                JsonObject content = e.getAsJsonObject().getAsJsonObject("content");
                if (content != null && content.has("body") && "the station at nine".equals(content.get("body").getAsString())) return true;
            }
            return false;
        });
    }

    /**
     * Two image messages share one uploaded PNG: one with a full info block and one without.
     * Clicking the first must open the image viewer with both pictures paged.
     */
    @Test
    public void openImageViewerFromMessage() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Photos");
        // A 40 by 30 all-black RGB image encoded as PNG gives real image bytes that the app can
        // decode after download.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        String url = upload(session, png.toByteArray(), "image/png");
        // The info block's w and h (40 and 30) match the image, and size is the PNG byte count
        // from png.size().
        sendContent(session, roomId, "{\"msgtype\":\"m.image\",\"body\":\"beach.png\",\"url\":\"" + url
                + "\",\"info\":{\"mimetype\":\"image/png\",\"w\":40,\"h\":30,\"size\":" + png.size() + "}}");
        // This message has no info block, so the viewer's page count depends on its handling of
        // images lacking width, height and size.
        sendContent(session, roomId, "{\"msgtype\":\"m.image\",\"body\":\"bare.png\",\"url\":\"" + url + "\"}");  // one without an info block
        RoomActivity activity = open(roomId);

        // findViewById is a depth-first search, so viewIn returns the first msg_image view under
        // the list in child order.
        View image0 = viewIn(list(activity), com.syvonix.finochatmessage.R.id.msg_image);
        // The click listener is on the enclosing msg_body container, not on the ImageView itself.
        enclosing(image0, com.syvonix.finochatmessage.R.id.msg_body).performClick();
        Intent[] next = new Intent[1];
        // A one-element array holds the intent because a lambda can only capture effectively final
        // locals; each poll assigns whatever getNextStartedActivity pops.
        SignedInApp.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(com.syvonix.finochatmessage.chat.ui.ImageVideoViewerActivity.class.getName(), next[0].getComponent().getClassName());

        android.app.Activity viewer = Robolectric.buildActivity(com.syvonix.finochatmessage.chat.ui.ImageVideoViewerActivity.class, next[0]).setup().get();
        androidx.viewpager.widget.ViewPager pager = viewer.findViewById(com.syvonix.finochatmessage.R.id.view_pager);
        // Two image messages in the room give two pages, and current item 0 means the viewer
        // opened on the first of them.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
    }

    /**
     * Copy and quote share one long-pressed message: copy is checked on the system clipboard,
     * quote in the room's input field.
     */
    @Test
    public void copyAndQuoteMessage() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Notes");
        send(session, roomId, "gate 12, boarding 8:40");
        RoomActivity activity = open(roomId);

        longPressAndPick(row(activity, "gate 12, boarding 8:40"), "复制");
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must hold the body alone, with no sender name or time.
        assertEquals("gate 12, boarding 8:40", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPressAndPick(row(activity, "gate 12, boarding 8:40"), "引用");
        // A quote fills the editor with the sender's name and the body in corner brackets, then a
        // newline, a dashed separator line and another newline; the activity is cast to RoomEditor
        // to reach its EditText.
        assertEquals("「Alice:gate 12, boarding 8:40」\n- - - - - - - - - - - - - - -\n", ((RoomEditor) activity).getEditText().getText().toString());
    }

    /**
     * Selects two messages, forwards them as one combined message to Dinner, and polls Dinner for
     * an m.combine_forward event holding both texts.
     */
    @Test
    public void combineAndForwardSelectedMessages() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Plans");
        String lunch = room(session, "Dinner");
        send(session, lunch, "seven o'clock?");
        send(session, roomId, "train at 9");
        send(session, roomId, "hotel by the lake");
        RoomActivity activity = open(roomId);

        forwardSelected(activity, "train at 9", "hotel by the lake", "合并转发", "Dinner");

        // the other room receives one combined message holding both
        SignedInApp.await(() -> {
            for (com.google.gson.JsonElement e : SignedInApp.messages(session.getCredentials().accessToken, lunch, 5)) {
                JsonObject content = e.getAsJsonObject().getAsJsonObject("content");
                // The first m.combine_forward event found decides the poll: it returns true only
                // if its serialized content contains both bodies, otherwise false for this round.
                if (content != null && content.has("msgtype") && "m.combine_forward".equals(content.get("msgtype").getAsString())) {
                    String json = content.toString();
                    return json.contains("train at 9") && json.contains("hotel by the lake");
                }
            }
            return false;
        });
    }

    /**
     * Posts a ready-made combined-forward message whose events array embeds one full event from
     * another room, then opens it and expects the embedded message's text in the viewer.
     */
    @Test
    public void openCombinedForward() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Inbox");
        // The embedded event carries its own sender, event id, room id and fixed origin timestamp,
        // so the viewer can show it without fetching anything from that room.
        sendContent(session, roomId, "{\"msgtype\":\"m.combine_forward\",\"body\":\"Trip群聊天记录\","
                + "\"descriptions\":[\"Bob: bring a coat\"],\"events\":[{\"type\":\"m.room.message\",\"sender\":\"@bob:localhost\","
                + "\"event_id\":\"$b1:localhost\",\"room_id\":\"!trip:localhost\",\"origin_server_ts\":1700000000000,"
                + "\"content\":{\"msgtype\":\"m.text\",\"body\":\"bring a coat\"}}]}");
        RoomActivity activity = open(roomId);

        // The row is found by the combined message's body, which is the title text the row
        // displays.
        row(activity, "Trip群聊天记录").performClick();
        Intent[] next = new Intent[1];
        SignedInApp.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(com.syvonix.finochatmessage.mergeforward.CombineForwardActivity.class.getName(), next[0].getComponent().getClassName());
        android.app.Activity viewer = Robolectric.buildActivity(com.syvonix.finochatmessage.mergeforward.CombineForwardActivity.class, next[0]).setup().get();
        // The viewer must render the embedded event's body, found anywhere under its content view.
        rowIn(viewer.findViewById(android.R.id.content), "bring a coat");
    }

    /**
     * Two clicks with no clock advance between them count as a double tap on the text body, which
     * opens the full-text viewer right away, so the intent is read without waiting.
     */
    @Test
    public void doubleTapOpensLongTextViewer() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Essay");
        send(session, roomId, "a long story about the trip");
        RoomActivity activity = open(roomId);

        View body = row(activity, "a long story about the trip");
        body.performClick();
        body.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.syvonix.finochat.modules.common.TextViewerActivity.class.getName(), next.getComponent().getClassName());
        android.app.Activity viewer = Robolectric.buildActivity(com.syvonix.finochat.modules.common.TextViewerActivity.class, next).setup().get();
        // The viewer shows the whole message text in one TextView, matched exactly.
        rowIn(viewer.findViewById(android.R.id.content), "a long story about the trip");
    }

    /**
     * Builds a three-member room, has Bob mark Alice's message read while Carol does not, and
     * checks the read count on the row and Bob's name in the receipt list.
     */
    @Test
    public void readReceiptListFromMarker() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Team");
        MatrixApi matrix = SignedInApp.server.service(MatrixApi.class);
        // Bob joins directly through the stub homeserver; Carol is first created as an account,
        // then invited by Alice and joined, giving three joined members.
        matrix.join(roomId, "@bob:localhost");
        SignedInApp.server.accounts.add("@carol:localhost", stubserver.StubServers.DEFAULT_PASSWORD);
        matrix.invite(roomId, "@alice:localhost", "@carol:localhost");
        matrix.join(roomId, "@carol:localhost");
        String eventId = send(session, roomId, "agenda is out");
        // Bob logs in with the standard Matrix password login over raw HTTP to get his own access
        // token.
        String bob = http("POST", "/_matrix/client/r0/login", null, "{\"type\":\"m.login.password\",\"user\":\"@bob:localhost\",\"password\":\""
                + stubserver.StubServers.DEFAULT_PASSWORD + "\"}").get("access_token").getAsString();
        // Bob's read marker on the message is what the homeserver turns into the receipt Alice's
        // session receives.
        http("POST", "/_matrix/client/r0/rooms/" + roomId + "/read_markers", bob, "{\"m.read\":\"" + eventId + "\"}");
        // The room opens only after Alice's store holds a receipt for the event and all three
        // joins, so the count the row computes is final when it is first bound.
        SignedInApp.await(() -> !session.getDataHandler().getStore().getEventReceipts(roomId, eventId, false, true).isEmpty()
                && session.getDataHandler().getRoom(roomId).getJoinedMembers().size() == 3);
        RoomActivity activity = open(roomId);

        // one of the two others has read it (Carol has not)
        rowIn(list(activity), "1人已读").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.syvonix.finochatmessage.chat.ui.ReadReceiptActivity.class.getName(), next.getComponent().getClassName());
        android.app.Activity receipts = Robolectric.buildActivity(com.syvonix.finochatmessage.chat.ui.ReadReceiptActivity.class, next).setup().get();
        rowIn(receipts.findViewById(android.R.id.content), "Bob");
    }

    /** Selects the two rows, forwards them in the mode the dialog offers (合并转发, 逐条转发) and confirms it to the room. */
    private static void forwardSelected(RoomActivity activity, String first, String second, String mode, String roomName) throws Exception {
        // The multi-select item enters selection mode with the long-pressed message already
        // selected, so only the second row needs a click.
        longPressAndPick(row(activity, first), "多选");
        // A click on the second message's whole list item toggles its selection.
        enclosingRow(rowIn(list(activity), second)).performClick();
        // The selection bar's forward button opens a dialog listing the forward modes.
        activity.findViewById(com.syvonix.finochatmessage.R.id.tv_forward).performClick();
        // The dialog's menu list is searched from its window's decor view, since it lives in a
        // dialog window, not a popup.
        pickIn(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), mode);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.syvonix.finochat.finocontacts.contact.forward.view.ForwardActivity", next.getComponent().getClassName());
        forwardTo(next, roomName);
    }

    /** Picks the room in the forward screen of the intent and confirms the forward. */
    public static void forwardTo(Intent intent, String roomName) throws Exception {
        // The forward screen's class is loaded from the intent's component name and set up with
        // the same intent; the cast to FragmentActivity lets confirmForward read its fragment
        // manager.
        androidx.fragment.app.FragmentActivity forward = (androidx.fragment.app.FragmentActivity)
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup().get();
        // The click goes to the room's whole list item, which carries the listener, not to the
        // TextView holding its name.
        enclosingRow(rowIn(forward.findViewById(android.R.id.content), roomName)).performClick();
        confirmForward(forward);
    }

    /** Confirms in the forward dialog once the screen shows it (the delays it waits run on the main looper's clock). */
    public static void confirmForward(androidx.fragment.app.FragmentActivity forward) throws Exception {
        // One-element array so the polling lambda can store the DialogFragment it finds.
        androidx.fragment.app.DialogFragment[] confirm = new androidx.fragment.app.DialogFragment[1];
        SignedInApp.await(() -> {
            // Each poll advances the main looper's clock by 100 ms, so delayed posts in the
            // forward screen run; without moving the clock the confirmation would never appear.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            for (androidx.fragment.app.Fragment f : forward.getSupportFragmentManager().getFragments()) {
                // If several DialogFragments are attached, the last one in the manager's list is
                // kept.
                if (f instanceof androidx.fragment.app.DialogFragment) confirm[0] = (androidx.fragment.app.DialogFragment) f;
            }
            return confirm[0] != null;
        });
        // Runs the tasks still queued so the dialog's view has been created; requireView throws
        // IllegalStateException when there is none.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        confirm[0].requireView().findViewById(com.syvonix.finochatmessage.R.id.btnConfirm).performClick();
    }

    /**
     * Opens the room as a user would reach it, running the activity through create, start, resume
     * and visible with setup().
     */
    public static RoomActivity open(String roomId) {
        return Robolectric.buildActivity(RoomActivity.class,
                RoomActivity.newIntent(RuntimeEnvironment.getApplication(), roomId, null, null, true)).setup().get();
    }

    /** The text view showing the text once the list under the root has laid it out. */
    public static View rowIn(View root, String text) throws Exception {
        // One-element array for the lambda, as in the other waiting helpers.
        View[] found = new View[1];
        SignedInApp.await(() -> {
            // Each try forces a layout under the root, so rows bound since the last try exist as
            // views before the search.
            SignedInApp.layOut(root);
            // find matches the whole text exactly, so a row showing more than the given text is
            // never returned.
            found[0] = find(root, text);
            return found[0] != null;
        });
        return found[0];
    }

    /** The view with the id once the list under the root has laid it out. */
    public static View viewIn(View root, int id) throws Exception {
        View[] found = new View[1];
        SignedInApp.await(() -> {
            SignedInApp.layOut(root);
            // Same waiting loop as rowIn but matching by view id; findViewById returns the first
            // match in depth-first order.
            found[0] = root.findViewById(id);
            return found[0] != null;
        });
        return found[0];
    }

    /** The item view of a RecyclerView that holds the view. */
    public static View enclosingRow(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        // The view must sit inside a RecyclerView: the loop climbs parent links until the parent
        // is one, and returns that child, the item view whose click and long-click listeners the
        // list binds.
        return view;
    }

    /** The message body of the room's row that shows the text. */
    public static View row(RoomActivity activity, String text) throws Exception {
        // Returns null when the text found is not inside any msg_body view, which the callers then
        // click on and fail.
        return enclosing(rowIn(list(activity), text), com.syvonix.finochatmessage.R.id.msg_body);
    }

    public static RecyclerView list(RoomActivity activity) {
        // The message list lives in a fragment found by its tag, and its RecyclerView is read
        // straight from the messageListView field.
        androidx.fragment.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("TAG_MESSAGES_LIST_FRAGMENT");
        return ((com.syvonix.finochatmessage.chat.ui.MessageListFragment) fragment).messageListView;
    }

    /** Long-presses the message body and clicks the item of the menu it shows that has the title. */
    public static void longPressAndPick(View body, String title) {
        // The long press must be consumed, otherwise no popup is shown and pick would fail on the
        // previous one.
        assertTrue(body.performLongClick());
        pick(title);
    }

    /** Clicks the item of the shown popup menu (a list in a popup window) that has the title. */
    public static void pick(String title) {
        // The popup used is the latest one the shadow application recorded, so it must be the one
        // the last long press opened.
        android.widget.PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", window);
        pickIn(window.getContentView(), title);
    }

    /** Clicks the menu item with the title in the first list or grid under the root. */
    public static void pickIn(View root, String title) {
        // The menu's items are taken from the first list or grid under the root; a root without
        // one gives null and a NullPointerException.
        android.widget.AbsListView list = firstList(root);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item must be a MenuItem; its title is collected so a miss can report
            // every title seen.
            String t = String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle());
            titles.add(t);
            if (t.equals(title)) {
                // performItemClick is given the adapter's view for that position and its item id,
                // as a touch on the row would pass them.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // The AssertionError names the missing title and the list seen, which tests catch to
        // assert an item is absent.
        throw new AssertionError(title + " not in " + titles);
    }

    /**
     * Pre-order depth-first search: the view itself if it is a list or grid, otherwise its
     * children in order, returning null if none is found.
     */
    public static android.widget.AbsListView firstList(View view) {
        if (view instanceof android.widget.AbsListView) return (android.widget.AbsListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.AbsListView v = firstList(((android.view.ViewGroup) view).getChildAt(i));
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * Same pre-order search for a TextView whose full text equals the given string; the first
     * match in child order wins.
     */
    public static View find(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View v = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * Climbs from the view itself, so a view already carrying the id is returned unchanged; the id
     * must be on the view or one of its ancestors.
     */
    public static View enclosing(View view, int id) {
        while (view != null && view.getId() != id) view = (View) view.getParent();
        return view;
    }

    /**
     * Favourites a text message and polls the net disk's files for Alice until one of type m.text
     * holds the text.
     */
    @Test
    public void favouriteMessageToNetDisk() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Packing");
        send(session, roomId, "pack sunscreen");
        RoomActivity activity = open(roomId);

        longPressAndPick(row(activity, "pack sunscreen"), "收藏");

        // the net disk keeps the message among Alice's files
        SignedInApp.await(() -> SignedInApp.server.service(stubserver.NetDiskApi.class).filesOf("@alice:localhost").stream()
                .anyMatch(f -> "m.text".equals(f.type) && f.content.contains("pack sunscreen")));
    }

    /**
     * Long-press save on an image row; the test passes once the toast reads the app's saved
     * string.
     */
    @Test
    public void saveImageToThePhone() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Holiday");
        byte[] png = png(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB));
        sendImage(session, roomId, "lake.png", png);
        RoomActivity activity = open(roomId);

        // The image row is reached through its msg_image view and then its enclosing msg_body,
        // where the long-press listener sits.
        longPressAndPick(enclosing(viewIn(list(activity), com.syvonix.finochatmessage.R.id.msg_image), com.syvonix.finochatmessage.R.id.msg_body), "保存");

        // the downloaded image is copied into the phone's Downloads, and the toast says so
        SignedInApp.await(() -> activity.getString(com.syvonix.finochatmessage.R.string.saved).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Sends a picture holding a QR code and checks that, once decoded, the long-press menu offers
     * recognition, which opens the text viewer.
     */
    @Test
    public void recogniseQrCodeInImage() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Codes");
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                .encode("lunch at twelve", com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Each true module becomes black (0) and each false one white (0xFFFFFF), so pixel (0,0)
        // gets the colour of the matrix's corner module.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        sendImage(session, roomId, "code.png", png(image));
        RoomActivity activity = open(roomId);
        View body = enclosing(viewIn(list(activity), com.syvonix.finochatmessage.R.id.msg_image), com.syvonix.finochatmessage.R.id.msg_body);
        // The image must be on screen before the long press, since the decode works on the
        // displayed picture.
        SignedInApp.await(() -> ((android.widget.ImageView) body.findViewById(com.syvonix.finochatmessage.R.id.msg_image)).getDrawable() != null);

        // the menu offers 识别二维码 once the code in the picture is decoded; the text it holds opens in the text viewer
        assertTrue(body.performLongClick());
        // The recognition item is added only after the decode finishes, so pick is retried on each
        // poll and its AssertionError means not yet.
        SignedInApp.await(() -> {
            try {
                pick("识别二维码");
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.syvonix.finochat.modules.common.TextViewerActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * A file message opens in the secure viewer; the test also checks which menu items a file gets
     * and that a flagged image goes to the same viewer.
     */
    @Test
    public void openFileInTheSecureViewer() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Contracts");
        byte[] bytes = "terms and conditions".getBytes(StandardCharsets.UTF_8);
        String url = upload(session, bytes, "text/plain");
        sendContent(session, roomId, "{\"msgtype\":\"m.file\",\"body\":\"terms.txt\",\"url\":\"" + url
                + "\",\"info\":{\"mimetype\":\"text/plain\",\"size\":" + bytes.length + "}}");
        // the file reader's core has loaded (the splash screen records it once X5 is ready)
        com.syvonix.finochat.services.ServiceFactory.getInstance().getSessionManager().getApplicationContext().getSharedPreferences("pref_persist", 0).edit().putBoolean("init_X5_environment_success", true).commit();
        // The shared preference flag is set before the room opens, so the file click takes the
        // reader path.
        RoomActivity activity = open(roomId);

        row(activity, "terms.txt").performClick();
        // The viewer is started synchronously by the click, so the intent is taken at once.
        Intent next = shadowOf(activity).getNextStartedActivity();

        // a file's open-with-another-app option stands on its own menu item, not on 复制
        android.widget.PopupMenu popup = new android.widget.PopupMenu(activity, list(activity));
        // A fresh PopupMenu is inflated from the room's menu and all its items hidden, so only
        // what OpenByOtherOption turns on is visible afterwards.
        popup.inflate(com.syvonix.finochatmessage.R.menu.menu_room_message);
        for (int i = 0; i < popup.getMenu().size(); i++) popup.getMenu().getItem(i).setVisible(false);
        for (org.gallarel.androidsdk.rest.model.Event event : session.getDataHandler().getStore().getRoomMessages(roomId)) {
            org.gallarel.androidsdk.rest.model.message.Message message = org.gallarel.androidsdk.util.JsonUtils.toMessage(event.getContent());
            // Only m.file messages are given to the option; other events in the store are skipped.
            if (!"m.file".equals(message.msgtype)) continue;
            OpenByOtherOption open = new OpenByOtherOption(event, message);
            open.setMenu(popup.getMenu());
            open.checkEnable();
        }
        // After checkEnable, the copy item stays hidden and the open-with-other item is shown for
        // the file.
        assertFalse(popup.getMenu().findItem(com.syvonix.finochatmessage.R.id.copy).isVisible());
        assertTrue(popup.getMenu().findItem(com.syvonix.finochatmessage.R.id.open_by_other).isVisible());
        assertEquals(com.syvonix.finochatmessage.chat.ui.SecurityViewerActivity.class.getName(), next.getComponent().getClassName());
        androidx.fragment.app.FragmentActivity viewer = (androidx.fragment.app.FragmentActivity)
                Robolectric.buildActivity(com.syvonix.finochatmessage.chat.ui.SecurityViewerActivity.class, next).setup().get();

        // the file is downloaded from the homeserver and opened in the X5 reader view
        SignedInApp.await(() -> viewer.getSupportFragmentManager().findFragmentById(com.syvonix.finochatmessage.R.id.viewer) != null);
        androidx.fragment.app.Fragment reader = viewer.getSupportFragmentManager().findFragmentById(com.syvonix.finochatmessage.R.id.viewer);
        assertTrue(reader.requireView() instanceof com.tencent.smtt.sdk.TbsReaderView);
        // The reader's path argument names the downloaded file, which must hold exactly the
        // uploaded bytes.
        assertEquals("terms and conditions", new String(java.nio.file.Files.readAllBytes(new java.io.File(reader.requireArguments().getString("path")).toPath()), StandardCharsets.UTF_8));

        // so does a picture behind the security wall (flag 2) without an info block
        sendContent(session, roomId, "{\"msgtype\":\"m.image\",\"body\":\"wall.png\",\"url\":\"" + url + "\",\"flag\":2}");
        row(activity, "wall.png").performClick();
        assertEquals(com.syvonix.finochatmessage.chat.ui.SecurityViewerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Encodes the image as PNG in memory and returns the bytes.
     */
    public static byte[] png(java.awt.image.BufferedImage image) throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static void sendImage(MXSession session, String roomId, String name, byte[] png) throws Exception {
        // The PNG is decoded again only to read its width and height for the info block; for 40 by
        // 30 the block gets w 40 and h 30.
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
        String url = upload(session, png, "image/png");
        // size is the PNG's byte count and mimetype is fixed to image/png, whatever the name
        // given.
        sendContent(session, roomId, "{\"msgtype\":\"m.image\",\"body\":\"" + name + "\",\"url\":\"" + url
                + "\",\"info\":{\"mimetype\":\"image/png\",\"w\":" + image.getWidth() + ",\"h\":" + image.getHeight() + ",\"size\":" + png.length + "}}");
    }

    /**
     * A room created with is_secret set and forwarding and favouriting off must refuse forward,
     * favourite and image save, each with its toast and no other effect.
     */
    @Test
    public void secretRoomRefusesForwardFavouriteAndSave() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        // The room is created by the stub homeserver with the creation_content flags, so Alice's
        // client learns of them only through sync.
        String roomId = SignedInApp.server.service(MatrixApi.class).createRoom("@alice:localhost", JsonParser.parseString(
                "{\"name\":\"Board\",\"creation_content\":{\"is_secret\":true,\"enable_forward\":false,\"enable_favorite\":false}}").getAsJsonObject());
        // Waits until Alice's session knows the room before sending to it.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null);
        send(session, roomId, "merger talks on friday");
        sendImage(session, roomId, "chart.png", png(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB)));
        RoomActivity activity = open(roomId);

        longPressAndPick(row(activity, "merger talks on friday"), "转发");
        // The expected toast is passed through SecurityWallReplace.replace, as the app's own text
        // is, so the comparison holds whatever that replacement does.
        assertEquals(com.syvonix.finochat.utils.SecurityWallReplace.INSTANCE.replace("此群是保密群，已设置禁止转发"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Null here means the refused forward started no screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        longPressAndPick(row(activity, "merger talks on friday"), "收藏");
        assertEquals(com.syvonix.finochat.utils.SecurityWallReplace.INSTANCE.replace(activity.getString(com.syvonix.finochatmessage.R.string.encrypted_group_favourite)),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        longPressAndPick(enclosing(viewIn(list(activity), com.syvonix.finochatmessage.R.id.msg_image), com.syvonix.finochatmessage.R.id.msg_body), "保存");
        assertEquals(com.syvonix.finochat.utils.SecurityWallReplace.INSTANCE.replace("此群是保密群，禁止保存"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The refused favourite left no file for Alice on the net disk.
        assertTrue(SignedInApp.server.service(stubserver.NetDiskApi.class).filesOf("@alice:localhost").isEmpty());
    }

    /**
     * After a recall, the notice's clickable span puts the recalled text back into the input
     * field.
     */
    @Test
    public void reEditRecalledMessage() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Drafts");
        send(session, roomId, "meet at five");
        RoomActivity activity = open(roomId);
        longPressAndPick(row(activity, "meet at five"), "撤回");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

        // the notice's 重新编辑 link puts the recalled text back into the input
        android.widget.TextView notice = (android.widget.TextView) rowIn(list(activity), "Alice 撤回了一条消息 重新编辑");
        android.text.Spanned text = (android.text.Spanned) notice.getText();
        // The notice's text is a Spanned, and the first ClickableSpan in it is taken as the
        // re-edit link and clicked as a touch on it would.
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(notice);
        assertEquals("meet at five", ((RoomEditor) activity).getEditText().getText().toString());
    }

    /**
     * A location message shows an address and a static map in its row, and a click on its name
     * opens the map screen with the address.
     */
    @Test
    public void openLocationFromMessage() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Places");
        sendContent(session, roomId, "{\"msgtype\":\"m.location\",\"body\":\"Noodle House\",\"geo_uri\":\"geo:31.23,121.47\","
                + "\"info\":{\"name\":\"Noodle House\",\"address\":\"1 Main St\",\"latitude\":31.23,\"longitude\":121.47}}");
        RoomActivity activity = open(roomId);
        // the row's map comes from the static map server this machine runs
        android.widget.ImageView staticMap = enclosingRow(rowIn(list(activity), "1 Main St")).findViewById(com.syvonix.finochatmessage.R.id.map);
        // Waits until the map image has been loaded into the row.
        SignedInApp.await(() -> staticMap.getDrawable() != null);

        row(activity, "Noodle House").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.syvonix.finochatmessage.chat.ui.LocationActivity.class.getName(), next.getComponent().getClassName());
        android.app.Activity map = Robolectric.buildActivity(com.syvonix.finochatmessage.chat.ui.LocationActivity.class, next).setup().get();
        rowIn(map.findViewById(android.R.id.content), "1 Main St");
    }

    @Test
    public void openLinkCardInTheWebView() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Links");
        sendContent(session, roomId, "{\"msgtype\":\"m.url\",\"body\":\"http://localhost/menu\","
                + "\"info\":{\"title\":\"Lunch menu\",\"url\":\"http://localhost/menu\",\"description\":\"today\"}}");
        RoomActivity activity = open(roomId);

        // A link card's row is found by its title, not by the URL in its body.
        row(activity, "Lunch menu").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.syvonix.finochat.modules.common.WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The URL is only checked to appear somewhere in the extras' string form, whatever key
        // carries it.
        assertTrue(next.getExtras().toString(), next.getExtras().toString().contains("http://localhost/menu"));
    }

    @Test
    public void openBusinessCardProfile() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Cards");
        sendContent(session, roomId, "{\"msgtype\":\"m.businesscard\",\"body\":\"[名片]\","
                + "\"info\":{\"user_id\":\"@bob:localhost\",\"user_name\":\"Bob\"}}");
        RoomActivity activity = open(roomId);

        // The business card row is found through the name text Bob and climbed to its msg_body for
        // the click.
        enclosing(rowIn(list(activity), "Bob"), com.syvonix.finochatmessage.R.id.msg_body).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.syvonix.finochat.finocontacts.contact.relationship.profile.views.FriendInfoActivity.class.getName(), next.getComponent().getClassName());
        // The profile screen is expected to receive Bob's user id among its extras.
        assertTrue(next.getExtras().toString(), next.getExtras().toString().contains("@bob:localhost"));
    }

    /**
     * A tap on another member's avatar opens his profile, and a long press on it inserts a mention
     * of him into the input.
     */
    @Test
    public void avatarTapOpensProfileAndLongPressMentions() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Club");
        SignedInApp.server.service(MatrixApi.class).join(roomId, "@bob:localhost");
        String bob = http("POST", "/_matrix/client/r0/login", null, "{\"type\":\"m.login.password\",\"user\":\"@bob:localhost\",\"password\":\""
                + stubserver.StubServers.DEFAULT_PASSWORD + "\"}").get("access_token").getAsString();
        // System.nanoTime gives a fresh transaction id for Bob's send, since the Matrix send
        // endpoint treats a repeated id as the same request.
        String eventId = http("PUT", "/_matrix/client/r0/rooms/" + roomId + "/send/m.room.message/" + System.nanoTime(), bob,
                "{\"msgtype\":\"m.text\",\"body\":\"who brings the ball?\"}").get("event_id").getAsString();
        // Waits until Alice's store holds Bob's message, so the row exists when the room opens.
        SignedInApp.await(() -> session.getDataHandler().getStore().getEvent(eventId, roomId) != null);
        RoomActivity activity = open(roomId);

        View avatar = enclosingRow(rowIn(list(activity), "who brings the ball?")).findViewById(com.syvonix.finochatmessage.R.id.avatar);
        avatar.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.syvonix.finochat.finocontacts.contact.relationship.profile.views.FriendInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getExtras().toString(), next.getExtras().toString().contains("@bob:localhost"));

        assertTrue(avatar.performLongClick());
        // The editor must start with the mention of Bob's display name; the text is also the
        // failure message.
        assertTrue(((RoomEditor) activity).getEditText().getText().toString(), ((RoomEditor) activity).getEditText().getText().toString().startsWith("@Bob"));
    }

    @Test
    public void roomDetailFromTheToolbar() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Settings");
        RoomActivity activity = open(roomId);

        // clickMenuItem fires the toolbar's room-setting item, and true means the activity handled
        // it.
        assertTrue(shadowOf(activity).clickMenuItem(com.syvonix.finochatmessage.R.id.room_setting));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.syvonix.finochatmessage.detail.view.RoomDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Multi-selects two messages and favourites both from the selection bar in one go.
     */
    @Test
    public void batchFavouriteSelectedMessages() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Recipes");
        send(session, roomId, "two eggs");
        send(session, roomId, "a cup of flour");
        RoomActivity activity = open(roomId);

        longPressAndPick(row(activity, "two eggs"), "多选");
        enclosingRow(rowIn(list(activity), "a cup of flour")).performClick();
        activity.findViewById(com.syvonix.finochatmessage.R.id.tv_favorite).performClick();
        // The batch favourite's dialog is searched from its window's decor view, like the
        // forward-mode dialog.
        pickIn(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "批量收藏");

        // the net disk keeps both messages among Alice's files
        SignedInApp.await(() -> SignedInApp.server.service(stubserver.NetDiskApi.class).filesOf("@alice:localhost").stream()
                .filter(f -> f.content.contains("two eggs") || f.content.contains("a cup of flour")).count() == 2);
    }

    /**
     * The voice row's menu offers the playback mode the preference is not in; picking it twice
     * flips the mode and back.
     */
    @Test
    public void voicePlaybackModeSwitches() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Voices");
        String url = upload(session, new byte[]{0, 1, 2, 3}, "audio/amr");
        sendContent(session, roomId, "{\"msgtype\":\"m.audio\",\"body\":\"voice.amr\",\"url\":\"" + url
                + "\",\"info\":{\"mimetype\":\"audio/amr\",\"duration\":3000,\"size\":4}}");
        RoomActivity activity = open(roomId);
        boolean handset = com.syvonix.finochat.repository.Preferences.INSTANCE.isHandsetMode();

        View body = enclosing(viewIn(list(activity), com.syvonix.finochatmessage.R.id.tv_duration), com.syvonix.finochatmessage.R.id.msg_body);
        // If the handset mode is on, the menu offers the speaker item, and picking it sets the
        // mode off; from off, the handset item is offered and sets it on.
        longPressAndPick(body, handset ? "使用扬声器播放" : "使用听筒播放");
        assertEquals(!handset, com.syvonix.finochat.repository.Preferences.INSTANCE.isHandsetMode());
        longPressAndPick(body, handset ? "使用听筒播放" : "使用扬声器播放");
        // After the second pick the mode is back where it started, so later tests see the same
        // preference.
        assertEquals(handset, com.syvonix.finochat.repository.Preferences.INSTANCE.isHandsetMode());
    }

    /**
     * Alice's message is refused by the homeserver's power levels, its row offers a resend, and
     * the resend succeeds once Bob lowers the level.
     */
    @Test
    public void resendFailedMessage() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        // Bob creates the room and invites Alice, so he holds power level 100 and can change the
        // levels later.
        String roomId = SignedInApp.server.service(MatrixApi.class).createRoom("@bob:localhost", "Quiet", null, false, false, Arrays.asList("@alice:localhost"));
        SignedInApp.server.service(MatrixApi.class).join(roomId, "@alice:localhost");
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null);
        String bob = http("POST", "/_matrix/client/r0/login", null, "{\"type\":\"m.login.password\",\"user\":\"@bob:localhost\",\"password\":\""
                + stubserver.StubServers.DEFAULT_PASSWORD + "\"}").get("access_token").getAsString();
        // Only Bob is listed in users; under the Matrix default Alice has level 0, so
        // m.room.message at 50 blocks her and at 0 lets her send.
        String levels = "{\"users\":{\"@bob:localhost\":100},\"events_default\":0,\"state_default\":50,\"events\":{\"m.room.message\":%d}}";
        // Sets the message level to 50 through the power-levels state event with an empty state
        // key, before the room opens.
        http("PUT", "/_matrix/client/r0/rooms/" + roomId + "/state/m.room.power_levels/", bob, String.format(levels, 50));
        RoomActivity activity = open(roomId);

        // the homeserver refuses the text: its row offers a resend, which goes through once Bob allows messages again
        ((android.widget.EditText) activity.findViewById(com.syvonix.finochatmessage.R.id.et_chat)).setText("anyone there?");
        activity.findViewById(com.syvonix.finochatmessage.R.id.btn_send).performClick();
        View[] resend = new View[1];
        SignedInApp.await(() -> {
            resend[0] = enclosingRow(rowIn(list(activity), "anyone there?")).findViewById(com.syvonix.finochatmessage.R.id.ic_resend);
            // Polls until the failed row's resend icon becomes visible.
            return resend[0].getVisibility() == View.VISIBLE;
        });
        // The level is lowered before the resend click, so the retried send passes.
        http("PUT", "/_matrix/client/r0/rooms/" + roomId + "/state/m.room.power_levels/", bob, String.format(levels, 0));
        resend[0].performClick();
        SignedInApp.await(() -> {
            for (com.google.gson.JsonElement e : SignedInApp.messages(bob, roomId, 5)) {
                JsonObject content = e.getAsJsonObject().getAsJsonObject("content");
                if (content != null && content.has("body") && "anyone there?".equals(content.get("body").getAsString())) return true;
            }
            return false;
        });
    }

    /**
     * A bot card's button sends its configured text into the room, and its links carry the
     * session's token only to the platform's own address.
     */
    @Test
    public void botCardButtonSendsItsText() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Helpdesk");
        sendContent(session, roomId, "{\"msgtype\":\"fc.convo.ui\",\"body\":\"How can I help?\",\"layout\":{\"type\":\"linear\",\"title\":\"Menu\",\"display\":{\"type\":\"inplace\"},"
                + "\"params\":{\"widgets\":[{\"type\":\"button\",\"title\":\"Opening hours\",\"params\":{\"action\":\"sendtext\",\"value\":\"when are you open?\"}}]}}}");
        RoomActivity activity = open(roomId);

        // The button's title is the row text clicked; its sendtext action sends the value as a new
        // message.
        rowIn(list(activity), "Opening hours").performClick();
        SignedInApp.await(() -> {
            for (com.google.gson.JsonElement e : SignedInApp.messages(session.getCredentials().accessToken, roomId, 5)) {
                JsonObject content = e.getAsJsonObject().getAsJsonObject("content");
                if (content != null && content.has("body") && "when are you open?".equals(content.get("body").getAsString())) return true;
            }
            return false;
        });

        // a card's link gives the session's token to the platform's own pages only
        sendContent(session, roomId, "{\"msgtype\":\"fc.convo.ui\",\"body\":\"Links\",\"layout\":{\"type\":\"linear\",\"title\":\"Links\",\"display\":{\"type\":\"inplace\"},"
                + "\"params\":{\"widgets\":[{\"type\":\"item\",\"title\":\"Statement\",\"params\":{\"action\":\"href\",\"href\":\"" + SignedInApp.server.baseUrl() + "/pages/statement\"}},"
                + "{\"type\":\"item\",\"title\":\"Elsewhere\",\"params\":{\"action\":\"href\",\"href\":\"https://elsewhere.example/statement\"}}]}}}");
        rowIn(list(activity), "Statement").performClick();
        String own = shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_URL");
        // The link to the platform's base URL gets a jwt query parameter added.
        assertTrue(own, own.startsWith(SignedInApp.server.baseUrl() + "/pages/statement?jwt="));
        rowIn(list(activity), "Elsewhere").performClick();
        // The outside link is opened as written, with nothing added.
        assertEquals("https://elsewhere.example/statement", shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_URL"));
    }

    /**
     * The knowledge-base item appears on a message in a room marked as a dispatch service room and
     * not on the same text in an ordinary room.
     */
    @Test
    public void addToKnowledgeBaseIsOfferedToStaffInADispatchRoom() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        // The room's extra JSON marks it as a dispatch service room; Bob is invited to it.
        String roomId = SignedInApp.server.service(MatrixApi.class).createRoom("@alice:localhost", "Service desk",
                "{\"custService\":{\"type\":\"dispatch\"}}", false, false, Arrays.asList("@bob:localhost"));
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null);
        send(session, roomId, "how do I reset my card pin?");
        String plain = room(session, "Chat");
        send(session, plain, "how do I reset my card pin?");

        // the staff member can pick it on a customer's question; an ordinary room does not offer it
        longPressAndPick(row(open(roomId), "how do I reset my card pin?"), "添加到知识库");
        // The plain room is opened fresh; its menu must lack the item, and the catch checks the
        // copy item was among those seen.
        assertTrue(row(open(plain), "how do I reset my card pin?").performLongClick());
        try {
            pick("添加到知识库");
            // Escapes the AssertionError catch below, so an offered item fails the test.
            throw new IllegalStateException("offered outside a dispatch room");
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("复制"));
        }
    }

    @Test
    public void forwardSelectedMessagesOneByOne() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Route");
        String hikers = room(session, "Hikers");
        send(session, hikers, "ready?");
        send(session, roomId, "start at the bridge");
        send(session, roomId, "lunch at the hut");
        RoomActivity activity = open(roomId);

        // Same selection as the combined forward, but the one-by-one mode must deliver each
        // message separately.
        forwardSelected(activity, "start at the bridge", "lunch at the hut", "逐条转发", "Hikers");

        // the other room receives each message on its own
        SignedInApp.await(() -> {
            // The bodies of the last ten events are collected, and the poll ends once both
            // forwarded texts are among them.
            java.util.Set<String> bodies = new java.util.HashSet<>();
            for (com.google.gson.JsonElement e : SignedInApp.messages(session.getCredentials().accessToken, hikers, 10)) {
                JsonObject content = e.getAsJsonObject().getAsJsonObject("content");
                if (content != null && content.has("body")) bodies.add(content.get("body").getAsString());
            }
            return bodies.contains("start at the bridge") && bodies.contains("lunch at the hut");
        });
    }

    /**
     * Voice-to-text on a voice message stored on the net disk shows the recognised text under the
     * voice row.
     */
    @Test
    public void voiceToTextShowsTheTextUnderTheVoiceRow() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Voice notes");
        // the voice goes to the net disk as the app uploads it; the stand-in's "recogniser" reads the audio's bytes as text
        String content = "{\"msgtype\":\"m.audio\",\"body\":\"voice.amr\",\"info\":{\"mimetype\":\"audio/amr\",\"duration\":2000}}";
        // The upload's query string gives the net disk the message type, room id and content, so
        // the server links the audio to this room's message.
        String url = upload(session, "meet me at the north gate".getBytes(StandardCharsets.UTF_8), "audio/amr",
                "?msgtype=m.audio&room_id=" + java.net.URLEncoder.encode(roomId, "UTF-8") + "&content=" + java.net.URLEncoder.encode(content, "UTF-8"));
        sendContent(session, roomId, "{\"msgtype\":\"m.audio\",\"body\":\"voice.amr\",\"url\":\"" + url
                + "\",\"info\":{\"mimetype\":\"audio/amr\",\"duration\":2000,\"size\":25}}");
        RoomActivity activity = open(roomId);

        View body = enclosing(viewIn(list(activity), com.syvonix.finochatmessage.R.id.tv_duration), com.syvonix.finochatmessage.R.id.msg_body);
        assertTrue(body.performLongClick());
        pick("转文字");
        // The recognised text equals the audio's bytes read as text, and rowIn waits for it in the
        // list.
        View text = rowIn(list(activity), "meet me at the north gate");
        // laid out again with the text there, the row still shows it
        SignedInApp.layOut(list(activity));
        // isShown is true only if the view and all its ancestors are visible after the fresh
        // layout.
        assertTrue(text.isShown());
    }

    /**
     * Cancelling a slowed file upload stops the message: its row offers a resend and no event
     * naming the file reaches the room.
     */
    @Test
    public void cancellingAnUploadStopsTheFileBeingSent() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Reports");
        MatrixApi homeserver = SignedInApp.server.service(MatrixApi.class);
        // Media named q3-report.pdf is held back by the homeserver for 3000 ms, leaving time to
        // cancel while the upload runs.
        homeserver.slowMedia.put("q3-report.pdf", 3000L);
        RoomActivity activity = open(roomId);
        // Write permission and the pdf type mapping are set so the file picker's result is
        // accepted as a PDF.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        java.io.File report = new java.io.File(activity.getCacheDir(), "q3-report.pdf");
        java.nio.file.Files.write(report.toPath(), "%PDF-1.4 q3".getBytes(StandardCharsets.UTF_8));
        activity.findViewById(com.syvonix.finochatmessage.R.id.btn_multimedia).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The file item of the attachment panel is found by its label and climbed to the first
        // ancestor with a click listener.
        View item = find(activity.getWindow().getDecorView(), activity.getString(com.syvonix.finochatmessage.R.string.file));
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker's result is the file's URI, handed back as if the user had chosen it.
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(report)));

        // while the upload runs, the row's cancel button stops it; the file is not sent and the row offers a resend
        View row = enclosingRow(rowIn(list(activity), "q3-report.pdf"));
        SignedInApp.await(() -> row.findViewById(com.syvonix.finochatmessage.R.id.ic_cancel_upload).getVisibility() == View.VISIBLE);
        row.findViewById(com.syvonix.finochatmessage.R.id.ic_cancel_upload).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        SignedInApp.await(() -> enclosingRow(rowIn(list(activity), "q3-report.pdf")).findViewById(com.syvonix.finochatmessage.R.id.ic_resend).getVisibility() == View.VISIBLE);
        // Sleeping 3500 ms outlasts the 3000 ms delay, so an upload not really stopped would have
        // finished and posted its message before the check.
        Thread.sleep(3500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (com.google.gson.JsonElement e : SignedInApp.messages(session.getCredentials().accessToken, roomId, 10)) {
            JsonObject content = e.getAsJsonObject().getAsJsonObject("content");
            // No event in the room's last ten may mention the file name.
            assertTrue(content.toString(), content == null || !content.toString().contains("q3-report.pdf"));
        }
    }

    /**
     * Cancelling a slowed file download during a save leaves no cached file.
     */
    @Test
    public void cancellingADownloadLeavesNoFile() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Ledgers");
        SignedInApp.server.service(MatrixApi.class).slowMedia.put("ledger.csv", 3000L);
        // The filename query names the upload, so the homeserver's slowMedia entry for ledger.csv
        // delays this download.
        String url = upload(session, "date,amount".getBytes(StandardCharsets.UTF_8), "text/csv", "?filename=ledger.csv");
        sendContent(session, roomId, "{\"msgtype\":\"m.file\",\"body\":\"ledger.csv\",\"url\":\"" + url
                + "\",\"info\":{\"mimetype\":\"text/csv\",\"size\":11}}");
        RoomActivity activity = open(roomId);

        // saving starts the download; while it runs the menu offers to cancel it, and the file never reaches the cache
        assertTrue(row(activity, "ledger.csv").performLongClick());
        pick("保存");
        // A second long press during the download shows the cancel item.
        assertTrue(row(activity, "ledger.csv").performLongClick());
        pick("取消下载");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        org.gallarel.androidsdk.db.MXMediasCache cache = session.getMediasCache();
        // The media cache reports -1 as the progress once the download is cancelled.
        SignedInApp.await(() -> cache.getProgressValueForDownloadId(cache.downloadIdFromUrl(url)) == -1);
        // Outlasting the 3000 ms delay shows that no late finish writes the file after the cancel.
        Thread.sleep(3500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, cache.mediaCacheFile(url, "text/csv"));
    }

    /**
     * A voice uploaded without the net disk's query parameters cannot be recognised: the failure
     * toast shows and the text view under the row stays gone.
     */
    @Test
    public void voiceToTextOfAVoiceNotOnTheNetDiskFailsAndSaysSo() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Old voices");
        String url = upload(session, "lost words".getBytes(StandardCharsets.UTF_8), "audio/amr");
        sendContent(session, roomId, "{\"msgtype\":\"m.audio\",\"body\":\"voice.amr\",\"url\":\"" + url
                + "\",\"info\":{\"mimetype\":\"audio/amr\",\"duration\":2000,\"size\":10}}");
        RoomActivity activity = open(roomId);

        View body = enclosing(viewIn(list(activity), com.syvonix.finochatmessage.R.id.tv_duration), com.syvonix.finochatmessage.R.id.msg_body);
        assertTrue(body.performLongClick());
        pick("转文字");
        SignedInApp.await(() -> activity.getString(com.syvonix.finochatmessage.R.string.fc_audio_to_text_convert_failure)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, enclosingRow(body).findViewById(com.syvonix.finochatmessage.R.id.tv_converted_content).getVisibility());
    }
}
