/*
 * Registers host menu items through the plugin manager and checks two things: each item appears in
 * its screen, and tapping it reaches the host's callback with the item and, where given, a map of
 * context. Five screens are covered: the mine tab, the contacts tab, the person detail menu, the
 * room detail menu and the room's plus panel. Each test signs in, registers one item with a
 * callback that stores what it receives in AtomicReferences, builds the screen with Robolectric,
 * waits for the item with SignedInApp.await, clicks it and asserts on the stored values. The
 * helpers shows, showing and first walk a view tree depth first to find a text or a view type.
 */
package com.syvonix.finchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.finochat.mine.R;
import com.syvonix.finochat.modules.common.FragmentContainerActivity;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.sdk.IPluginManager;
import com.syvonix.finochatapp.SignedInApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** Menu items the host injects (IPluginManager) show in the app's screens and their taps come back to the host. */
@RunWith(RobolectricTestRunner.class)
public class PluginMenuJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void mineTabShowsTheHostsMenuItemAndTellsItsTap() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        // Id 7 and the title "Reports" are what the test matches later, and the icon is a platform
        // drawable, so no app resource is needed.
        IPluginManager.MenuItem reports = new IPluginManager.MenuItem(7, "Reports", android.R.drawable.ic_menu_agenda);
        AtomicReference<IPluginManager.MenuItem> tapped = new AtomicReference<>();
        FinoChatClient.getInstance().pluginManager().registerMineMenu(Collections.singletonList(reports),
                (context, item, params) -> tapped.set(item));

        // Robolectric does not launch the next activity itself. The container is therefore started
        // from a plain caller activity, and the intent it asked for is read from the shadow and
        // built by hand.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentContainerActivity.start(caller, "com.syvonix.finochat.mine.view.MineFragment", null, null);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        FragmentContainerActivity mine = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        RecyclerView list = mine.findViewById(R.id.rv_mine);
        // The list fills asynchronously, so the test polls until at least one row exists before
        // reading the first one.
        SignedInApp.await(() -> list.getChildCount() > 0);
        assertEquals("Reports", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        // No wait follows the click, so the test expects the callback to have stored the item by
        // the time performClick returns.
        list.getChildAt(0).performClick();
        assertSame(reports, tapped.get());
    }
    /** Whether the view or one inside it shows the text. */
    private static boolean shows(android.view.View view, String text) {
        // contentEquals compares the text as a CharSequence, so styled or spanned text matches as
        // well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Searches children in order and returns as soon as one subtree matches.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void contactsTabShowsTheHostsGroupAndTellsItsTap() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        IPluginManager.MenuItem directory = new IPluginManager.MenuItem(8, "Directory", android.R.drawable.ic_menu_agenda);
        AtomicReference<IPluginManager.MenuItem> tapped = new AtomicReference<>();
        FinoChatClient.getInstance().pluginManager().registerContactsMenu(Collections.singletonList(directory),
                (context, item, params) -> tapped.set(item));

        Activity home = Robolectric.buildActivity(com.syvonix.finochatapp.modules.home.HomeActivity.class).setup().get();
        ((com.google.android.material.tabs.TabLayout) home.findViewById(com.syvonix.finochatapp.R.id.tab_home)).getTabAt(1).select();
        android.widget.ExpandableListView list = home.findViewById(com.syvonix.finochat.finocontacts.R.id.contact_list);
        // Groups load asynchronously, so the whole list tree is searched for the item's title
        // until it appears.
        SignedInApp.await(() -> list != null && shows(list, "Directory"));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicks every visible row that shows the title, passing the row's child index as both
            // position and id.
            if (shows(list.getChildAt(i), "Directory")) list.performItemClick(list.getChildAt(i), i, i);
        }
        assertSame(directory, tapped.get());
    }
    @Test
    public void personDetailMenuShowsTheHostsItemAndTellsItsTapWithTheUser() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        AtomicReference<IPluginManager.MenuItem> tapped = new AtomicReference<>();
        AtomicReference<java.util.Map<String, ?>> given = new AtomicReference<>();
        // Id 5 is what the final assert checks, and the callback also stores params so the user
        // handed over can be checked.
        FinoChatClient.getInstance().pluginManager().registerPersonDetailOptionMenu(
                Collections.singletonList(new IPluginManager.MenuItem(5, "Open CRM", 0)), (context, item, params) -> {
                    tapped.set(item);
                    given.set(params);
                });

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Bob's profile is started from a plain activity, and the intent it produces is then built
        // into FriendInfoActivity.
        com.syvonix.finochat.finocontacts.contact.relationship.profile.views.BaseInfoActivity.Companion.start(
                from, "@bob:localhost", "Bob", -1, false, null, null);
        Activity profile = Robolectric.buildActivity(
                com.syvonix.finochat.finocontacts.contact.relationship.profile.views.FriendInfoActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // Tapping the more menu opens a dialog that holds a grid of options, and the grid is found
        // by type in the dialog's view tree.
        shadowOf(profile).clickMenuItem(com.syvonix.finochat.finocontacts.R.id.more);
        android.widget.GridView sheet = (android.widget.GridView) first(
                org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.GridView.class);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            // The grid adapter's items are android MenuItems, so the option is picked by its
            // title.
            if ("Open CRM".contentEquals(((android.view.MenuItem) sheet.getAdapter().getItem(i)).getTitle())) {
                sheet.performItemClick(null, i, i);
            }
        }
        assertEquals(5, tapped.get().id);
        // The params map must carry the profile's user under the key userId.
        assertEquals("@bob:localhost", given.get().get("userId"));
    }

    private static android.view.View first(android.view.View root, Class<?> type) {
        // Returns the first match in depth-first order, starting with the root itself, or null
        // when nothing matches.
        if (type.isInstance(root)) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = first(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
    @Test
    public void roomDetailShowsTheHostsItemAndTellsItsTapWithTheRoom() throws Exception {
        // The room is created directly on the stub homeserver, with Alice as creator and Bob
        // invited, so it already exists when her session starts.
        String roomId = stubserver.Homeserver.of(SignedInApp.server).createRoom("@alice:localhost", "Desk", null, false, false,
                Collections.singletonList("@bob:localhost"));
        org.gallarel.androidsdk.MXSession session = SignedInApp.signIn("@alice:localhost");
        // Both the room and its power levels must be in the session's state before the detail
        // screen is opened.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getPowerLevels() != null);
        IPluginManager.MenuItem ticket = new IPluginManager.MenuItem(3, "Open ticket", 0);
        AtomicReference<java.util.Map<String, ?>> given = new AtomicReference<>();
        AtomicReference<IPluginManager.MenuItem> tapped = new AtomicReference<>();
        FinoChatClient.getInstance().pluginManager().registerRoomDetailMenu(Collections.singletonList(ticket), (context, item, params) -> {
            tapped.set(item);
            given.set(params);
        });

        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        com.syvonix.finochatmessage.detail.view.RoomDetailActivity.Companion.start(chat, roomId);
        Activity detail = Robolectric.buildActivity(com.syvonix.finochatmessage.detail.view.RoomDetailActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        android.view.ViewGroup menu = detail.findViewById(com.syvonix.finochatmessage.R.id.ext_menu);
        // The menu is filled asynchronously, so the test polls the container until the title
        // shows.
        SignedInApp.await(() -> shows(menu, "Open ticket"));
        // Only one item was registered, so the first child of the menu container is taken to be
        // it.
        menu.getChildAt(0).performClick();
        assertSame(ticket, tapped.get());
        assertEquals(roomId, given.get().get("roomId"));
    }
    /** The view that shows the text, or null. */
    private static android.view.View showing(android.view.View view, String text) {
        // Works like shows but returns the matching view itself, which the plus-panel test needs
        // so it can climb to the clickable cell.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = showing(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void roomPlusPanelShowsTheHostsItemAndTellsItsTapWithTheRoom() throws Exception {
        stubserver.Homeserver homeserver = stubserver.Homeserver.of(SignedInApp.server);
        // Bob creates the room and invites Alice, and the stub server joins her directly, so her
        // membership exists before sign-in.
        String roomId = homeserver.createRoom("@bob:localhost", "Orders", null, false, false,
                Collections.singletonList("@alice:localhost"));
        homeserver.join(roomId, "@alice:localhost");
        org.gallarel.androidsdk.MXSession session = SignedInApp.signIn("@alice:localhost");
        // Waits until Alice appears as a member in the local room state, not merely until the room
        // exists.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getMember("@alice:localhost") != null);
        IPluginManager.MenuItem poll = new IPluginManager.MenuItem(11, "Poll", android.R.drawable.ic_menu_agenda);
        AtomicReference<IPluginManager.MenuItem> tapped = new AtomicReference<>();
        AtomicReference<java.util.Map<String, ?>> given = new AtomicReference<>();
        FinoChatClient.getInstance().pluginManager().registerRoomMenu(Collections.singletonList(poll), (context, item, params) -> {
            tapped.set(item);
            given.set(params);
        });

        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The chat is started with the application as context, so the started intent is read from
        // the application's shadow.
        FinoChatClient.getInstance().chatUIManager().startRoomChat(app, roomId);
        Activity room = Robolectric.buildActivity(com.syvonix.finochatmessage.chat.ui.RoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Opens the plus panel, and idling the main looper lets its items render before the
        // search.
        room.findViewById(com.syvonix.finochatmessage.R.id.btn_multimedia).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.View cell = showing(room.getWindow().getDecorView(), "Poll");
        while (!cell.hasOnClickListeners()) cell = (android.view.View) cell.getParent();
        cell.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The stored id 11 and the roomId in params show that the tap reached the host along with
        // the room it came from.
        assertEquals(11, tapped.get().id);
        assertEquals(roomId, given.get().get("roomId"));
    }
}
