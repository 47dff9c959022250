/*
 * Checks the conversation list on the home screen and the page of pending invitations, built with
 * Robolectric against a local Matrix-style homeserver. The class setup creates three rooms that
 * the other user owns and the signed-in user has joined, one of them holding a text message. The
 * server, its accounts and the app's session persist across tests: home() signs in only when no
 * session exists yet, so rooms a test creates, joins or leaves are still there for later tests.
 * Rows are found by walking the view tree for a TextView with a given id and text and climbing to
 * the RecyclerView's direct child. membership() reads the server's event list back to confirm what
 * the app asked for.
 */
package com.syvonix.finochat.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.JsonObject;
import com.syvonix.finochat.conversation.adapter.ConversationsAdapter;
import com.syvonix.finochat.modules.common.FragmentContainerActivity;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.sdk.IChatRoomManager;
import com.syvonix.finochat.services.ServiceFactory;

import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatapp.modules.home.HomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.data.RoomSummary;

import stubserver.Homeserver;
import stubserver.MatrixApi;

/** The conversation list jobs (jobs.md §2 B): the first home tab, fed by the session's rooms. */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {

    /**
     * Id of the room named Project; the scroll test sends a second message into it to make it
     * unread again.
     */
    private static String roomId;

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
        // Bob's room with Alice in it, and his message there
        Homeserver homeserver = Homeserver.of(SignedInApp.server);
        // The creator invites the signed-in user, and the join that follows makes the room a
        // joined conversation instead of an invitation.
        roomId = homeserver.createRoom("@bob:localhost", "Project", null, false, false, Collections.singletonList("@alice:localhost"));
        homeserver.join(roomId, "@alice:localhost");
        send("@bob:localhost", roomId, "hello alice");
        // Two more joined rooms, one for the pin test and one for the delete test, so that each of
        // those tests changes only its own row.
        for (String name : new String[]{"Pinned", "Hidden"}) {
            homeserver.join(homeserver.createRoom("@bob:localhost", name, null, false, false,
                    Collections.singletonList("@alice:localhost")), "@alice:localhost");
        }
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    /** Sends a text message into a room as the user, through the homeserver's client API. */
    static void send(String userId, String roomId, String text) throws Exception {
        // A token is issued for the sender on each call, so the message goes out as that user and
        // not as the app's signed-in session.
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(userId));
        // The transaction id at the end of the path has to differ between messages, since a Matrix
        // server may treat a repeated id as the same request; System.nanoTime gives a new value on
        // each call.
        HttpURLConnection connection = (HttpURLConnection) new URL(SignedInApp.server.baseUrl() + "/_matrix/client/r0/rooms/"
                + roomId + "/send/m.room.message/" + System.nanoTime() + "?access_token=" + token).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The text goes into the JSON unescaped, so callers pass plain text with no quotes or
            // backslashes.
            out.write(("{\"msgtype\":\"m.text\",\"body\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // Fails the calling setup or test at once if the server refuses the message.
        assertEquals(200, connection.getResponseCode());
    }

    /** The first view with the id whose text is the given one, or null. */
    static TextView textView(View view, int id, String text) {
        // contentEquals compares the text character by character, so a styled or spanned
        // CharSequence matches the same as a String. The search is depth first and checks a parent
        // before its children, so the first match in layout order is returned.
        if (view.getId() == id && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Alice's home screen (she signs in once: the app keeps its session across the tests of a class). */
    private static HomeActivity home() throws Exception {
        // Signing in only when no session exists keeps one session for the whole class; a test
        // that needs a fresh one signs in itself first.
        if (ServiceFactory.getInstance().getSessionManager().getCurrentSession() == null) {
            SignedInApp.signIn("@alice:localhost");
        }
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The conversation row of the room of that name, once the list shows it. */
    private static View row(HomeActivity home, String name) throws Exception {
        // The list sits inside a fragment of the home activity, so the search starts from the
        // window's decor view.
        View root = home.getWindow().getDecorView();
        SignedInApp.await(() -> textView(root, R.id.tv_name, name) != null);
        // Starts from the name's parent and climbs until the next parent is the RecyclerView, so
        // the returned view is the item view that takes clicks and long clicks.
        View row = (View) textView(root, R.id.tv_name, name).getParent();
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void listShowsTheRoomWithItsLastMessage() throws Exception {
        View item = row(home(), "Project");
        // The room name can be bound before the last message reaches the list, so the message is
        // waited for separately.
        SignedInApp.await(() -> ((TextView) item.findViewById(R.id.tv_message)).getText().toString().contains("hello alice"));
        assertNotNull(item);
    }

    @Test
    public void tappingARowOpensTheChat() throws Exception {
        HomeActivity home = home();
        row(home, "Project").performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The chat screen's class is in another module and not imported, so its name is compared
        // as a string.
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", next.getComponent().getClassName());
    }

    @Test
    public void pinningAChatFromItsMenuMarksItAsFavourite() throws Exception {
        HomeActivity home = home();
        row(home, "Pinned").performLongClick();
        // The long press opens the row's menu as a PopupWindow, and the shadow application keeps
        // the latest one shown.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.rl_favourite_chat).performClick();
        // The row is looked up again on each poll, since the list can rebind the room to another
        // item view once the change lands.
        SignedInApp.await(() -> row(home, "Pinned").findViewById(R.id.ivFavoriteFlag).getVisibility() == View.VISIBLE);
    }

    @Test
    public void deletingAChatFromItsMenuHidesIt() throws Exception {
        HomeActivity home = home();
        row(home, "Hidden").performLongClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.rl_delete_chat).performClick();
        View root = home.getWindow().getDecorView();
        SignedInApp.await(() -> textView(root, R.id.tv_name, "Hidden") == null);
        // The other room must still be listed, so only the deleted chat was hidden.
        assertNotNull(textView(root, R.id.tv_name, "Project"));
    }

    /** The 新的会话 page (InvitedConversationsFragment), opened as the contacts tab opens it. */
    private static FragmentContainerActivity invitations() throws Exception {
        // Makes sure a session exists before the invitations page is opened.
        home();
        // startRoute starts the container through the application context; the intent it records
        // is then used to build the page.
        FragmentContainerActivity.Companion.startRoute(RuntimeEnvironment.getApplication(),
                "/finoconversation/invitedConversationsFragment", "新的会话", null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
    }

    /** The list row holding the text in the view with that id, once the list shows it. */
    private static View rowOf(View root, int id, String text) throws Exception {
        SignedInApp.await(() -> textView(root, id, text) != null);
        View row = textView(root, id, text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The user's membership of a room, as the homeserver keeps it. */
    private static String membership(String roomId, String userId) {
        String membership = null;
        // Goes through all the room's events in order and keeps the last member event for the
        // user, so the result is the current membership; it is null if the user never had one.
        for (JsonObject event : ((MatrixApi) Homeserver.of(SignedInApp.server)).events(roomId)) {
            if ("m.room.member".equals(event.get("type").getAsString()) && userId.equals(event.get("state_key").getAsString())) {
                membership = event.getAsJsonObject("content").get("membership").getAsString();
            }
        }
        return membership;
    }

    @Test
    public void acceptingAnInvitationJoinsTheRoomAndOpensIt() throws Exception {
        // Invited but not joined, so the room shows on the invitations page under the inviter's
        // display name.
        String offsite = Homeserver.of(SignedInApp.server).createRoom("@bob:localhost", "Offsite", null, false, false,
                Collections.singletonList("@alice:localhost"));
        FragmentContainerActivity page = invitations();
        rowOf(page.getWindow().getDecorView(), R.id.tvName, "Bob").findViewById(R.id.btnAccept).performClick();
        // The chat opens only after the join request has come back, so the intent is polled with
        // peek, which leaves it in place for the get that follows.
        SignedInApp.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", next.getComponent().getClassName());
        assertEquals(offsite, next.getStringExtra("roomId"));
        assertEquals("join", membership(offsite, "@alice:localhost"));
    }

    @Test
    public void rejectingAnInvitationLeavesTheRoomAndDropsTheRow() throws Exception {
        // A separate inviter account keeps this row apart from the invitations of the other tests.
        SignedInApp.server.accounts.add("@carol:localhost", "secret").displayName = "Carol";
        String rumours = Homeserver.of(SignedInApp.server).createRoom("@carol:localhost", "Rumours", null, false, false,
                Collections.singletonList("@alice:localhost"));
        FragmentContainerActivity page = invitations();
        View root = page.getWindow().getDecorView();
        rowOf(root, R.id.tvName, "Carol").findViewById(R.id.btnReject).performClick();
        // The row leaving the list and the server's leave membership together show the rejection
        // was carried out.
        SignedInApp.await(() -> textView(root, R.id.tvName, "Carol") == null);
        assertEquals("leave", membership(rumours, "@alice:localhost"));
    }

    @Test
    public void aHostsCustomRowShowsAndTellsItsTap() throws Exception {
        IChatRoomManager rooms = FinoChatClient.getInstance().chatRoomManager();
        IChatRoomManager.CustomSummary helpdesk = new IChatRoomManager.CustomSummary();
        helpdesk.title = "Helpdesk";
        helpdesk.message = "2 open tickets";
        helpdesk.unreadCount = 2;
        AtomicReference<IChatRoomManager.CustomSummary> tapped = new AtomicReference<>();
        // The listener stores whatever summary the app reports as tapped, so the assertion can
        // check which object came back.
        rooms.setCustomSummaryListener(tapped::set);
        rooms.setCustomSummaries(new ArrayList<>(Collections.singletonList(helpdesk)), true);
        // Clearing the custom rows and the listener in finally keeps them off the home lists of
        // later tests, even when an assertion fails.
        try {
            View row = row(home(), "Helpdesk");
            assertEquals("2 open tickets", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
            row.performClick();
            // assertSame requires the very object that was passed in, not an equal copy.
            assertSame(helpdesk, tapped.get());
        } finally {
            rooms.clearCustomSummaries();
            rooms.setCustomSummaryListener(null);
        }
    }

    @Test
    public void homePlusMenuStartsAGroupChat() throws Exception {
        HomeActivity home = home();
        home.findViewById(com.syvonix.finochatapp.R.id.iv_home_add).performClick();
        // Idling runs the posted work that shows the popup menu.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        int position = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The popup's items are MenuItem objects; this finds the position of the create_chat
            // item, and if it appeared twice the later one would be used.
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == com.syvonix.finochat.sdkcommon.R.id.create_chat) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        // The null view and zero id are enough, since the menu's handler is found through the
        // position.
        items.performItemClick(null, position, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("com.syvonix.finochat.finocontacts.contact.contacts.views.SelectorActivity", next.getComponent().getClassName());
    }

    @Test
    public void homePlusShowsAsTheAppConfigAllowsOnAReadableBar() throws Exception {
        stubserver.PlatformApi platform = SignedInApp.server.service(stubserver.PlatformApi.class);
        // The type keys this app's entry in the platform's map of app configs; finally removes it
        // again.
        String type = ServiceFactory.getInstance().getOptions().appConfigType;
        try {
            // False comes first, so the second round must turn the button back on, which shows the
            // config is read again for each new session.
            for (boolean allowed : new boolean[]{false, true}) {
                // the administrators switch the home "+" menu off, then on; the app reads its config as a session starts
                platform.appConfigs.put(type, com.google.gson.JsonParser.parseString("{conversation: {addMenu: " + allowed + "}}").getAsJsonObject());
                SignedInApp.signIn("@alice:localhost");
                // The config arrives after sign-in, so the test waits until the options reflect
                // the value just published.
                SignedInApp.await(() -> ServiceFactory.getInstance().getOptions().appConfig.conversation.addMenu == allowed);
                HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
                assertEquals(allowed ? View.VISIBLE : View.GONE, home.findViewById(com.syvonix.finochatapp.R.id.iv_home_add).getVisibility());
                // The toolbar background is read as a ColorDrawable, so the assertion works only
                // while the toolbar has a plain colour.
                int bar = ((android.graphics.drawable.ColorDrawable) home.findViewById(com.syvonix.finochatapp.R.id.toolbar).getBackground()).getColor();
                TextView title = home.findViewById(com.syvonix.finochatapp.R.id.tv_title);
                // ColorUtils gives the contrast ratio of the two colours, from 1 for equal colours
                // up to 21 for black on white; the title must score above 4.5 against the bar.
                assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(title.getCurrentTextColor(), bar) > 4.5);
            }
        } finally {
            platform.appConfigs.remove(type);
        }
    }

    /**
     * Depth-first search for the first ListView in the popup's content, starting with the view
     * itself; null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "+h160dp")
    public void reselectingTheChatsTabScrollsToTheUnreadChatBelow() throws Exception {
        HomeActivity home = home();
        // Bob writes in "Project" (the newest unread chat, as the list orders by the latest message), then Alice in
        // "Pinned": it goes above the unread "Project", which falls below the fold
        send("@bob:localhost", roomId, "still there?");
        String pinned = null;
        // Looks up the id of the room named Pinned in the session's store; if two rooms had that
        // name the later one would be kept.
        for (Room room : ServiceFactory.getInstance().getSessionManager().getCurrentSession().getDataHandler().getStore().getRooms()) {
            if ("Pinned".equals(room.getState().name)) {
                pinned = room.getRoomId();
            }
        }
        ((MatrixApi) Homeserver.of(SignedInApp.server)).sendEvent(pinned, "@alice:localhost", "m.room.message", SignedInApp.text("noted"));
        // An effectively final copy, so the lambda below can use it.
        String first = pinned;
        View root = home.getWindow().getDecorView();
        RecyclerView list = home.findViewById(R.id.rvConversations);
        SignedInApp.await(() -> {
            java.util.List<RoomSummary> summaries = ((ConversationsAdapter) list.getAdapter()).getSummaries();
            // Waits until the adapter's order has the room just written in at the top, with at
            // least one room below it.
            return summaries.size() >= 2 && first.equals(summaries.get(0).getRoomId());
        });
        // Advancing the main looper lets the list lay out the new order before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Project is not bound to any view, so it lies below the visible rows.
        assertNull(textView(root, R.id.tv_name, "Project"));
        ((TabLayout) home.findViewById(com.syvonix.finochatapp.R.id.tab_home)).getTabAt(0).select();
        SignedInApp.await(() -> {
            // Each poll advances the looper by 100 ms so the scroll can move between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return textView(root, R.id.tv_name, "Project") != null;
        });
    }

    @Test
    public void acceptingAWithdrawnInvitationShowsTheFailure() throws Exception {
        // A new inviter keeps this invitation row apart from those of the other tests.
        SignedInApp.server.accounts.add("@dave:localhost", "secret").displayName = "Dave";
        String roomId = Homeserver.of(SignedInApp.server).createRoom("@dave:localhost", "Withdrawn", null, false, false,
                Collections.singletonList("@alice:localhost"));
        FragmentContainerActivity page = invitations();
        View accept = rowOf(page.getWindow().getDecorView(), R.id.tvName, "Dave").findViewById(R.id.btnAccept);
        // the invitation is gone on the server (its leave reaches the app's list later)
        Homeserver.of(SignedInApp.server).leave(roomId, "@alice:localhost");
        accept.performClick();
        // Formatting with an empty argument yields the fixed part of the failure message;
        // startsWith then matches whatever reason the app puts in the placeholder, as long as that
        // placeholder is at the end of the string.
        String failed = page.getString(R.string.accept_invitation_failed, "");
        SignedInApp.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(failed));
        // A failed accept must not open the chat.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
    @Test
    public void aRowShowsTheUnreadCountOfItsRoom() throws Exception {
        Homeserver homeserver = Homeserver.of(SignedInApp.server);
        String roomId = homeserver.createRoom("@bob:localhost", "Unread", null, false, false,
                Collections.singletonList("@alice:localhost"));
        homeserver.join(roomId, "@alice:localhost");
        // Two messages from the other user, neither read yet, so the row's counter should read 2.
        send("@bob:localhost", roomId, "one");
        send("@bob:localhost", roomId, "two");
        HomeActivity home = home();
        // The row is looked up again on each poll because the list may rebind it as the count
        // updates.
        SignedInApp.await(() -> "2".contentEquals(((TextView) row(home, "Unread").findViewById(R.id.tv_unread_count)).getText()));
        assertEquals(View.VISIBLE, row(home, "Unread").findViewById(R.id.tv_unread_count).getVisibility());
    }

    @Test
    public void aPropertyChangeShowsNothingAndANoticeItsText() throws Exception {
        HomeActivity home = home();
        MatrixApi homeserver = (MatrixApi) Homeserver.of(SignedInApp.server);
        String roomId = SignedInApp.room(ServiceFactory.getInstance().getSessionManager().getCurrentSession(), "Noticed");
        // the group's properties change, kept as the app keeps them: in the topic's JSON, beside the (empty) notice
        com.syvonix.finochat.repository.matrix.RoomTopic topic = new com.syvonix.finochat.repository.matrix.RoomTopic(null);
        topic.set(com.syvonix.finochat.repository.matrix.RoomTopic.JSON_KEY_GROUP_PROPERTY, Collections.singletonMap("invite_verify", true));
        JsonObject content = new JsonObject();
        content.addProperty("topic", topic.toString());
        homeserver.sendState(roomId, "@alice:localhost", "m.room.topic", content);
        // A change that carries only group properties must leave the row's last-message text
        // empty.
        SignedInApp.await(() -> "".contentEquals(((TextView) row(home, "Noticed").findViewById(R.id.tv_message)).getText()));
        // then a notice is published beside them
        topic.setTopic("周五团建");
        // The same RoomTopic now holds the properties and the notice, and the new topic string
        // replaces the earlier value of the key.
        content.addProperty("topic", topic.toString());
        homeserver.sendState(roomId, "@alice:localhost", "m.room.topic", content);
        // The row's text must end with the notice-change phrase followed by the notice.
        SignedInApp.await(() -> ((TextView) row(home, "Noticed").findViewById(R.id.tv_message)).getText().toString().endsWith("修改群公告为 周五团建"));
        homeserver.leave(roomId, "@alice:localhost");   // its row goes (the tab's scroll test counts the rows above its chat)
    }

    @Test
    public void theListShowsANetworkBannerWhileTheConnectionIsDown() throws Exception {
        // a fresh session on this test's Application, where its connectivity receiver then listens
        SignedInApp.newProcess();
        SignedInApp.signIn("@alice:localhost");
        HomeActivity home = home();
        View root = home.getWindow().getDecorView();
        String banner = "网络连接不可用，请检查网络设置";
        row(home, "Project");
        // The banner is a TextView with no id, so it is found through View.NO_ID and its exact
        // text.
        assertNull(textView(root, View.NO_ID, banner));
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that finally can restore it even if the wait fails.
        android.net.NetworkInfo up = connectivity.getActiveNetworkInfo();
        try {
            // With no active network, the CONNECTIVITY_ACTION broadcast makes the app's receiver
            // see the connection as down.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            SignedInApp.await(() -> textView(root, View.NO_ID, banner) != null);
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(up);
            app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Once connectivity is back and broadcast again, the banner must go.
        SignedInApp.await(() -> textView(root, View.NO_ID, banner) == null);
    }

    @Test
    public void theSearchBarOpensTheSearch() throws Exception {
        HomeActivity home = home();
        View root = home.getWindow().getDecorView();
        row(home, "Project");
        // The search bar's text has no id, and rowOf climbs from it to the list's direct child, so
        // the bar is an item of the conversation list.
        View bar = rowOf(root, View.NO_ID, "搜索");
        bar.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("com.syvonix.finochat.finosearch.ui.SearchActivity", next.getComponent().getClassName());
    }
}
