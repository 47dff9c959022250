/*
 * Exercises the app's search screens under Robolectric against a server that the class starts once
 * and seeds with one room holding a text message and a file message from bob. Each test signs
 * alice in, starts a screen from an intent captured on a host activity, types a key, waits for a
 * result row, clicks it and checks the component and extras of the activity that click started.
 * Tests for optional result kinds turn a flag on in the shared AppConfig.Search and turn it off
 * again in finally, because that object lives on the ServiceFactory singleton and later tests
 * would see the change. The static roomId and eventId link the seeded data to the assertions.
 */
package com.syvonix.finochat.finosearch;

import static com.syvonix.finochatapp.SignedInApp.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syvonix.finochat.finosearch.ui.SearchActivity;
import com.syvonix.finochat.netdisk.shareddisk.SharedDetailActivity;
import com.syvonix.finochat.sdk.AppConfig;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatmessage.detail.view.RoomMemberMessagesSearchingActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.ChannelApi;
import stubserver.MatrixApi;
import stubserver.NetDiskApi;

/** Global search (jobs J): the search screen as the conversation list's search bar opens it. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * Written once in startServers and read by the tests that check roomId and eventId extras on
     * intents.
     */
    private static String roomId;
    private static String eventId;

    @BeforeClass
    public static void startServers() throws Exception {
        // Must run before any MatrixApi call below, since those go to the server it starts.
        SignedInApp.startServers();
        MatrixApi matrix = SignedInApp.server.service(MatrixApi.class);
        // bob creates "Bond desk" with alice in the list passed, and alice then joins, so the room
        // and its messages are visible to her searches.
        roomId = matrix.createRoom("@bob:localhost", "Bond desk", null, false, false, Collections.singletonList("@alice:localhost"));
        matrix.join(roomId, "@alice:localhost");
        // The event id is kept so the message-search tests can check that the room opens at this
        // exact event.
        eventId = matrix.sendMessage(roomId, "@bob:localhost", SignedInApp.text("the quarterly coupon schedule"));
        // A file message whose body "prospectus.pdf" is what aRoomsFilesListItsFileMessages waits
        // to see in the room's file list.
        JsonObject file = new JsonObject();
        file.addProperty("msgtype", "m.file");
        file.addProperty("body", "prospectus.pdf");
        file.addProperty("url", "mxc://localhost/prospectus");
        JsonObject info = new JsonObject();
        info.addProperty("size", 4096);
        info.addProperty("mimetype", "application/pdf");
        file.add("info", info);
        matrix.sendMessage(roomId, "@bob:localhost", file);
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void searchFindsAMessageAndOpensItsRoomAtTheMessage() throws Exception {
        // "quarterly" matches the seeded text message, and the matching row is located by the room
        // name it shows.
        SearchActivity search = searchFor("quarterly");
        View row = awaitRow(search, "Bond desk");
        row.performClick();

        // getNextStartedActivity hands back the intent the click started; the room screen is
        // compared by class name string.
        Intent room = shadowOf(search).getNextStartedActivity();
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", room.getComponent().getClassName());
        assertEquals(roomId, room.getStringExtra("roomId"));
        assertEquals(eventId, room.getStringExtra("eventId"));
    }

    @Test
    public void searchFindsAContactAndOpensTheProfile() throws Exception {
        SearchActivity search = searchFor("bob");
        View row = awaitRow(search, "Bob");
        row.performClick();

        Intent profile = shadowOf(search).getNextStartedActivity();
        assertNotNull(profile);
        assertEquals("com.syvonix.finochat.finocontacts.contact.relationship.profile.views.FriendInfoActivity", profile.getComponent().getClassName());
        // The profile is keyed by the full Matrix id, not the display name "Bob" that the row
        // shows.
        assertEquals("@bob:localhost", profile.getStringExtra("userId"));
    }

    @Test
    public void searchInARoomListsItsMatchingMessagesAndOpensTheRoomAtOne() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The in-room search is opened through its companion starter with the seeded room; the
        // last argument is null here and "file" in the next test, which lists file messages
        // instead.
        com.syvonix.finochatmessage.search.view.SearchActivity.Companion.start(host, roomId, false, null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(com.syvonix.finochatmessage.search.view.SearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(com.syvonix.finochatmessage.R.id.edt_search)).setText("coupon");

        // Typing alone starts this search, as nothing else is done before waiting for the row that
        // shows the full message body.
        View row = SignedInApp.awaitRow(search, com.syvonix.finochatmessage.R.id.recyclerView, "the quarterly coupon schedule");
        row.performClick();
        Intent room = shadowOf(search).getNextStartedActivity();
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", room.getComponent().getClassName());
        // Opening at the message means the room intent carries that message's event id.
        assertEquals(eventId, room.getStringExtra("eventId"));
    }

    @Test
    public void aRoomsFilesListItsFileMessages() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With "file" as the last argument the same screen shows the room's files, so "prospectus"
        // from the seeded file message must appear.
        com.syvonix.finochatmessage.search.view.SearchActivity.Companion.start(host, roomId, false, "file");
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(com.syvonix.finochatmessage.search.view.SearchActivity.class, intent).setup().get();

        // Lays the decor view out again on every poll, so each check sees the list as it stands at
        // that moment.
        SignedInApp.await(() -> {
            View root = search.getWindow().getDecorView();
            SignedInApp.layOut(root);
            return shows(root, "prospectus");
        });
    }

    @Test
    public void aMembersMessagesInARoomAreListed() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Lists bob's messages in the seeded room; the text message is the one checked for.
        RoomMemberMessagesSearchingActivity.Companion.start(host, roomId, "@bob:localhost");
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity messages = Robolectric.buildActivity(RoomMemberMessagesSearchingActivity.class, intent).setup().get();

        SignedInApp.await(() -> {
            View root = messages.getWindow().getDecorView();
            SignedInApp.layOut(root);
            return shows(root, "the quarterly coupon schedule");
        });
    }

    /** Signs alice in, opens the search screen from the app's own entry and types the key. */
    private static SearchActivity searchFor(String key) throws Exception {
        // Uses ChatUIManager.startSearch, the app's own entry, then builds the SearchActivity from
        // the intent it started on the host.
        SignedInApp.signIn("@alice:localhost");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceFactory.getInstance().getChatUIManager().startSearch(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.edt_search)).setText(key);
        return search;
    }

    /** The result row (the list's child) that shows the text. */
    private static View awaitRow(Activity activity, String text) throws Exception {
        // R here is this package's resource class, so rv_search_result is the global search result
        // list.
        return SignedInApp.awaitRow(activity, R.id.rv_search_result, text);
    }

    @Test
    public void searchFindsAGroupChatAndOpensIt() throws Exception {
        SearchActivity search = searchFor("Bond desk");
        awaitRow(search, "Bond desk").performClick();

        Intent room = shadowOf(search).getNextStartedActivity();
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", room.getComponent().getClassName());
        assertEquals(roomId, room.getStringExtra("roomId"));
    }

    @Test
    public void searchFindsASharedDiskFileAndOpensItsDetail() throws Exception {
        // A shared-disk upload by bob in group "desk"; "content" holds the file message as a JSON
        // string, and "coupon-curve" in its name is what the search for "curve" matches.
        Map<String, String> shared = new HashMap<>();
        shared.put("msgtype", "m.file");
        shared.put("group", "desk");
        shared.put("groupName", "Desk");
        shared.put("fileName", "coupon-curve.xlsx");
        shared.put("content", "{\"msgtype\":\"m.file\",\"body\":\"coupon-curve.xlsx\",\"info\":{\"size\":512}}");
        // addUpload returns the id that the detail screen must receive as EXTRA_NETDISK_ID.
        String id = SignedInApp.server.service(NetDiskApi.class).addUpload("@bob:localhost", shared, null, 512);
        AppConfig.Search switches = ServiceFactory.getInstance().getOptions().appConfig.search;
        // Shared-disk results are only searched while this flag is on; finally resets it whatever
        // the test's outcome.
        switches.searchShareNetdisk = true;
        try {
            SearchActivity search = searchFor("curve");
            awaitRow(search, "coupon-curve").performClick();

            Intent detail = shadowOf(search).getNextStartedActivity();
            assertEquals(SharedDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(id, detail.getStringExtra("EXTRA_NETDISK_ID"));
        } finally {
            switches.searchShareNetdisk = false;
        }
    }

    @Test
    public void searchFindsAKnowledgeEntryAndOpensItsPage() throws Exception {
        Map<String, Object> entry = new HashMap<>();
        entry.put("standardQuestion", "How are coupons paid?");
        entry.put("answer", "Semi-annually, on the coupon dates.");
        // detailUrl is what the click must pass on as EXTRA_URL to the web view screen.
        entry.put("detailUrl", "https://kb.example/coupons");
        entry.put("group", "desk");
        entry.put("avatarUrl", "");
        entry.put("updateTime", "2026-12-01");
        SignedInApp.server.service(ChannelApi.class).knowledge.add(entry);
        AppConfig.Search switches = ServiceFactory.getInstance().getOptions().appConfig.search;
        // Knowledge entries join the results only while this flag is set.
        switches.searchKnowledge = true;
        try {
            SearchActivity search = searchFor("coupons paid");
            awaitRow(search, "How are coupons paid?").performClick();

            Intent web = shadowOf(search).getNextStartedActivity();
            assertEquals("com.syvonix.finochat.modules.common.WebViewActivity", web.getComponent().getClassName());
            assertEquals("https://kb.example/coupons", web.getStringExtra("EXTRA_URL"));
        } finally {
            switches.searchKnowledge = false;
        }
    }


    @Test
    public void searchFindsAnOrganisationTagsMemberAndInvitesThemIntoAChat() throws Exception {
        stubserver.ContactsApi contacts = SignedInApp.server.service(stubserver.ContactsApi.class);
        // Creates the department "fixed-income" shown as "Fixed income" and places bob in it, so
        // the tag search finds the department.
        contacts.addDepartment("fixed-income", "Fixed income", "-1");
        contacts.place("@bob:localhost", "fixed-income");
        AppConfig.Search switches = ServiceFactory.getInstance().getOptions().appConfig.search;
        switches.searchTag = true;
        try {
            SearchActivity search = searchFor("fixed income");
            // Narrows the results to the tags category before looking for the department row.
            search.onSearchSpecific("tags");
            awaitRow(search, "Fixed income").performClick();

            // The room is started asynchronously after the click, so the intent is polled for; the
            // AtomicReference lets the lambda keep the intent it found.
            AtomicReference<Intent> room = new AtomicReference<>();
            SignedInApp.await(() -> {
                room.set(shadowOf(search).getNextStartedActivity());
                return room.get() != null;
            });
            assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", room.get().getComponent().getClassName());
            String direct = room.get().getStringExtra("roomId");
            assertNotNull(direct);
            // The expression is false only when the opened room differs from "Bond desk" and the
            // server already holds events in it, so a separate, non-empty chat must have been set
            // up by the click.
            assertEquals(false, direct.equals(roomId) || SignedInApp.server.service(MatrixApi.class).events(direct).isEmpty());
        } finally {
            switches.searchTag = false;
        }
    }

    @Test
    public void searchFindsAnAppletAndStartsIt() throws Exception {
        stubserver.AppletStoreApi store = SignedInApp.server.service(stubserver.AppletStoreApi.class);
        // The key and secret match the system properties the static block sets at the end of the
        // class.
        store.sdkKeys.put("applet-key", "applet-secret");
        JsonObject applet = new JsonObject();
        applet.addProperty("appId", "yieldcalc");
        applet.addProperty("name", "Yield calculator");
        applet.addProperty("appType", "Applet");
        applet.addProperty("desc", "bond yields");
        applet.addProperty("logo", "/api/v1/mop/runtime/files/yieldcalc.png");
        store.applets.add(applet);
        AppConfig.Search switches = ServiceFactory.getInstance().getOptions().appConfig.search;
        switches.searchApplet = true;
        try {
            SearchActivity search = searchFor("Yield calc");
            // Narrows the results to applets before the row for "Yield calculator" is looked for.
            search.onSearchSpecific("applet");
            awaitRow(search, "Yield calculator").performClick();

            AtomicReference<Intent> splash = new AtomicReference<>();
            SignedInApp.await(() -> {
                // The splash is looked for on the application's shadow, not the search activity's,
                // so a start made from the application context is caught.
                splash.set(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
                return splash.get() != null;
            });
            // A prefix match accepts any class whose name begins with FinAppSplashActivity.
            assertTrue(splash.get().getComponent().getClassName().startsWith("com.syvonix.lib.applet.main.FinAppSplashActivity"));
        } finally {
            switches.searchApplet = false;
        }
    }

    @Test
    public void searchFindsAChannelAndOpensItsIntroduction() throws Exception {
        // bob creates a public channel through the platform API, and its room_id is kept for the
        // intent check.
        String channel = post("@bob:localhost", "channel/createRoom",
                "{\"name\":\"Gilts watch\",\"topic\":\"UK gilts\",\"preset\":\"public_chat\",\"visibility\":\"public\"}").get("room_id").getAsString();
        // one process has one application: ARouter, started by this JVM's first test, starts its context-less routes
        // from this test's application
        java.lang.reflect.Field context = Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext");
        context.setAccessible(true);
        // The receiver is null because mContext is a static field; this must happen before the
        // click so the route starts from this test's application.
        context.set(null, org.robolectric.RuntimeEnvironment.getApplication());
        AppConfig.Search switches = ServiceFactory.getInstance().getOptions().appConfig.search;
        switches.searchChannel = true;
        try {
            SearchActivity search = searchFor("gilts");
            search.onSearchSpecific("channel");
            awaitRow(search, "Gilts watch").performClick();

            // The introduction screen is found on the application's shadow because the route
            // starts it from the application context set above.
            Intent introduction = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.syvonix.finochatmessage.create.ui.ChannelIntroductionActivity", introduction.getComponent().getClassName());
            assertEquals(channel, introduction.getStringExtra("roomId"));
        } finally {
            switches.searchChannel = false;
        }
    }

    /** A platform call as a user, straight to the stand-in server. */
    private static JsonObject post(String userId, String path, String json) throws Exception {
        // Issues a token for the named account and sends it as a bearer header, so the call runs
        // as that user.
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(userId));
        okhttp3.Request request = new okhttp3.Request.Builder().url(SignedInApp.server.baseUrl() + "/api/v1/" + path)
                .header("Authorization", "Bearer " + token)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), json)).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            com.google.gson.JsonElement reply = com.google.gson.JsonParser.parseString(response.body().string());
            // A reply that is not a JSON object becomes an empty object, so a caller reading a
            // field from it gets null rather than a cast failure.
            return reply.isJsonObject() ? reply.getAsJsonObject() : new JsonObject();
        }
    }

    @Test
    public void searchFindsAnExternalContactUnderTheirOrganisationAndOpensTheProfile() throws Exception {
        // carl lives on another domain, and the federation entry maps that domain to "Partner
        // Bank", the organisation shown beside him.
        String carl = "@carl:partner.example";
        SignedInApp.server.accounts.add(carl, "secret").displayName = "Carl";
        SignedInApp.server.service(stubserver.PlatformApi.class).federation.put("partner.example", "Partner Bank");
        // Invite then accept makes alice and carl friends before she signs in.
        post("@alice:localhost", "fed/friendship/invite", "{\"toFcid\":\"" + carl + "\"}");
        post(carl, "fed/friendship/accept", "{\"fcid\":\"@alice:localhost\"}");
        try {
            SignedInApp.signIn("@alice:localhost");
            // Waits until the external user has been stored locally and the organisation name,
            // with its leading "@", resolves for carl, since the search row needs both.
            SignedInApp.await(() -> !com.syvonix.finochat.repository.DbService.INSTANCE.getDaoSession().getExternalUserDao().loadAll().isEmpty()
                    && "@Partner Bank".equals(com.syvonix.finochat.utils.AppUtils.getOrganizationName(carl)));
            SearchActivity search = searchFor("Carl");
            View row = awaitRow(search, "Carl");
            // The row must carry carl's organisation alongside his name.
            assertTrue(shows(row, "Partner Bank"));
            row.performClick();

            Intent profile = shadowOf(search).getNextStartedActivity();
            assertEquals("com.syvonix.finochat.finocontacts.contact.relationship.profile.views.FriendInfoActivity", profile.getComponent().getClassName());
            assertEquals(carl, profile.getStringExtra("userId"));
        } finally {
            // Removes the friendship and the federation entry so later tests don't see carl's
            // organisation.
            post("@alice:localhost", "fed/friendship/delete", "{\"toFcid\":\"" + carl + "\"}");
            SignedInApp.server.service(stubserver.PlatformApi.class).federation.remove("partner.example");
        }
    }

    static {
        // Runs when the class loads, before startServers, so both properties are set before
        // anything reads them; they match the key and secret given to the applet store.
        System.setProperty("finochat.applet.key", "applet-key");
        System.setProperty("finochat.applet.secret", "applet-secret");
    }
}
