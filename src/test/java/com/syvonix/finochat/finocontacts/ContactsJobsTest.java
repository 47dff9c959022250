/*
 * Checks the contacts features end to end with Robolectric screens backed by a local server: the
 * home contacts tab, the organisation tree and its search, profiles, remarks, tags, friend
 * requests, group lists and the add-friend search. Set-up and checks go straight to the server:
 * call() sends REST requests with a bearer token issued for any user, and the server's service
 * objects seed organisation names, departments, federations and bots. Each screen is built from
 * the intent that the previous screen started, so a test follows the app's own navigation. The
 * server, its accounts and friendships last for the whole class, so tests add an account only if
 * it is missing and delete the friendships they made, often in finally blocks.
 */
package com.syvonix.finochat.finocontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.BaseInfoActivity;
import com.syvonix.finochat.finocontacts.contact.relationship.profile.adapter.ProfileAdapter;
import com.syvonix.finochat.finocontacts.contact.relationship.profile.model.ProfileItem;
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.FriendInfoActivity;
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationActivity;
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationFragment;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochat.finocontacts.contact.adviser.AdviserSpaceActivity;
import com.syvonix.finochat.finocontacts.contact.contacts.views.SelectorActivity;
import com.syvonix.finochat.finocontacts.contact.recent.view.RecentContactsActivity;
import com.syvonix.finochat.finocontacts.contact.relationship.tags.views.FriendRemarkActivity;
import com.syvonix.finochat.finocontacts.contact.tags.advanced.views.AdvancedFilterActivity;
import com.syvonix.finochat.finocontacts.contact.tags.browser.view.TagsBrowserActivity;
import com.syvonix.finochat.finocontacts.contact.tags.manager.views.TagManagerActivity;
import com.syvonix.finochat.modules.room.detail.adapter.RoomDetailAvatarsAdapter;
import com.syvonix.finochat.repository.DbService;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.sdk.FinoChatClient;

import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.view.MenuItem;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;
import java.util.Collections;
import com.syvonix.finochatapp.modules.home.HomeActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.ContactsApi;

/** Contacts, organisation, friends and profiles, from the screens against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /**
     * User ids of the two accounts that most tests use: the signed-in user and a colleague.
     */
    private static final String ALICE = "@alice:localhost";
    private static final String BOB = "@bob:localhost";

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    /** A platform call as a user, straight to the stand-in server. */
    private static JsonObject call(String userId, String method, String path, String json) throws Exception {
        // A token is issued on each call, so the request acts as the given user whatever session
        // the app holds.
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(userId));
        // OkHttp's method() refuses a body for GET and requires one for POST, so callers pass null
        // JSON for reads and a JSON string for writes.
        RequestBody body = json == null ? null : RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder().url(SignedInApp.server.baseUrl() + "/api/v1/" + path)
                .header("Authorization", "Bearer " + token).method(method, body).build();
        // try-with-resources closes the response and frees its connection, even when parsing
        // fails.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            com.google.gson.JsonElement reply = JsonParser.parseString(response.body().string());
            // Replies that are arrays or plain values come back as an empty object, so callers can
            // still call toString on the result; get on a missing key then returns null.
            return reply.isJsonObject() ? reply.getAsJsonObject() : new JsonObject();
        }
    }

    /**
     * Collects, depth first, the text of each TextView that is shown and not empty. isShown needs
     * the view and every ancestor to be visible and attached, so collapsed or hidden rows add
     * nothing. The list passed in is returned, so callers can test the result with contains in one
     * expression.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void contactsTabListsTheOrganisationAndFriends() throws Exception {
        // The organisation name and an accepted friendship are set on the server before sign-in,
        // so the first load of the contacts tab already has both.
        SignedInApp.server.service(ContactsApi.class).setOrganisationName("Acme Ltd");
        call(ALICE, "POST", "fed/friendship/invite", "{\"toFcid\":\"" + BOB + "\"}");
        call(BOB, "POST", "fed/friendship/accept", "{\"fcid\":\"" + ALICE + "\"}");
        SignedInApp.signIn(ALICE);

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(com.syvonix.finochatapp.R.id.tab_home)).getTabAt(1).select();
        View root = home.getWindow().getDecorView();
        // the friend's row shows his display name once his profile is in
        SignedInApp.await(() -> texts(root, new ArrayList<>()).containsAll(Arrays.asList("Acme Ltd", "Bob")));
        // The friends group's title, read from the contacts module's resources, must be shown too.
        assertTrue(texts(root, new ArrayList<>()).contains(home.getString(com.syvonix.finochat.finocontacts.R.string.my_friend)));
    }

    @Test
    public void openTheProfileOfAUserOfAnotherOrganisationAndAddAsFriend() throws Exception {
        String carl = "@carl:partner.example";
        // Accounts outlive a single test, so the partner-domain account is created only if an
        // earlier test has not made it.
        if (SignedInApp.server.accounts.get(carl) == null) SignedInApp.server.accounts.add(carl, "secret").displayName = "Carl";
        SignedInApp.signIn(ALICE);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        // The user id comes from another domain, and the intent that start records must open the
        // friend profile screen.
        BaseInfoActivity.Companion.start(from, carl, "Carl", -1, false, null, null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), intent.getComponent().getClassName());
        Activity profile = Robolectric.buildActivity(FriendInfoActivity.class, intent).setup().get();
        View root = profile.getWindow().getDecorView();
        // the name shows once Carl's profile is in
        SignedInApp.await(() -> texts(root, new ArrayList<>()).contains("Carl"));

        TextView add = profile.findViewById(com.syvonix.finochat.finocontacts.R.id.add_as_friend);
        add.performClick();
        // The button is disabled once the request has gone through, and its text switches to the
        // waiting message.
        SignedInApp.await(() -> !add.isEnabled());
        assertEquals(profile.getString(com.syvonix.finochat.finocontacts.R.string.waiting_friend_to_accept), add.getText().toString());
        // The contact book is read before the cleanup delete, so the assertion sees the state
        // right after the request.
        JsonObject book = call(ALICE, "GET", "platform/users/" + ALICE + "/contacts", null);
        call(ALICE, "POST", "fed/friendship/delete", "{\"toFcid\":\"" + carl + "\"}"); // the other tests' contact book stays as it was
        // The book's JSON is passed as the assertion message, so a failure shows what the server
        // holds.
        assertTrue(book.toString(), book.toString().contains(carl));
    }

    @Test
    public void messageAColleagueWhoIsNotYetAFriend() throws Exception {
        String gina = "@gina:localhost";
        if (SignedInApp.server.accounts.get(gina) == null) SignedInApp.server.accounts.add(gina, "secret").displayName = "Gina";
        SignedInApp.signIn(ALICE);
        // the app config's autoAddFriend (on unless the host turns it off) lets 发消息 invite a colleague
        Activity profile = openProfile(gina, "Gina");
        View send = profile.findViewById(com.syvonix.finochat.finocontacts.R.id.send_message_container);
        // The send bar gets its click listener only once the profile has loaded, so the test waits
        // for it before clicking.
        SignedInApp.await(send::hasOnClickListeners);

        send.performClick();
        // The room starts only after the invitation request returns; peek waits without taking the
        // intent, and get then takes it.
        SignedInApp.await(() -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent room = shadowOf(profile).getNextStartedActivity();
        // the invitation's room (asking again gives it back)
        String roomId = call(ALICE, "POST", "fed/friendship/invite", "{\"toFcid\":\"" + gina + "\"}").get("roomId").getAsString();
        call(ALICE, "POST", "fed/friendship/delete", "{\"toFcid\":\"" + gina + "\"}"); // the other tests' contact book stays as it was
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", room.getComponent().getClassName());
        // The chat must open on the same room that the server returns for the invitation.
        assertEquals(roomId, room.getStringExtra("roomId"));
    }

    @Test
    public void organisationGroupOpensTheTreeWithDepartmentsAndMembers() throws Exception {
        ContactsApi contacts = SignedInApp.server.service(ContactsApi.class);
        contacts.setOrganisationName("Acme Ltd");
        // A top-level department, as its parent is null, with the colleague placed in it.
        contacts.addDepartment("sales", "Sales", null);
        contacts.place(BOB, "sales");
        SignedInApp.signIn(ALICE);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(com.syvonix.finochatapp.R.id.tab_home)).getTabAt(1).select();
        View root = home.getWindow().getDecorView();
        SignedInApp.await(() -> texts(root, new ArrayList<>()).contains("Acme Ltd"));

        ExpandableListView list = root.findViewById(com.syvonix.finochat.finocontacts.R.id.contact_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicks every visible row that shows the organisation name, giving the row's index as
            // both position and id.
            if (texts(list.getChildAt(i), new ArrayList<>()).contains("Acme Ltd")) list.performItemClick(list.getChildAt(i), i, i);
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(OrganizationActivity.class.getName(), intent.getComponent().getClassName());
        Activity tree = Robolectric.buildActivity(OrganizationActivity.class, intent).setup().get();
        View treeRoot = tree.getWindow().getDecorView();
        SignedInApp.await(() -> texts(treeRoot, new ArrayList<>()).contains("Sales"));
        assertTrue(texts(treeRoot, new ArrayList<>()).contains("Alice"));
        // the breadcrumb row takes its own height, the list the rest of the screen
        SignedInApp.layOut(treeRoot);
        // Both heights are measured after layOut: the breadcrumb row must be shorter than the
        // container holding the list.
        assertTrue(tree.findViewById(com.syvonix.finochat.finocontacts.R.id.navigation).getHeight()
                < tree.findViewById(com.syvonix.finochat.finocontacts.R.id.container).getHeight());
    }

    /**
     * The invite goes out as the first user and the accept as the second, which leaves both
     * accounts as friends on the server.
     */
    private static void befriend(String a, String b) throws Exception {
        call(a, "POST", "fed/friendship/invite", "{\"toFcid\":\"" + b + "\"}");
        call(b, "POST", "fed/friendship/accept", "{\"fcid\":\"" + a + "\"}");
    }

    /** A friend's profile screen, as an avatar tap opens it. */
    private static Activity openProfile(String userId, String name) {
        // A plain activity serves only to call start; the intent it records opens the profile.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        BaseInfoActivity.Companion.start(from, userId, name, -1, false, null, null);
        return Robolectric.buildActivity(FriendInfoActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * Depth-first search for a shown TextView whose text equals the given string exactly; returns
     * null when there is none.
     */
    private static View find(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row showing the text (the list scrolled to it). */
    private static View rowWith(RecyclerView list, String text) {
        // Only laid-out rows exist as children, so each adapter position is scrolled to and the
        // looper idled to bind it before the children are searched. Returns the first child that
        // shows the text, leaving the list scrolled there, or null when the adapter is missing or
        // nothing matches.
        for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the view itself when it has the type, else the first
     * descendant that has it, else null.
     */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void setARemarkForAFriend() throws Exception {
        // a friend with no remark and no tags yet
        String carol = "@carol:localhost";
        if (SignedInApp.server.accounts.get(carol) == null) SignedInApp.server.accounts.add(carol, "secret").displayName = "Carol";
        befriend(ALICE, carol);
        SignedInApp.signIn(ALICE);
        Activity profile = openProfile(carol, "Carol");
        View setRemark = profile.findViewById(com.syvonix.finochat.finocontacts.R.id.displayName_container);
        // The remark row is shown and clickable only once the profile knows the friendship.
        SignedInApp.await(() -> setRemark.isShown() && setRemark.hasOnClickListeners());

        setRemark.performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(FriendRemarkActivity.class.getName(), intent.getComponent().getClassName());
        Activity remark = Robolectric.buildActivity(FriendRemarkActivity.class, intent).setup().get();
        ((EditText) remark.findViewById(com.syvonix.finochat.finocontacts.R.id.remarkName)).setText("Caz");
        ((EditText) remark.findViewById(com.syvonix.finochat.finocontacts.R.id.remarkDescription)).setText("plays bass");
        // The toolbar's complete item saves the remark and description to the server.
        shadowOf(remark).clickMenuItem(com.syvonix.finochat.finocontacts.R.id.complete);
        // The save is asynchronous, so the server is polled until the remark name appears; the
        // second call checks that it is stored for the friend.
        SignedInApp.await(() -> call(ALICE, "GET", "remark/cust/" + ALICE, null).toString().contains("Caz"));
        assertTrue(call(ALICE, "GET", "remark/cust/" + ALICE, null).toString().contains(carol));

        // the 发消息 bar shows on the screen and opens the friend's chat
        SignedInApp.layOut(profile.getWindow().getDecorView());
        View send = profile.findViewById(com.syvonix.finochat.finocontacts.R.id.send_message_container);
        int[] at = new int[2];
        send.getLocationInWindow(at);
        // The bar has to have height and end within 1920 pixels of the window's top, so it is on
        // the screen rather than pushed below it.
        assertTrue(send.getHeight() > 0 && at[1] + send.getHeight() <= 1920);
        send.performClick();
        Intent room = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", room.getComponent().getClassName());
        // The friend's room id comes from the app's local friend table, so the chat opened must be
        // the known direct room.
        assertEquals(DbService.INSTANCE.getDaoSession().getFriendDao().load(carol).getRoomId(), room.getStringExtra("roomId"));
        call(ALICE, "POST", "fed/friendship/delete", "{\"toFcid\":\"" + carol + "\"}"); // the other tests' contact book stays as it was
        // The description sent with the remark must also be on the server.
        assertTrue(call(ALICE, "GET", "remark/cust/" + ALICE, null).toString().contains("plays bass"));
    }

    @Test
    public void leavingAnUnchangedRemarkAsksNothing() throws Exception {
        // a user with no remark: the name field starts with the display name
        SignedInApp.signIn(ALICE);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        FriendRemarkActivity.Companion.start(from, "@dora:localhost", "Dora");
        Activity remark = Robolectric.buildActivity(FriendRemarkActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        EditText name = remark.findViewById(com.syvonix.finochat.finocontacts.R.id.remarkName);
        // Changing the text and then putting back the original leaves the field as it started, so
        // leaving should not ask about unsaved changes.
        name.setText("Dor");
        name.setText("Dora");

        // Up in the toolbar must finish the screen straight away, with no dialog in between.
        shadowOf(remark).clickMenuItem(android.R.id.home);
        assertTrue(remark.isFinishing());
    }

    @Test
    public void deleteAFriendFromTheProfileMenu() throws Exception {
        befriend(ALICE, BOB);
        SignedInApp.signIn(ALICE);
        // The friend must be in the local table before the profile opens, or its menu would not
        // treat the user as a friend.
        SignedInApp.await(() -> DbService.INSTANCE.getDaoSession().getFriendDao().load(BOB) != null);
        // the host lets its users delete friends
        ServiceFactory.getInstance().getOptions().appConfig.contact.deleteFriend = true;
        try {
            Activity profile = openProfile(BOB, "Bob");
            shadowOf(profile).clickMenuItem(com.syvonix.finochat.finocontacts.R.id.more);
            // The profile's more item opens a dialog whose first GridView holds the action sheet.
            GridView sheet = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
            for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
                // Clicks the sheet entry whose item id is 1.
                if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == 1) sheet.performItemClick(null, i, 1);
            }
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Polls the server until the friend has left the contact book.
            SignedInApp.await(() -> !call(ALICE, "GET", "platform/users/" + ALICE + "/contacts", null).toString().contains(BOB));
        } finally {
            // The options object is shared by every test, so the flag is turned off again even
            // when the test fails.
            ServiceFactory.getInstance().getOptions().appConfig.contact.deleteFriend = false;
        }
    }

    @Test
    public void createATagWithBob() throws Exception {
        SignedInApp.signIn(ALICE);
        Activity browser = openTagsBrowser();

        browser.findViewById(com.syvonix.finochat.finocontacts.R.id.mCreateButton).performClick();
        // The browser starts the manager for a result, so the intent is taken from the for-result
        // record and handed back with receiveResult later.
        Intent create = shadowOf(browser).getNextStartedActivityForResult().intent;
        Activity manager = Robolectric.buildActivity(TagManagerActivity.class, create).setup().get();
        ((EditText) manager.findViewById(com.syvonix.finochat.finocontacts.R.id.tagName)).setText("Band");
        manager.findViewById(com.syvonix.finochat.finocontacts.R.id.addMembers).performClick();
        Intent pick = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(SelectorActivity.class.getName(), pick.getComponent().getClassName());
        // a member picked in the selector joins its row of candidates: the list hears of a new item
        RoomDetailAvatarsAdapter candidates = new RoomDetailAvatarsAdapter(manager);
        int[] notified = SignedInApp.notifiedCount(candidates);
        // The count notified is read from the first slot of the array that
        // SignedInApp.notifiedCount returned, and must equal the item count once one member is
        // added.
        candidates.addMembersWithName(BOB, "Bob");
        assertEquals(candidates.getItemCount(), notified[0]);
        // Returns RESULT_OK with the two parallel lists of picked ids and names, in the form the
        // manager reads from the selector.
        shadowOf(manager).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(SelectorActivity.EXTRA_RESULT_LIST, new ArrayList<>(Collections.singletonList(BOB)))
                .putStringArrayListExtra(SelectorActivity.EXTRA_RESULT_LIST_NAME, new ArrayList<>(Collections.singletonList("Bob"))));
        SignedInApp.await(() -> find(manager.getWindow().getDecorView(), "Bob") != null);
        shadowOf(manager).clickMenuItem(com.syvonix.finochat.finocontacts.R.id.complete);
        // The manager finishes only after its save, so waiting for isFinishing orders the server
        // read after it.
        SignedInApp.await(manager::isFinishing);

        JsonObject tags = call(ALICE, "GET", "tag/" + ALICE + "/all", null);
        assertTrue(tags.toString(), tags.toString().contains("\"tag\":\"Band\"") && tags.toString().contains(BOB));
        // Passes the manager's result code and intent back to the browser, as the framework would
        // on return, so the browser reloads its tags.
        shadowOf(browser).receiveResult(create, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        RecyclerView list = browser.findViewById(com.syvonix.finochat.finocontacts.R.id.mTagsGroup);
        // The row title is built with tagRow, the tag name and a count of 1 for its one member.
        SignedInApp.await(() -> rowWith(list, tagRow(browser, "Band", 1)) != null);
        assertTrue(SignedInApp.shows(rowWith(list, tagRow(browser, "Band", 1)), "Bob"));
    }

    @Test
    public void renameATag() throws Exception {
        // The tag is made on the server before sign-in, so it is already there when the browser
        // first loads.
        call(ALICE, "POST", "tag/cust/add", "{\"tag\":\"Choir\",\"toFcid\":[\"" + BOB + "\"]}");
        SignedInApp.signIn(ALICE);
        Activity manager = openTagManager(openTagsBrowser(), "Choir", 1);
        RecyclerView members = manager.findViewById(com.syvonix.finochat.finocontacts.R.id.roomMembers);
        SignedInApp.await(() -> members.getAdapter().getItemCount() == 1);
        ((EditText) manager.findViewById(com.syvonix.finochat.finocontacts.R.id.tagName)).setText("Chorus");
        shadowOf(manager).clickMenuItem(com.syvonix.finochat.finocontacts.R.id.complete);
        SignedInApp.await(manager::isFinishing);

        String tags = call(ALICE, "GET", "tag/" + ALICE + "/all", null).toString();
        // A rename replaces the old name everywhere and keeps the member.
        assertTrue(tags, tags.contains("\"tag\":\"Chorus\"") && !tags.contains("Choir") && tags.contains(BOB));
    }

    @Test
    public void deleteATagFromItsMenu() throws Exception {
        call(ALICE, "POST", "tag/cust/add", "{\"tag\":\"Old\",\"toFcid\":[\"" + BOB + "\"]}");
        SignedInApp.signIn(ALICE);
        Activity browser = openTagsBrowser();
        RecyclerView list = browser.findViewById(com.syvonix.finochat.finocontacts.R.id.mTagsGroup);
        SignedInApp.await(() -> rowWith(list, tagRow(browser, "Old", 1)) != null);

        rowWith(list, tagRow(browser, "Old", 1)).performLongClick();
        // Finds the delete item by its id in the long-press menu and clicks it.
        ListView menu = deleteMenu();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == com.syvonix.finochat.finocontacts.R.id.tags_delete) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        // The server is checked first and the browser's row second, so both the request and the
        // list update are waited for.
        SignedInApp.await(() -> !call(ALICE, "GET", "tag/" + ALICE + "/all", null).toString().contains("Old"));
        SignedInApp.await(() -> rowWith(list, tagRow(browser, "Old", 1)) == null);
    }

    @Test
    public void theTagsBrowserLetterBarAnswersATouch() throws Exception {
        call(ALICE, "POST", "tag/cust/add", "{\"tag\":\"Quartet\",\"toFcid\":[\"" + BOB + "\"]}");
        SignedInApp.signIn(ALICE);
        Activity browser = openTagsBrowser();
        RecyclerView list = browser.findViewById(com.syvonix.finochat.finocontacts.R.id.mTagsGroup);
        SignedInApp.await(() -> rowWith(list, tagRow(browser, "Quartet", 1)) != null);

        // the middle of the letter bar shows the letter under the finger
        SignedInApp.layOut(browser.getWindow().getDecorView());
        View bar = browser.findViewById(com.syvonix.finochat.finocontacts.R.id.sidebar);
        // A down event in the middle of the bar, with down time, event time and meta state all 0.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        // The dialog view that shows the touched letter must now be visible.
        assertEquals(View.VISIBLE, browser.findViewById(com.syvonix.finochat.finocontacts.R.id.dialog).getVisibility());
    }

    /** The tags browser, opened as the contacts tab's tags row opens it. */
    private static Activity openTagsBrowser() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        TagsBrowserActivity.Companion.start(from);
        return Robolectric.buildActivity(TagsBrowserActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The tag's manager, opened from its row in the browser. */
    private static Activity openTagManager(Activity browser, String tag, int users) throws Exception {
        RecyclerView list = browser.findViewById(com.syvonix.finochat.finocontacts.R.id.mTagsGroup);
        // Waits for the tag's row, titled with its name and member count, then clicks it; the
        // manager is built from the for-result intent so its answer could return to the browser.
        SignedInApp.await(() -> rowWith(list, tagRow(browser, tag, users)) != null);
        rowWith(list, tagRow(browser, tag, users)).performClick();
        return Robolectric.buildActivity(TagManagerActivity.class, shadowOf(browser).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The menu that a long press opened, offering 删除. */
    private static ListView deleteMenu() throws Exception {
        // Idling first shows any popup posted by the long press. Every window's root is searched
        // for the delete text, and the first ListView of the last matching window is returned, or
        // null when none matched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView menu = null;
        for (View window : windows()) {
            if (find(window, "删除") != null) menu = first(window, ListView.class);
        }
        return menu;
    }

    /** A tag's row title: its name and its number of users. */
    private static String tagRow(Activity browser, String tag, int users) {
        // Formats the browser's tag-title string with the tag name and member count, so the text
        // matches the rows exactly.
        return browser.getString(com.syvonix.finochat.finocontacts.R.string.finocontacts_tag_holder_tag_name, tag, users);
    }

    /** The views of the windows on the screen (popups among them). */
    @SuppressWarnings("unchecked")
    private static List<View> windows() throws Exception {
        // WindowManagerGlobal keeps each root view added through a window manager in its private
        // mViews list, popups and dialogs among them; reflection reads that list.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        // A copy is returned, so windows added or removed while a caller walks the list do not
        // affect it.
        return new ArrayList<>((List<View>) views.get(global));
    }

    @Test
    public void recentContactsListTheFriendsChat() throws Exception {
        befriend(ALICE, BOB);
        SignedInApp.signIn(ALICE);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RecentContactsActivity.Companion.start(from);
        Activity recent = Robolectric.buildActivity(RecentContactsActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        RecyclerView list = recent.findViewById(com.syvonix.finochat.finocontacts.R.id.rv_recent);
        // The friend's direct chat must appear among the recent contacts.
        SignedInApp.await(() -> rowWith(list, "Bob") != null);
    }

    @Test
    public void adviserSpaceOpensWithItsPages() throws Exception {
        SignedInApp.signIn(ALICE);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Asks the client's UI manager to open the adviser space for the colleague; the intent is
        // checked and then used to build the screen.
        FinoChatClient.getInstance().chatUIManager().startAdviserZone(from, BOB);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(AdviserSpaceActivity.class.getName(), intent.getComponent().getClassName());
        Activity space = Robolectric.buildActivity(AdviserSpaceActivity.class, intent).setup().get();
        assertEquals("投顾空间", space.getTitle().toString());

        // Tapping the circle page changes the screen's title to that page's.
        space.findViewById(com.syvonix.finochat.finocontacts.R.id.circle).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("圈子", space.getTitle().toString());
    }

    /** A new user asks Alice to be friends; returns the direct room. */
    private static String inviteAlice(String userId, String name) throws Exception {
        // Creates the account only when missing, then invites the signed-in user as a friend and
        // returns the roomId field of the reply.
        if (SignedInApp.server.accounts.get(userId) == null) SignedInApp.server.accounts.add(userId, "secret").displayName = name;
        return call(userId, "POST", "fed/friendship/invite", "{\"toFcid\":\"" + ALICE + "\"}").get("roomId").getAsString();
    }

    /** Alice's membership of a room, as the stand-in homeserver keeps it. */
    private static String membershipOfAlice(String roomId) {
        String membership = null;
        // Goes through the room's events in order and keeps the last member event for ALICE, so
        // the result is her current membership, or null if she never had one.
        for (JsonObject event : ((stubserver.MatrixApi) stubserver.Homeserver.of(SignedInApp.server)).events(roomId)) {
            if ("m.room.member".equals(event.get("type").getAsString()) && ALICE.equals(event.get("state_key").getAsString())) {
                membership = event.getAsJsonObject("content").get("membership").getAsString();
            }
        }
        return membership;
    }

    /** The new-chats screen, opened from its row in the contacts tab; returns the user's invitation row there. */
    private static View invitationRow(String name) throws Exception {
        // Signs in, opens the contacts tab and waits for the new-requests row, which shows the
        // request text of the newest request; clicking it opens the new-chats page in a container
        // activity. The first RecyclerView on that page is then searched until the given name's
        // row appears.
        SignedInApp.signIn(ALICE);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(com.syvonix.finochatapp.R.id.tab_home)).getTabAt(1).select();
        View root = home.getWindow().getDecorView();
        // the new-chats row shows the newest request
        SignedInApp.await(() -> texts(root, new ArrayList<>()).contains("请求你加为好友"));
        ExpandableListView list = root.findViewById(com.syvonix.finochat.finocontacts.R.id.contact_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), new ArrayList<>()).contains("请求你加为好友")) list.getChildAt(i).performClick();
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity chats = Robolectric.buildActivity(
                com.syvonix.finochat.modules.common.FragmentContainerActivity.class, intent).setup().get();
        View chatsRoot = chats.getWindow().getDecorView();
        SignedInApp.await(() -> first(chatsRoot, RecyclerView.class) != null
                && rowWith(first(chatsRoot, RecyclerView.class), name) != null);
        return rowWith(first(chatsRoot, RecyclerView.class), name);
    }

    @Test
    public void acceptAFriendRequest() throws Exception {
        String roomId = inviteAlice("@dave:localhost", "Dave");
        View row = invitationRow("Dave");

        // The accept button is in the conversation module's layout, so its id comes from that
        // module's R.
        row.findViewById(com.syvonix.finochat.conversation.R.id.btnAccept).performClick();
        // Accepting joins the direct room, and the friend then appears in the contact book.
        SignedInApp.await(() -> "join".equals(membershipOfAlice(roomId)));
        assertTrue(call(ALICE, "GET", "platform/users/" + ALICE + "/contacts", null).toString().contains("@dave:localhost"));
        // Part of the test's own cleanup.
        call(ALICE, "POST", "fed/friendship/delete", "{\"toFcid\":\"@dave:localhost\"}"); // the other tests' contact book stays as it was
    }

    @Test
    public void acceptingAWithdrawnFriendRequestShowsTheRefusal() throws Exception {
        String roomId = inviteAlice("@fay:localhost", "Fay");
        View row = invitationRow("Fay");
        // Kicking through the Matrix kick endpoint as the inviter withdraws the invitation while
        // the page still shows the row.
        String fay = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get("@fay:localhost"));
        SignedInApp.http("POST", "/_matrix/client/r0/rooms/" + roomId + "/kick", fay, "{\"user_id\":\"" + ALICE + "\"}");

        row.findViewById(com.syvonix.finochat.conversation.R.id.btnAccept).performClick();
        // The expected toast is the failure string formatted with the HTTP status line that comes
        // back when the join is refused.
        String refused = row.getContext().getString(com.syvonix.finochat.conversation.R.string.accept_invitation_failed, "HTTP 403 Forbidden");
        SignedInApp.await(() -> refused.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // After the kick, the membership on the server stays at leave.
        assertEquals("leave", membershipOfAlice(roomId));
    }

    @Test
    public void declineAFriendRequest() throws Exception {
        String roomId = inviteAlice("@erin:localhost", "Erin");
        View row = invitationRow("Erin");

        row.findViewById(com.syvonix.finochat.conversation.R.id.btnReject).performClick();
        SignedInApp.await(() -> "leave".equals(membershipOfAlice(roomId)));
    }

    @Test
    public void giveAFriendATag() throws Exception {
        Activity tags = openFriendTags(friendTagsOfBob());
        // The friend's tags area holds an EditText once openFriendTags returns; the new tag is
        // typed there and saved with complete.
        first(tags.findViewById(com.syvonix.finochat.finocontacts.R.id.flowLayout), EditText.class).setText("Neighbour");
        shadowOf(tags).clickMenuItem(com.syvonix.finochat.finocontacts.R.id.complete);
        SignedInApp.await(tags::isFinishing);
        String given = call(ALICE, "GET", "tag/" + ALICE + "/all", null).toString();
        // Checks the exact JSON shape: an entry whose tag is the new name and whose result list
        // begins with the friend's id.
        assertTrue(given, given.contains("{\"tag\":\"Neighbour\",\"result\":[{\"toFcid\":\"" + BOB + "\""));
    }

    @Test
    public void theTagScreenStillTakesATagWhenTheFriendsOwnCannotBeHad() throws Exception {
        Intent intent = friendTagsOfBob();
        // A tag with no members, so the screen's list of all tags has an entry to show.
        call(ALICE, "POST", "tag/cust/add", "{\"tag\":\"Golf\"}");
        // The server fails requests whose path matches this pattern, the lookup of one friend's
        // tags; finally resets it so later tests are not affected.
        SignedInApp.server.failing = java.util.regex.Pattern.compile(".*/tag/cust/[^/]+/tag/[^/]+");
        try {
            Activity tags = openFriendTags(intent);
            // Even with that lookup failing, the all-tags area must still list the tag.
            SignedInApp.await(() -> texts(tags.findViewById(com.syvonix.finochat.finocontacts.R.id.flowLayoutAll), new ArrayList<>()).contains("Golf"));
        } finally {
            SignedInApp.server.failing = null;
        }
    }

    /** Alice's tag screen for her friend Bob, as his remark screen asks for it. */
    private static Intent friendTagsOfBob() throws Exception {
        // Makes the two users friends, signs in and opens the remark screen; clicking its tag
        // container starts the tag screen for a result, whose intent is returned.
        befriend(ALICE, BOB);
        SignedInApp.signIn(ALICE);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        FriendRemarkActivity.Companion.start(from, BOB, "Bob");
        Activity remark = Robolectric.buildActivity(FriendRemarkActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        remark.findViewById(com.syvonix.finochat.finocontacts.R.id.tagContainer).performClick();
        return shadowOf(remark).getNextStartedActivityForResult().intent;
    }

    /** The tag screen, once the input box has joined the tags (half a second after the friend's tags, on the screen's clock). */
    private static Activity openFriendTags(Intent intent) throws Exception {
        Activity tags = Robolectric.buildActivity(
                com.syvonix.finochat.finocontacts.contact.relationship.tags.views.FriendTagsActivity.class, intent).setup().get();
        View flow = tags.findViewById(com.syvonix.finochat.finocontacts.R.id.flowLayout);
        SignedInApp.await(() -> {
            // Each poll advances the main looper by 600 ms, more than the half second after which
            // the input box joins the flow layout.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            return first(flow, EditText.class) != null;
        });
        return tags;
    }

    @Test
    public void searchAUserToAddAndOpenTheProfile() throws Exception {
        SignedInApp.signIn(ALICE);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The add-friend entry of the UI manager opens the screen listing the ways of adding a
        // friend.
        FinoChatClient.getInstance().chatUIManager().addFriend(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity hub = Robolectric.buildActivity(
                com.syvonix.finochat.finocontacts.contact.relationship.adding.views.FriendAddingCategory.class, intent).setup().get();

        hub.findViewById(com.syvonix.finochat.finocontacts.R.id.searchContainer).performClick();
        Activity search = Robolectric.buildActivity(
                com.syvonix.finochat.finocontacts.contact.relationship.adding.views.FriendAddingActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(com.syvonix.finochat.finocontacts.R.id.edt_search)).setText("bob");
        RecyclerView results = search.findViewById(com.syvonix.finochat.finocontacts.R.id.rv_search_result);
        SignedInApp.await(() -> rowWith(results, "Bob") != null);
        rowWith(results, "Bob").performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The profile gets the user id in the userId extra.
        assertEquals(BOB, profile.getStringExtra("userId"));
    }

    @Test
    public void searchAFederatedOrganisationForAUser() throws Exception {
        // Federation maps the partner domain to an organisation name; finally removes it again.
        SignedInApp.server.service(stubserver.PlatformApi.class).federation.put("partner.example", "Partner Bank");
        String carl = "@carl:partner.example";
        if (SignedInApp.server.accounts.get(carl) == null) SignedInApp.server.accounts.add(carl, "secret").displayName = "Carl";
        try {
            SignedInApp.signIn(ALICE);
            Activity home = Robolectric.buildActivity(Activity.class).setup().get();
            FinoChatClient.getInstance().chatUIManager().addFriend(home);
            Activity hub = Robolectric.buildActivity(
                    com.syvonix.finochat.finocontacts.contact.relationship.adding.views.FriendAddingCategory.class,
                    shadowOf(home).getNextStartedActivity()).setup().get();
            View federated = hub.findViewById(com.syvonix.finochat.finocontacts.R.id.llSearchFederation);
            // The federated search entry shows only once the federation list is loaded.
            SignedInApp.await(federated::isShown);
            federated.performClick();
            Activity search = Robolectric.buildActivity(
                    com.syvonix.finochat.finocontacts.contact.relationship.adding.views.FriendAddingFederationActivity.class,
                    shadowOf(hub).getNextStartedActivity()).setup().get();

            // The organisation picker is started for a result; the picked organisation is passed
            // back to the search through receiveResult.
            search.findViewById(com.syvonix.finochat.finocontacts.R.id.tvOrganizationName).performClick();
            Intent pick = shadowOf(search).getNextStartedActivityForResult().intent;
            Activity organisations = Robolectric.buildActivity(
                    com.syvonix.finochat.finocontacts.contact.relationship.adding.views.OrganizationSelectActivity.class, pick).setup().get();
            // awaitRow returns the picker's row for the partner organisation, which is clicked so
            // that the picker sets its result.
            SignedInApp.awaitRow(organisations, com.syvonix.finochat.finocontacts.R.id.rvOrganization, "Partner Bank").performClick();
            shadowOf(search).receiveResult(pick, shadowOf(organisations).getResultCode(), shadowOf(organisations).getResultIntent());
            ((EditText) search.findViewById(com.syvonix.finochat.finocontacts.R.id.etInput)).setText("carl");
            // Searching the picked organisation for the typed text must list the partner account.
            SignedInApp.awaitRow(search, com.syvonix.finochat.finocontacts.R.id.rvResult, "Carl");
        } finally {
            SignedInApp.server.service(stubserver.PlatformApi.class).federation.remove("partner.example");
        }
    }

    @Test
    public void botProfileShowsItsDescription() throws Exception {
        stubserver.ChannelApi.Bot bot = new stubserver.ChannelApi.Bot("@news-bot:localhost", "News");
        bot.description = "Headlines every morning";
        // The bot is put into the channel service's map under its id, and finally removes it after
        // the check.
        SignedInApp.server.service(stubserver.ChannelApi.class).bots.put(bot.id, bot);
        SignedInApp.signIn(ALICE);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        // start is given a bot's id, and the intent it records must open the bot profile screen,
        // not the friend profile screen.
        BaseInfoActivity.Companion.start(from, bot.id, "News", -1, false, null, null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(com.syvonix.finochat.finocontacts.contact.relationship.profile.views.BotInfoActivity.class.getName(),
                intent.getComponent().getClassName());
        Activity profile = Robolectric.buildActivity(
                com.syvonix.finochat.finocontacts.contact.relationship.profile.views.BotInfoActivity.class, intent).setup().get();
        TextView introduction = profile.findViewById(com.syvonix.finochat.finocontacts.R.id.introduction);
        try {
            SignedInApp.await(() -> "Headlines every morning".equals(introduction.getText().toString()));
        } finally {
            SignedInApp.server.service(stubserver.ChannelApi.class).bots.remove(bot.id);
        }
    }

    @Test
    public void myGroupsSplitsCreatedFromJoined() throws Exception {
        stubserver.Homeserver homeserver = stubserver.Homeserver.of(SignedInApp.server);
        // One room is created by the signed-in user; the other is created by the colleague and
        // joined by the signed-in user.
        String mine = homeserver.createRoom(ALICE, "Mine", null, false, false, Collections.singletonList(BOB));
        String theirs = homeserver.createRoom(BOB, "Theirs", null, false, false, Collections.singletonList(ALICE));
        homeserver.join(theirs, ALICE);
        org.gallarel.androidsdk.MXSession session = SignedInApp.signIn(ALICE);
        // Waits until the session has both rooms, so the group screen has them to show.
        SignedInApp.await(() -> session.getDataHandler().getRoom(mine, false) != null && session.getDataHandler().getRoom(theirs, false) != null);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        com.syvonix.finochat.finocontacts.contact.recent.view.MyGroupActivity.Companion.start(from);
        Activity groups = Robolectric.buildActivity(com.syvonix.finochat.finocontacts.contact.recent.view.MyGroupActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        ViewGroup pager = groups.findViewById(com.syvonix.finochat.finocontacts.R.id.pager);
        // The pager must have two pages, with the created room on the first and the joined room on
        // the second.
        SignedInApp.await(() -> pager.getChildCount() == 2 && find(pager.getChildAt(0), "Mine") != null
                && find(pager.getChildAt(1), "Theirs") != null);
        // The first page must not list the joined room, while the second page also lists the
        // created one.
        assertTrue(find(pager.getChildAt(0), "Theirs") == null);
        assertTrue(find(pager.getChildAt(1), "Mine") != null);
    }

    @Test
    public void theGroupCentreListsTheUsersGroups() throws Exception {
        org.gallarel.androidsdk.MXSession session = SignedInApp.signIn(ALICE);
        // Gives the signed-in user a group named Book club for the centre to list.
        SignedInApp.room(session, "Book club");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        com.syvonix.finochat.finocontacts.contact.recent.view.GroupsCenterActivity.Companion.start(from);
        Activity centre = Robolectric.buildActivity(com.syvonix.finochat.finocontacts.contact.recent.view.GroupsCenterActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        SignedInApp.awaitRow(centre, com.syvonix.finochat.finocontacts.R.id.rv_recent, "Book club");
    }

    @Test
    public void anIncomingCallFromAColleagueShowsTheirName() throws Exception {
        SignedInApp.signIn(ALICE);
        Robolectric.buildActivity(HomeActivity.class).setup();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // The phone is put into the ringing state before the phone-state broadcast is sent.
        shadowOf(telephony).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);

        // Bob's phone rings this device; the colleagues' numbers come in from the platform after Home opens
        SignedInApp.await(() -> {
            // The broadcast is sent again on each poll, since the colleagues' numbers may load
            // after the first one; idling delivers it before the toast is read.
            app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(android.telephony.TelephonyManager.EXTRA_INCOMING_NUMBER, "13800000002"));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
            return toast != null && toast.toString().startsWith("Bob");
        });
        // the call answered, the notice goes
        shadowOf(telephony).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(org.robolectric.shadows.ShadowToast.getLatestToast()).isCancelled());
    }

    /** The organisation tree, opened as the contacts tab's organisation row opens it. */
    private static Activity openTree() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens the tree at the id "-1" with the BRANCHES type, titled with the organisation name.
        OrganizationActivity.Companion.start(from, "-1", ContactsApi.BRANCHES, "Acme Ltd");
        return Robolectric.buildActivity(OrganizationActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The view that takes the clicks for a text (its row). */
    private static View clickable(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    @Test
    public void browseABranchOfTheTreeToAColleague() throws Exception {
        ContactsApi contacts = SignedInApp.server.service(ContactsApi.class);
        contacts.setOrganisationName("Acme Ltd");
        contacts.addDepartment("support", "Support", null);
        contacts.place(BOB, "support");
        SignedInApp.signIn(ALICE);
        Activity tree = openTree();
        View root = tree.getWindow().getDecorView();
        // The department row appears once the tree's root level loads.
        SignedInApp.await(() -> find(root, "Support") != null);

        clickable(find(root, "Support")).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SignedInApp.await(() -> find(root, "Bob") != null);
        // After opening the branch the screen lists only its members, so the signed-in user, who
        // is not placed in it, must not show.
        assertTrue(find(root, "Alice") == null);
        clickable(find(root, "Bob")).performClick();
        Intent profile = shadowOf(tree).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The colleague's row opens the friend profile with the id in the userId extra.
        assertEquals(BOB, profile.getStringExtra("userId"));
    }

    @Test
    public void removeAMemberFromATag() throws Exception {
        if (SignedInApp.server.accounts.get("@carol:localhost") == null) {
            SignedInApp.server.accounts.add("@carol:localhost", "secret").displayName = "Carol";
        }
        // A tag with two members, so that one can be removed and the other kept.
        call(ALICE, "POST", "tag/cust/add", "{\"tag\":\"Duo\",\"toFcid\":[\"" + BOB + "\",\"@carol:localhost\"]}");
        SignedInApp.signIn(ALICE);
        Activity manager = openTagManager(openTagsBrowser(), "Duo", 2);
        RecyclerView members = manager.findViewById(com.syvonix.finochat.finocontacts.R.id.roomMembers);
        SignedInApp.await(() -> rowWith(members, "Bob") != null);

        rowWith(members, "Bob").performLongClick();
        ListView menu = deleteMenu();
        // Clicks the menu's first entry, position 0, as the remove action.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The member leaves the list at once, before anything is saved.
        assertEquals(1, members.getAdapter().getItemCount());
        shadowOf(manager).clickMenuItem(com.syvonix.finochat.finocontacts.R.id.complete);
        SignedInApp.await(manager::isFinishing);

        String tags = call(ALICE, "GET", "tag/" + ALICE + "/all", null).toString();
        // Cuts the JSON from the Duo entry to the next closing bracket, the end of its member
        // list, so that only that tag's members are checked.
        int duo = tags.indexOf("\"tag\":\"Duo\"");
        String entry = tags.substring(duo, tags.indexOf("]", duo));
        assertTrue(tags, entry.contains("@carol:localhost") && !entry.contains(BOB));
    }

    @Test
    public void aColleaguesProfileShowsTheirDepartmentAndPosition() throws Exception {
        ContactsApi contacts = SignedInApp.server.service(ContactsApi.class);
        contacts.addDepartment("finance", "Finance", null);
        contacts.place(BOB, "finance");
        // The colleague's position is set on the profile the platform service holds.
        SignedInApp.server.service(stubserver.PlatformApi.class).profile(BOB).position = "Accountant";
        SignedInApp.signIn(ALICE);
        Activity profile = openProfile(BOB, "Bob");
        View root = profile.getWindow().getDecorView();
        SignedInApp.await(() -> texts(root, new ArrayList<>()).containsAll(Arrays.asList("Finance", "Accountant")));

        // The department text's clickable row opens the tree at that department, passing its id in
        // EXTRA_ID.
        clickable(find(root, "Finance")).performClick();
        Intent branch = shadowOf(profile).getNextStartedActivity();
        assertEquals(OrganizationActivity.class.getName(), branch.getComponent().getClassName());
        assertEquals("finance", branch.getStringExtra("EXTRA_ID"));

        // the profile shown again replaces its rows: the list hears of the old ones leaving
        ProfileAdapter rows = (ProfileAdapter) ((RecyclerView) profile.findViewById(com.syvonix.finochat.finocontacts.R.id.friend_info_detail_list)).getAdapter();
        int[] notified = SignedInApp.notifiedCount(rows);
        // Inserting one row into the adapter that already holds the profile's rows; the count
        // notified must equal the item count afterwards.
        rows.insertData(Collections.singletonList(new ProfileItem("Position", "Accountant", null)));
        assertEquals(rows.getItemCount(), notified[0]);
    }

    @Test
    public void theAdvancedTagFilterLeavesEditingByTheToolbarsBack() throws Exception {
        SignedInApp.signIn(ALICE);
        AdvancedFilterActivity filter = Robolectric.buildActivity(AdvancedFilterActivity.class).setup().get();
        View bar = filter.findViewById(com.syvonix.finochat.finocontacts.R.id.barMask);
        ViewGroup overlay = filter.findViewById(com.syvonix.finochat.finocontacts.R.id.flowLayoutOverlay);
        // The mask bar appears only while the overlay area is edited.
        overlay.getChildAt(overlay.getChildCount() - 1).performClick();   // edit the overlay area: the rest is masked
        assertEquals(View.VISIBLE, bar.getVisibility());
        // clickMenuItem returns true when the activity handled up; handling it must hide the mask
        // bar and leave editing.
        assertTrue(shadowOf(filter).clickMenuItem(android.R.id.home));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void externalContactsListAFriendOfAnotherOrganisation() throws Exception {
        String carl = "@carl:partner.example";
        if (SignedInApp.server.accounts.get(carl) == null) SignedInApp.server.accounts.add(carl, "secret").displayName = "Carl";
        befriend(ALICE, carl);
        SignedInApp.signIn(ALICE);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(com.syvonix.finochatapp.R.id.tab_home)).getTabAt(1).select();
        View root = home.getWindow().getDecorView();
        // The external contacts label comes from the contacts module's resources and must show on
        // the tab once the friendship with the partner account is loaded.
        String external = home.getString(com.syvonix.finochat.finocontacts.R.string.external_contacts);
        SignedInApp.await(() -> texts(root, new ArrayList<>()).contains(external));

        ExpandableListView list = root.findViewById(com.syvonix.finochat.finocontacts.R.id.contact_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicks every visible row showing the label, passing the row's index as position and
            // id.
            if (texts(list.getChildAt(i), new ArrayList<>()).contains(external)) list.performItemClick(list.getChildAt(i), i, i);
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(OrganizationActivity.class.getName(), intent.getComponent().getClassName());
        Activity contacts = Robolectric.buildActivity(OrganizationActivity.class, intent).setup().get();
        View contactsRoot = contacts.getWindow().getDecorView();
        try {
            SignedInApp.await(() -> find(contactsRoot, "Carl") != null);
        } finally {
            // Part of the test's cleanup, done in finally so it also runs when the wait fails.
            call(ALICE, "POST", "fed/friendship/delete", "{\"toFcid\":\"" + carl + "\"}"); // the other tests' contact book stays as it was
        }
    }

    @Test
    public void searchTheOrganisationForAColleague() throws Exception {
        SignedInApp.server.service(ContactsApi.class).setOrganisationName("Acme Ltd");
        String frank = "@frank:localhost";
        if (SignedInApp.server.accounts.get(frank) == null) SignedInApp.server.accounts.add(frank, "secret").displayName = "Frank";
        SignedInApp.signIn(ALICE);
        Activity tree = openTree();
        View root = tree.getWindow().getDecorView();
        RecyclerView members = tree.findViewById(com.syvonix.finochat.finocontacts.R.id.organization_recycler_view);
        SignedInApp.await(() -> {
            // Each poll measures and lays out the tree at exactly 1080 by 1920 pixels, so the list
            // creates rows for members that arrived since the last poll.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return rowWith(members, "Frank") != null;
        });
        // his row has looked up his organisation (the search keeps the colleagues of the tree's organisation)
        SignedInApp.await(() -> com.syvonix.finochat.utils.AppUtils.getOrganizationName(frank).contains("Acme Ltd"));

        // The searcher opens the organisation search screen; its intent is checked, then used to
        // build the screen.
        tree.findViewById(com.syvonix.finochat.finocontacts.R.id.searcher).performClick();
        Intent intent = shadowOf(tree).getNextStartedActivity();
        assertEquals(com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationSearchActivity.class.getName(),
                intent.getComponent().getClassName());
        Activity search = Robolectric.buildActivity(
                com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationSearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(com.syvonix.finochat.finocontacts.R.id.et_search)).setText("frank");
        // Advances the main looper by half a second, so work posted with a delay after typing has
        // run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        RecyclerView results = search.findViewById(com.syvonix.finochat.finocontacts.R.id.list);
        SignedInApp.await(() -> rowWith(results, "Frank") != null);
        // Only one result must match the text.
        assertEquals(1, results.getAdapter().getItemCount());
    }

    @Test
    public void searchTheExternalContactsByName() throws Exception {
        // Searches the external contacts with a prefix of the partner account's display name and
        // waits for its row in the results.
        searchTheExternalContacts("Car", search -> {
            RecyclerView results = search.findViewById(com.syvonix.finochat.finocontacts.R.id.list);
            SignedInApp.await(() -> rowWith(results, "Carl") != null);
        });
    }

    /** What the external contacts' search screen shows, with Carl among Alice's external contacts. */
    private interface SearchCheck {
        void check(Activity search) throws Exception;
    }

    /** Alice, with the external contact Carl, searches her external contacts for the text; then the check. */
    private static void searchTheExternalContacts(String text, SearchCheck then) throws Exception {
        String carl = "@carl:partner.example";
        if (SignedInApp.server.accounts.get(carl) == null) SignedInApp.server.accounts.add(carl, "secret").displayName = "Carl";
        befriend(ALICE, carl);
        try {
            SignedInApp.signIn(ALICE);
            SignedInApp.await(() -> !DbService.INSTANCE.getDaoSession().getExternalUserDao().loadAll().isEmpty());
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            // This start overload opens the tree screen on the external contacts list rather than
            // on a branch.
            OrganizationActivity.Companion.start(OrganizationFragment.EXTRA_EXTERNAL_CONTACTS_REQ, "", from);
            Activity contacts = Robolectric.buildActivity(OrganizationActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();

            contacts.findViewById(com.syvonix.finochat.finocontacts.R.id.searcher).performClick();
            Activity search = Robolectric.buildActivity(
                    com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationSearchActivity.class,
                    shadowOf(contacts).getNextStartedActivity()).setup().get();
            ((EditText) search.findViewById(com.syvonix.finochat.finocontacts.R.id.et_search)).setText(text);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            then.check(search);
        } finally {
            call(ALICE, "POST", "fed/friendship/delete", "{\"toFcid\":\"" + carl + "\"}"); // the other tests' contact book stays as it was
        }
    }

    @Test
    public void anExternalContactIsMarkedWithTheNameOfTheirFederatedOrganisation() throws Exception {
        SignedInApp.server.service(stubserver.PlatformApi.class).federation.put("partner.example", "Partner Bank");
        String carl = "@carl:partner.example";
        if (SignedInApp.server.accounts.get(carl) == null) SignedInApp.server.accounts.add(carl, "secret").displayName = "Carl";
        befriend(ALICE, carl);
        try {
            SignedInApp.signIn(ALICE);
            // the session's start loads the federation's organisations
            SignedInApp.await(() -> "@Partner Bank".equals(com.syvonix.finochat.utils.AppUtils.getOrganizationName(carl)));
            SignedInApp.await(() -> !DbService.INSTANCE.getDaoSession().getExternalUserDao().loadAll().isEmpty());
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            OrganizationActivity.Companion.start(OrganizationFragment.EXTRA_EXTERNAL_CONTACTS_REQ, "", from);
            Activity contacts = Robolectric.buildActivity(OrganizationActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();

            RecyclerView list = contacts.findViewById(com.syvonix.finochat.finocontacts.R.id.organization_recycler_view);
            // The partner account's row must carry that mark.
            SignedInApp.await(() -> rowWith(list, "Carl") != null && find(rowWith(list, "Carl"), "@Partner Bank") != null);
        } finally {
            call(ALICE, "POST", "fed/friendship/delete", "{\"toFcid\":\"" + carl + "\"}"); // the other tests' contact book stays as it was
            SignedInApp.server.service(stubserver.PlatformApi.class).federation.remove("partner.example");
        }
    }

    @Test
    public void searchingTheOrganisationForNoOneSaysSo() throws Exception {
        SignedInApp.signIn(ALICE);
        Activity tree = openTree();
        tree.findViewById(com.syvonix.finochat.finocontacts.R.id.searcher).performClick();
        Activity search = Robolectric.buildActivity(
                com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationSearchActivity.class,
                shadowOf(tree).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(com.syvonix.finochat.finocontacts.R.id.et_search)).setText("zebra");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));

        // The no-results message is formatted with the query, so the exact shown text can be
        // found.
        String none = search.getString(com.syvonix.finochat.finocontacts.R.string.find_no_relative_results, "zebra");
        SignedInApp.await(() -> find(search.getWindow().getDecorView(), none) != null);
    }

    @Test
    public void searchingTheExternalContactsForNoOneSaysSo() throws Exception {
        // Carl is an external contact but not a match: the screen says no one was found
        searchTheExternalContacts("zebra", search -> {
            // The same no-results message, formatted with the query, must be shown on the external
            // contacts search.
            String none = search.getString(com.syvonix.finochat.finocontacts.R.string.find_no_relative_results, "zebra");
            SignedInApp.await(() -> find(search.getWindow().getDecorView(), none) != null);
        });
    }
}
