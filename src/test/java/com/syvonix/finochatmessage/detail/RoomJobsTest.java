/*
 * Runs the room creation, room detail, room management and channel screens under Robolectric
 * against a homeserver and platform services that SignedInApp starts once for the whole class.
 * Each outcome is then checked both in the signed-in client's store and on the server itself. A
 * test seeds accounts, friendships and rooms on the server through Homeserver or plain REST calls,
 * then signs in as Alice. It moves from screen to screen: Robolectric only records a started
 * intent, so the test builds each next activity from that intent and hands results back with
 * receiveResult. Asynchronous work is waited out with SignedInApp.await. The server lives across
 * tests, so changed app configs and bots are removed again in finally blocks.
 */
package com.syvonix.finochatmessage.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Bitmap;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.finochat.components.widget.TextSwitchView;
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.FriendInfoActivity;
import com.syvonix.finochatmessage.create.ui.ChannelTypeActivity;
import com.syvonix.finochatmessage.detail.view.RoomManagementActivity;
import com.syvonix.finochatmessage.detail.view.RoomMembersActivity;
import com.syvonix.finochat.modules.room.detail.adapter.RoomDetailGroupAvatarsAdapter;
import com.syvonix.finochatmessage.detail.view.RoomNoticeActivity;
import com.syvonix.finochatmessage.detail.view.RoomQRCodeActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatmessage.R;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatmessage.create.ui.CreateChannelActivity;
import com.syvonix.finochatmessage.create.ui.RoomCreateSettingActivity;
import com.syvonix.finochatmessage.detail.view.RoomDetailActivity;
import com.syvonix.finochatmessage.detail.view.RoomEncryptionIntroductionActivity;
import com.syvonix.finochatmessage.detail.view.RoomNameModifyActivity;

import org.gallarel.androidsdk.MXSession;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubserver.Homeserver;
import stubserver.MatrixApi;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Room creation, room detail and management, from the screens against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

    /**
     * The two users the tests share: Alice is the user the app signs in as, and Bob is the other
     * member of most rooms.
     */
    private static final String ALICE = "@alice:localhost";
    private static final String BOB = "@bob:localhost";

    /**
     * Runs once per class, so accounts, rooms, push rules and friendships made by one test are
     * still there in the next. Tests therefore make their own rooms instead of counting on an
     * empty server.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    /**
     * Pairs with startServers; nothing is reset between single tests.
     */
    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    /** What a user's own sync shows (as that user, straight from the stand-in homeserver). */
    private static JsonObject syncOf(String userId) throws Exception {
        // The token is issued straight from the server's account store, so this reads the server's
        // view for any user without signing that user in to the app. Here it goes in the
        // access_token query parameter, while get() sends it as a bearer header.
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(userId));
        Request request = new Request.Builder()
                .url(SignedInApp.server.baseUrl() + "/_matrix/client/r0/sync?access_token=" + token).build();
        // Try-with-resources closes the response. body().string() reads the whole body, which must
        // be a JSON object or parsing throws.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /**
     * The creation screen takes the creator and the full member list, creator included, as extras.
     * When it finishes it returns RESULT_OK with the new room id under ROOM_ID.
     */
    @Test
    public void createGroupWithBobFromTheCreationScreen() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomCreateSettingActivity.class)
                .putExtra("userId", ALICE)
                .putStringArrayListExtra("members", new ArrayList<>(Arrays.asList(ALICE, BOB)));
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        Activity activity = Robolectric.buildActivity(RoomCreateSettingActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.etRoomName)).setText("Team");
        activity.findViewById(R.id.btnFinishCreate).performClick();
        // Creation goes over the network, so the test polls until the screen finishes itself
        // instead of asserting right after the click.
        SignedInApp.await(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String roomId = result.getStringExtra("ROOM_ID");
        // The name is read from Alice's local store, which shows the client has the room it
        // created. Bob's invite is checked from his own sync on the server side.
        assertEquals("Team", session.getDataHandler().getRoom(roomId).getState().name);
        JsonObject invites = syncOf(BOB).getAsJsonObject("rooms").getAsJsonObject("invite");
        // The invite block is the failure message, so a failed run shows which rooms Bob was
        // actually invited to.
        assertTrue(invites.toString(), invites.has(roomId));
    }

    /**
     * The room exists on the server before Alice signs in, so it reaches the app only through
     * sync.
     */
    @Test
    public void openGroupDetailAndRenameTheRoom() throws Exception {
        String roomId = Homeserver.of(SignedInApp.server).createRoom(ALICE, "Old name", null, false, false,
                Collections.singletonList(BOB));
        MXSession session = SignedInApp.signIn(ALICE);
        // the room is in the app's store once a sync has brought it
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getPowerLevels() != null);
        // A bare Activity serves as the launching screen. start() only records the intent on it,
        // and the detail screen is then built from that recorded intent.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();

        RoomDetailActivity.Companion.start(chat, roomId);
        Activity detail = Robolectric.buildActivity(RoomDetailActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        // Uses contains rather than equals, so the check still passes if the title adds text
        // around the name.
        assertTrue(((TextView) detail.findViewById(R.id.room_title)).getText().toString().contains("Old name"));

        detail.findViewById(R.id.room_detail_name).performClick();
        // Clicking the name row starts the rename screen; the class check catches the row opening
        // anything else.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(RoomNameModifyActivity.class.getName(), next.getComponent().getClassName());
        Activity modify = Robolectric.buildActivity(RoomNameModifyActivity.class, next).setup().get();
        ((EditText) modify.findViewById(R.id.edt_modify_room_name)).setText("New name");
        // Save is a toolbar menu item, so it is clicked through the shadow's menu and not as a
        // view.
        shadowOf(modify).clickMenuItem(R.id.save);
        SignedInApp.await(modify::isFinishing);

        // First the store must hold the new name from sync. Then the detail screen, which stayed
        // open, must redraw its title without being reopened.
        SignedInApp.await(() -> "New name".equals(session.getDataHandler().getRoom(roomId).getState().name));
        SignedInApp.await(() -> ((TextView) detail.findViewById(R.id.room_title)).getText().toString().contains("New name"));
    }

    /**
     * Channels start from ChatUIManager.createChannel, which records the CreateChannelActivity
     * intent on the home screen.
     */
    @Test
    public void createAChannelFromTheChannelScreen() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceFactory.getInstance().getChatUIManager().createChannel(home);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateChannelActivity.class.getName(), next.getComponent().getClassName());
        Activity create = Robolectric.buildActivity(CreateChannelActivity.class, next).setup().get();

        ((EditText) create.findViewById(R.id.channelName)).setText(" news ");
        // The menu item is given by the literal id 1, not a resource id; after the click, the
        // screen finishes once the channel exists.
        shadowOf(create).clickMenuItem(1);
        SignedInApp.await(create::isFinishing);

        Intent room = shadowOf(create).getNextStartedActivity();
        // On success the channel screen starts the new room and passes its id as roomId.
        String roomId = room.getStringExtra("roomId");
        // " news " must come back as "#news": the typed name is trimmed and given a leading #
        // before it is sent. The test waits for sync to bring that name back.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && "#news".equals(session.getDataHandler().getRoom(roomId, false).getState().name));
        // isChannel comes from the room's creation content, so the room was made as a channel and
        // not as a plain group.
        assertTrue(session.getDataHandler().getRoom(roomId, false).getState().isChannel);
    }

    /** A room of Alice's that Bob has joined. */
    private static String roomOfAliceWithBob(String name) {
        // The third argument is left null here. aMemberWhoIsNotAdminReadsTheNoticeButEditsNothing
        // passes text in that place, and that text comes back as the room's notice.
        Homeserver homeserver = Homeserver.of(SignedInApp.server);
        String roomId = homeserver.createRoom(ALICE, name, null, false, false, Collections.singletonList(BOB));
        // createRoom only invites Bob; joining him here makes him an active member, which
        // openDetail waits for.
        homeserver.join(roomId, BOB);
        return roomId;
    }

    /** The room's detail screen, opened as the room's toolbar icon opens it once the room is in the store. */
    private static Activity openDetail(MXSession session, String roomId) throws Exception {
        // Waits until the room, its power levels and at least two active members (Alice and the
        // joined Bob) have all arrived. The detail screen then opens on complete state instead of
        // filling in later.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getPowerLevels() != null
                && session.getDataHandler().getRoom(roomId, false).getActiveMembers().size() > 1);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        RoomDetailActivity.Companion.start(chat, roomId);
        // The intent recorded by RoomDetailActivity.Companion.start is how the room id reaches the
        // screen.
        return Robolectric.buildActivity(RoomDetailActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
    }

    /** The next screen a click on the view opens, set up. */
    private static <T extends Activity> T clickOpens(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        // Some clicks start the next screen from a task posted to the main looper, so the looper
        // is drained before the started intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Presses the confirm button of a dialog fragment shown under the given tag; the activity must
     * be a FragmentActivity.
     */
    private static void confirmPrompt(Activity activity, String tag) {
        // Draining the looper runs the pending fragment transaction; until it runs,
        // findFragmentByTag finds nothing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        // The confirm view's id comes from the shared sdkcommon resources, not this module's R.
        prompt.getView().findViewById(com.syvonix.finochat.sdkcommon.R.id.tv_confirm).performClick();
    }

    /** A user's membership of a room, as the stand-in homeserver keeps it. */
    private static String membership(String roomId, String userId) {
        // Each matching member event overwrites the one before it, so the result is the membership
        // in the user's last member event in the server's list. For example, invite then join
        // gives "join". The result stays null if the user has none.
        String membership = null;
        for (JsonObject event : ((MatrixApi) Homeserver.of(SignedInApp.server)).events(roomId)) {
            if ("m.room.member".equals(event.get("type").getAsString()) && userId.equals(event.get("state_key").getAsString())) {
                membership = event.getAsJsonObject("content").get("membership").getAsString();
            }
        }
        return membership;
    }

    /** The newest state event of a type in the room, as the stand-in homeserver keeps it. */
    private static JsonObject state(String roomId, String type) {
        // The same scan as membership, but any state_key matches. The content of the last event of
        // that type wins, and null means the room has none.
        JsonObject content = null;
        for (JsonObject event : ((MatrixApi) Homeserver.of(SignedInApp.server)).events(roomId)) {
            if (type.equals(event.get("type").getAsString())) content = event.getAsJsonObject("content");
        }
        return content;
    }

    /**
     * Like syncOf, but the token goes in an Authorization bearer header and any path can be read;
     * the body must be a JSON object.
     */
    private static JsonObject get(String userId, String path) throws Exception {
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(userId));
        Request request = new Request.Builder().url(SignedInApp.server.baseUrl() + path)
                .header("Authorization", "Bearer " + token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** The list row whose texts hold the text. */
    private static View rowWith(RecyclerView list, String text) {
        // Only the RecyclerView's attached children are searched, so a row that is not laid out
        // counts as absent; callers poll with await until it shows.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches only when one of its texts equals the text exactly, because
            // List.contains compares whole strings: "Bob" does not match "Bobby".
            if (texts(list.getChildAt(i), new ArrayList<>()).contains(text)) return list.getChildAt(i);
        }
        // Callers use null both to wait for a row to appear and, after a search, to check that a
        // row is gone.
        return null;
    }

    /**
     * A depth-first walk that appends, in child order, the text of each TextView whose text is not
     * empty, EditTexts included. The same list is passed down the tree and returned.
     */
    private static java.util.List<String> texts(View view, java.util.List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * The member-count row opens the member list. Members load asynchronously, so the test waits
     * for Bob's row before tapping it to open his profile.
     */
    @Test
    public void viewTheMembersAndOpenBobsProfile() throws Exception {
        String roomId = roomOfAliceWithBob("Members");
        Activity detail = openDetail(SignedInApp.signIn(ALICE), roomId);

        Activity members = clickOpens(detail, R.id.room_member_num, RoomMembersActivity.class);
        RecyclerView list = members.findViewById(R.id.rv_room_members);
        SignedInApp.await(() -> rowWith(list, "Bob") != null);
        assertTrue(rowWith(list, "Alice") != null);
        rowWith(list, "Bob").performClick();
        // The profile screen is only checked as started, not built.
        assertEquals(FriendInfoActivity.class.getName(), shadowOf(members).getNextStartedActivity().getComponent().getClassName());

        // opened with no room, the screen just closes
        assertTrue(Robolectric.buildActivity(RoomMembersActivity.class).setup().get().isFinishing());

        // a member added to the detail's avatars: the list hears of a new item
        RoomDetailGroupAvatarsAdapter avatars = new RoomDetailGroupAvatarsAdapter(members, 40);
        // notified[0] is the count SignedInApp.notifiedCount records for this adapter. After one
        // member is added, it must equal the adapter's item count.
        int[] notified = SignedInApp.notifiedCount(avatars);
        avatars.addMembersWithName("@carol:localhost", "Carol");
        assertEquals(avatars.getItemCount(), notified[0]);
    }

    /**
     * The remove row opens the same member list for picking: tapping Bob selects him, and the
     * confirm button removes him.
     */
    @Test
    public void removeBobFromTheGroup() throws Exception {
        String roomId = roomOfAliceWithBob("Removal");
        Activity detail = openDetail(SignedInApp.signIn(ALICE), roomId);

        Activity members = clickOpens(detail, R.id.room_detail_member_remove, RoomMembersActivity.class);
        RecyclerView list = members.findViewById(R.id.rv_room_members);
        SignedInApp.await(() -> rowWith(list, "Bob") != null);
        rowWith(list, "Bob").performClick();
        members.findViewById(R.id.btn_confirm).performClick();
        SignedInApp.await(members::isFinishing);
        // A removal is stored as a member event with membership "leave", the same as leaving by
        // oneself.
        assertEquals("leave", membership(roomId, BOB));
    }

    /**
     * Alice is a plain member of Bob's group here, and the delete_exit row leaves the group after
     * a prompt.
     */
    @Test
    public void aliceLeavesBobsGroup() throws Exception {
        Homeserver homeserver = Homeserver.of(SignedInApp.server);
        String roomId = homeserver.createRoom(BOB, "Leaving", null, false, false, Collections.singletonList(ALICE));
        homeserver.join(roomId, ALICE);
        Activity detail = openDetail(SignedInApp.signIn(ALICE), roomId);

        detail.findViewById(R.id.delete_exit).performClick();
        // The prompt is a dialog fragment, so confirmPrompt finds it by its tag and clicks its
        // confirm view.
        confirmPrompt(detail, "PromptDialogFragment");
        SignedInApp.await(() -> "leave".equals(membership(roomId, ALICE)));
        // The detail screen closes once the leave has gone through.
        SignedInApp.await(detail::isFinishing);
    }

    /**
     * Toggling the do-not-disturb switch must change both the client's push rules and the
     * server's.
     */
    @Test
    public void muteTheGroup() throws Exception {
        String roomId = roomOfAliceWithBob("Quiet");
        MXSession session = SignedInApp.signIn(ALICE);
        Activity detail = openDetail(session, roomId);

        ((TextSwitchView) detail.findViewById(R.id.room_disturbable)).getSwitchButton().performClick();
        SignedInApp.await(() -> session.getDataHandler().getBingRulesManager().isRoomNotificationsDisabled(roomId));
        // A plain substring match on the whole rules JSON, so any rule that mentions the room id
        // counts.
        assertTrue(get(ALICE, "/_matrix/client/r0/pushrules/").toString().contains(roomId));
    }

    @Test
    public void unmuteAGroupMutedOnAnotherDevice() throws Exception {
        String roomId = roomOfAliceWithBob("Loud");
        // Alice's other device muted the room with an override rule
        SignedInApp.http("PUT", "/_matrix/client/r0/pushrules/global/override/" + roomId,
                SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(ALICE)),
                "{\"actions\": [\"dont_notify\"], \"conditions\": [{\"kind\": \"event_match\", \"key\": \"room_id\", \"pattern\": \"" + roomId + "\"}]}");
        MXSession session = SignedInApp.signIn(ALICE);
        // Waits until the client has loaded the other device's rule, so the switch starts out on
        // and one click turns it off.
        SignedInApp.await(() -> session.getDataHandler().getBingRulesManager().isRoomNotificationsDisabled(roomId));
        Activity detail = openDetail(session, roomId);

        ((TextSwitchView) detail.findViewById(R.id.room_disturbable)).getSwitchButton().performClick();
        SignedInApp.await(() -> !session.getDataHandler().getBingRulesManager().isRoomNotificationsDisabled(roomId));
        // Unmuting must delete that override rule on the server, not just add a rule that notifies
        // again: afterwards no rule may mention the room.
        assertFalse(get(ALICE, "/_matrix/client/r0/pushrules/").toString().contains(roomId));
    }

    /**
     * The notice entry is a row in the detail screen's menu list; it is found by its localized
     * title once the list is filled.
     */
    @Test
    public void publishAGroupNotice() throws Exception {
        String roomId = roomOfAliceWithBob("Notices");
        MXSession session = SignedInApp.signIn(ALICE);
        Activity detail = openDetail(session, roomId);

        RecyclerView menu = detail.findViewById(R.id.menuContainer);
        SignedInApp.await(() -> rowWith(menu, detail.getString(R.string.message_notice)) != null);
        rowWith(menu, detail.getString(R.string.message_notice)).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(RoomNoticeActivity.class.getName(), next.getComponent().getClassName());
        Activity notice = Robolectric.buildActivity(RoomNoticeActivity.class, next).setup().get();
        // an admin finds an empty notice open for editing
        assertEquals(View.VISIBLE, notice.findViewById(R.id.edt_notice).getVisibility());
        ((EditText) notice.findViewById(R.id.edt_notice)).setText("Meeting at ten");
        // complete is a menu item, and a confirmation prompt comes before the notice is sent.
        shadowOf(notice).clickMenuItem(R.id.complete);
        confirmPrompt(notice, "PromptDialogFragment");
        SignedInApp.await(notice::isFinishing);

        // The notice is stored as the room topic, so the newest topic state event must hold the
        // text.
        assertTrue(state(roomId, "m.room.topic").toString(), state(roomId, "m.room.topic").toString().contains("Meeting at ten"));
    }

    @Test
    public void banPostingFromGroupManagement() throws Exception {
        String roomId = roomOfAliceWithBob("Managed");
        Activity detail = openDetail(SignedInApp.signIn(ALICE), roomId);
        // a row without a description gives its title the height the text needs, as far as the row has it
        SignedInApp.layOut(detail.getWindow().getDecorView());
        TextView title = detail.findViewById(R.id.group_management).findViewById(R.id.titleView);
        View row = (View) title.getParent();
        // needed is the smaller of the text's full height and the row's height inside its padding.
        // For example, text 60 px tall in a row with 48 px inside gives 48, so a title cut only by
        // the row itself still passes.
        int needed = Math.min(title.getLayout().getHeight(), row.getMeasuredHeight() - row.getPaddingTop() - row.getPaddingBottom());
        // The failure message shows both heights.
        assertTrue(title.getMeasuredHeight() + " < " + needed, title.getMeasuredHeight() >= needed);

        Activity management = clickOpens(detail, R.id.group_management, RoomManagementActivity.class);
        ((TextSwitchView) management.findViewById(R.id.ban_to_post)).getSwitchButton().performClick();
        // Turning on the ban switch sets events_default to 100 in the power levels, the level a
        // user needs to send events.
        SignedInApp.await(() -> state(roomId, "m.room.power_levels").get("events_default").getAsInt() == 100);
    }

    /**
     * The QR screen is checked by decoding the bitmap it made, not by how the screen looks.
     */
    @Test
    public void roomQrCodeCarriesTheRoom() throws Exception {
        String roomId = roomOfAliceWithBob("Scan me");
        Activity detail = openDetail(SignedInApp.signIn(ALICE), roomId);

        Activity qr = clickOpens(detail, R.id.group_qrcode, RoomQRCodeActivity.class);
        // the code the screen made (what it shows, saves and shares)
        java.lang.reflect.Field made = RoomQRCodeActivity.class.getDeclaredField("mBitmap");
        // mBitmap is private, so it is read by reflection; it is set asynchronously, so the test
        // polls until it is non-null.
        made.setAccessible(true);
        SignedInApp.await(() -> made.get(qr) != null);
        Bitmap bitmap = (Bitmap) made.get(qr);
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing binarizes the image and decodes it. If no code is found, decode throws
        // NotFoundException and the test errors instead of failing an assertion.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The payload must name roomAdding and carry the room id; the rest of its format is not
        // checked.
        assertTrue(text, text.contains("roomAdding") && text.contains(roomId));
    }

    /**
     * The channel is made through the channel service's createRoom with is_channel set in
     * creation_content, while Alice is already signed in.
     */
    @Test
    public void archiveAChannel() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(ALICE));
        Request create = new Request.Builder().url(SignedInApp.server.baseUrl() + "/api/v1/channel/createRoom")
                .header("Authorization", "Bearer " + token)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"),
                        "{\"name\":\"#archive\",\"preset\":\"public_chat\",\"visibility\":\"public\","
                                + "\"creation_content\":{\"is_channel\":true}}")).build();
        String roomId;
        try (Response response = new OkHttpClient().newCall(create).execute()) {
            roomId = JsonParser.parseString(response.body().string()).getAsJsonObject().get("room_id").getAsString();
        }
        // With preset public_chat, Bob can join without an invite, and he becomes the second
        // member that openDetail waits for.
        Homeserver.of(SignedInApp.server).join(roomId, BOB);
        Activity detail = openDetail(session, roomId);
        // For the channel's creator, the delete_exit row reads as archive.
        assertEquals(detail.getString(R.string.archive_channel), ((TextView) detail.findViewById(R.id.delete_exit)).getText().toString());

        detail.findViewById(R.id.delete_exit).performClick();
        confirmPrompt(detail, "ArchiveChannelDialogFragment");
        // Archiving is checked in the channel service's record of the channel, not in the Matrix
        // room.
        SignedInApp.await(() -> get(ALICE, "/api/v1/channel/channels/" + roomId).toString().contains("\"archived\":true"));
    }

    /**
     * The type page is opened for a result. Robolectric does not deliver that result, so the test
     * hands the type screen's result code and intent back with receiveResult.
     */
    @Test
    public void pickAPrivateChannelType() throws Exception {
        SignedInApp.signIn(ALICE);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceFactory.getInstance().getChatUIManager().createChannel(home);
        Activity create = Robolectric.buildActivity(CreateChannelActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        create.findViewById(R.id.channel_type).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(ChannelTypeActivity.class.getName(), pick.getComponent().getClassName());
        Activity type = Robolectric.buildActivity(ChannelTypeActivity.class, pick).setup().get();
        type.findViewById(R.id.private_channel).performClick();
        // Picking a type closes the page at once, with no confirm step.
        assertTrue(type.isFinishing());
        shadowOf(create).receiveResult(pick, shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());
        ((EditText) create.findViewById(R.id.channelName)).setText("hidden");
        shadowOf(create).clickMenuItem(1);
        SignedInApp.await(create::isFinishing);

        String roomId = shadowOf(create).getNextStartedActivity().getStringExtra("roomId");
        String channel = get(ALICE, "/api/v1/channel/channels/" + roomId).toString();
        // A private channel must reach the channel service with preset private_chat and visibility
        // private.
        assertTrue(channel, channel.contains("\"preset\":\"private_chat\"") && channel.contains("\"visibility\":\"private\""));
    }

    /**
     * A share channel is picked the same way as the private one. Bob is then invited and joined on
     * the server before the detail screen opens.
     */
    @Test
    public void aShareChannelMadeInTheAppIsOne() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceFactory.getInstance().getChatUIManager().createChannel(home);
        Activity create = Robolectric.buildActivity(CreateChannelActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        create.findViewById(R.id.channel_type).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        Activity type = Robolectric.buildActivity(ChannelTypeActivity.class, pick).setup().get();
        type.findViewById(R.id.share_channel).performClick();
        shadowOf(create).receiveResult(pick, shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());
        ((EditText) create.findViewById(R.id.channelName)).setText("shoreline");
        shadowOf(create).clickMenuItem(1);
        SignedInApp.await(create::isFinishing);

        String roomId = shadowOf(create).getNextStartedActivity().getStringExtra("roomId");
        Homeserver.of(SignedInApp.server).invite(roomId, ALICE, BOB);
        Homeserver.of(SignedInApp.server).join(roomId, BOB);
        Activity detail = openDetail(session, roomId);
        // adding members opens the share channel's own selector
        detail.findViewById(R.id.room_detail_member_add).performClick();
        // The selector may be started from a posted task, so the looper is drained before the
        // intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // EXTRA_STATUS tells the selector which mode to open in; getIntExtra returns 0 if the
        // extra is absent.
        assertEquals(com.syvonix.finochat.finocontacts.contact.contacts.views.SelectorActivity.EXTRA_STATUS_SHARE_CHANNEL_ADDING,
                shadowOf(detail).getNextStartedActivity().getIntExtra("EXTRA_STATUS", 0));
    }

    /**
     * Posts as the given user and closes the response unread, so a failed call shows up only in
     * later checks.
     */
    private static void post(String userId, String path, String json) throws Exception {
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(userId));
        Request request = new Request.Builder().url(SignedInApp.server.baseUrl() + path).header("Authorization", "Bearer " + token)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), json)).build();
        new OkHttpClient().newCall(request).execute().close();
    }

    /**
     * Carol must be Alice's friend, both on the server and in the app's local friend table, before
     * the selector can list her.
     */
    @Test
    public void addAFriendToTheGroup() throws Exception {
        String carol = "@carol:localhost";
        // The server outlives the test, so Carol is created only if she is not there yet; her
        // display name is what the rows show.
        if (SignedInApp.server.accounts.get(carol) == null) SignedInApp.server.accounts.add(carol, "secret").displayName = "Carol";
        // Alice's invite and then Carol's accept make the friendship, with user ids in toFcid and
        // fcid.
        post(ALICE, "/api/v1/fed/friendship/invite", "{\"toFcid\":\"" + carol + "\"}");
        post(carol, "/api/v1/fed/friendship/accept", "{\"fcid\":\"" + ALICE + "\"}");
        String roomId = roomOfAliceWithBob("Growing");
        MXSession session = SignedInApp.signIn(ALICE);
        // The selector reads friends from the local database, so the test waits until sync has put
        // Carol there.
        SignedInApp.await(() -> com.syvonix.finochat.repository.DbService.INSTANCE.getDaoSession().getFriendDao().load(carol) != null);
        Activity detail = openDetail(session, roomId);

        Activity selector = clickOpens(detail, R.id.room_detail_member_add,
                com.syvonix.finochat.finocontacts.contact.contacts.views.SelectorActivity.class);
        // the contact list's pick, as a tap on Carol's row makes it
        ((com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback) selector).onClicked(carol, "Carol");
        ((com.syvonix.finochat.finocontacts.contact.customed.SelectorContainerView) selector.findViewById(
                com.syvonix.finochat.finocontacts.R.id.contracts_candidate_container)).getConfirmBtn().performClick();
        SignedInApp.await(selector::isFinishing);
        // Adding a member sends an invite, so Carol is invited, not joined.
        assertEquals("invite", membership(roomId, carol));
    }

    /**
     * Pinning is a room tag: the favourite switch adds m.favourite to the room's account data.
     */
    @Test
    public void pinTheGroup() throws Exception {
        String roomId = roomOfAliceWithBob("Pinned");
        MXSession session = SignedInApp.signIn(ALICE);
        Activity detail = openDetail(session, roomId);

        ((TextSwitchView) detail.findViewById(R.id.room_favourite_button)).getSwitchButton().performClick();
        // getKeys can be null before any account data arrives, hence the null check ahead of
        // contains.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId).getAccountData().getKeys() != null
                && session.getDataHandler().getRoom(roomId).getAccountData().getKeys().contains("m.favourite"));
        // Alice's own sync from the server must carry the tag too, under
        // rooms.join.<roomId>.account_data.
        String tags = syncOf(ALICE).getAsJsonObject("rooms").getAsJsonObject("join").getAsJsonObject(roomId)
                .getAsJsonObject("account_data").toString();
        assertTrue(tags, tags.contains("m.favourite"));
    }

    /**
     * The avatar row shows an action sheet in a dialog. The test clicks the grid item whose
     * MenuItem id is 1, which starts RoomAvatarActivity for a result.
     */
    @Test
    public void changeTheGroupAvatar() throws Exception {
        String roomId = roomOfAliceWithBob("Pictured");
        Activity detail = openDetail(SignedInApp.signIn(ALICE), roomId);

        detail.findViewById(R.id.room_avatar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.GridView sheet = first(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                android.widget.GridView.class);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            // Every item with that id is clicked, through performItemClick with no view and the
            // position found.
            if (((android.view.MenuItem) sheet.getAdapter().getItem(i)).getItemId() == 1) sheet.performItemClick(null, i, 1);
        }
        Intent change = shadowOf(detail).getNextStartedActivityForResult().intent;
        Activity avatar = Robolectric.buildActivity(com.syvonix.finochatmessage.detail.view.RoomAvatarActivity.class, change).setup().get();
        android.widget.GridView defaults = avatar.findViewById(R.id.gv_avatar_default);
        // The default avatars fill in asynchronously, so the test waits for more than one child,
        // which makes position 1 exist.
        SignedInApp.await(() -> defaults.getChildCount() > 1);
        // Picks the second default avatar, then confirms it with the toolbar item.
        defaults.getChildAt(1).performClick();
        shadowOf(avatar).clickMenuItem(R.id.room_avatar_confirm);
        SignedInApp.await(avatar::isFinishing);

        // The new avatar is an m.room.avatar event whose url must resolve to media the server
        // holds, so the picture was uploaded and not only referenced.
        String url = state(roomId, "m.room.avatar").get("url").getAsString();
        assertTrue(url, ((MatrixApi) Homeserver.of(SignedInApp.server)).media(url) != null);
    }

    /**
     * A depth-first search: it returns the root itself if the root has the type, else the first
     * match among its descendants in child order, or null.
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

    /**
     * Ownership moves through management: the transfer row opens the member list, and picking Bob
     * and confirming rewrites the power levels.
     */
    @Test
    public void transferOwnershipToBob() throws Exception {
        String roomId = roomOfAliceWithBob("Handover");
        Activity detail = openDetail(SignedInApp.signIn(ALICE), roomId);
        Activity management = clickOpens(detail, R.id.group_management, RoomManagementActivity.class);

        Activity members = clickOpens(management, R.id.transfer_room_owner, RoomMembersActivity.class);
        RecyclerView list = members.findViewById(R.id.rv_room_members);
        SignedInApp.await(() -> rowWith(list, "Bob") != null);
        rowWith(list, "Bob").performClick();
        confirmPrompt(members, "PromptDialogFragment");
        SignedInApp.await(members::isFinishing);
        // After the handover, Bob's level in the power levels users map is 100 and Alice's is 0.
        JsonObject users = state(roomId, "m.room.power_levels").getAsJsonObject("users");
        assertEquals(100, users.get(BOB).getAsInt());
        assertEquals(0, users.get(ALICE).getAsInt());
        // The management screen closes as well once the transfer is done.
        SignedInApp.await(management::isFinishing);
    }

    /** The rule behind the creation screen's encryption switch: unencrypted, a "group" of one friend is their chat. */
    @Test
    public void aGroupOfJustOneFriendReusesTheirChat() throws Exception {
        // Carol is created and befriended as in addAFriendToTheGroup. The friendship gives her a
        // direct chat, whose id her local friend row holds.
        String carol = "@carol:localhost";
        if (SignedInApp.server.accounts.get(carol) == null) SignedInApp.server.accounts.add(carol, "secret").displayName = "Carol";
        post(ALICE, "/api/v1/fed/friendship/invite", "{\"toFcid\":\"" + carol + "\"}");
        post(carol, "/api/v1/fed/friendship/accept", "{\"fcid\":\"" + ALICE + "\"}");
        SignedInApp.signIn(ALICE);
        SignedInApp.await(() -> com.syvonix.finochat.repository.DbService.INSTANCE.getDaoSession().getFriendDao().load(carol) != null);
        // That direct chat's id is what the creation screen must hand back.
        String chat = com.syvonix.finochat.repository.DbService.INSTANCE.getDaoSession().getFriendDao().load(carol).roomId;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomCreateSettingActivity.class)
                .putExtra("userId", ALICE)
                .putStringArrayListExtra("members", new ArrayList<>(Arrays.asList(ALICE, carol)));
        Activity activity = Robolectric.buildActivity(RoomCreateSettingActivity.class, intent).setup().get();

        // The name is left empty and the encryption setting unchanged. With exactly Alice and one
        // friend, finishing makes no new room.
        activity.findViewById(R.id.btnFinishCreate).performClick();
        SignedInApp.await(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries reuseDirectRoom true and the existing chat's id under roomId, a
        // different key from the ROOM_ID that a new group returns.
        assertTrue(result.getBooleanExtra("reuseDirectRoom", false));
        assertEquals(chat, result.getStringExtra("roomId"));
    }

    /**
     * Bob creates a public channel; Alice, who is not a member, opens its introduction screen with
     * only the room id and joins from there.
     */
    @Test
    public void joinAPublicChannelFromItsIntroduction() throws Exception {
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(BOB));
        Request create = new Request.Builder().url(SignedInApp.server.baseUrl() + "/api/v1/channel/createRoom")
                .header("Authorization", "Bearer " + token)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"),
                        "{\"name\":\"#town\",\"preset\":\"public_chat\",\"visibility\":\"public\","
                                + "\"creation_content\":{\"is_channel\":true}}")).build();
        String roomId;
        try (Response response = new OkHttpClient().newCall(create).execute()) {
            roomId = JsonParser.parseString(response.body().string()).getAsJsonObject().get("room_id").getAsString();
        }
        SignedInApp.signIn(ALICE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                com.syvonix.finochatmessage.create.ui.ChannelIntroductionActivity.class).putExtra("roomId", roomId);
        Activity introduction = Robolectric.buildActivity(com.syvonix.finochatmessage.create.ui.ChannelIntroductionActivity.class,
                intent).setup().get();
        // The introduction screen loads the channel's details, so the test waits for the name to
        // show.
        SignedInApp.await(() -> ((TextView) introduction.findViewById(R.id.tvName)).getText().toString().contains("town"));

        // one tap joins and opens the room
        introduction.findViewById(R.id.btnJoin).performClick();
        SignedInApp.await(introduction::isFinishing);
        // After joining, the introduction screen starts the room with its id and closes.
        assertEquals(roomId, shadowOf(introduction).getNextStartedActivity().getStringExtra("roomId"));
        assertEquals("join", membership(roomId, ALICE));
        // Bob and Alice now both count among the channel's joined members in the channel service.
        assertTrue(get(ALICE, "/api/v1/channel/channels/" + roomId).toString().contains("\"num_joined_members\":2"));
    }

    /** A friend of Alice's (a user the server makes on first use); returns their direct chat. */
    private static String friendOfAlice(String userId, String name) throws Exception {
        // The friendship invite's response holds the new direct chat's id under roomId; that id is
        // returned once the friend has accepted.
        if (SignedInApp.server.accounts.get(userId) == null) SignedInApp.server.accounts.add(userId, "secret").displayName = name;
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(ALICE));
        Request invite = new Request.Builder().url(SignedInApp.server.baseUrl() + "/api/v1/fed/friendship/invite")
                .header("Authorization", "Bearer " + token)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), "{\"toFcid\":\"" + userId + "\"}")).build();
        String roomId;
        try (Response response = new OkHttpClient().newCall(invite).execute()) {
            roomId = JsonParser.parseString(response.body().string()).getAsJsonObject().get("roomId").getAsString();
        }
        // The accept is posted as the friend, with Alice's id as fcid.
        post(userId, "/api/v1/fed/friendship/accept", "{\"fcid\":\"" + ALICE + "\"}");
        return roomId;
    }

    /**
     * The direct-chat version of openDetail: it waits for the room and both members but not for
     * power levels, and opens RoomDetailPrivateActivity.
     */
    private static Activity openPrivateDetail(MXSession session, String roomId) throws Exception {
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getActiveMembers().size() > 1);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        com.syvonix.finochatmessage.detail.view.RoomDetailPrivateActivity.Companion.start(chat, roomId);
        return Robolectric.buildActivity(com.syvonix.finochatmessage.detail.view.RoomDetailPrivateActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
    }

    @Test
    public void privateChatDetailOpensTheFriendsProfile() throws Exception {
        String roomId = friendOfAlice("@carol:localhost", "Carol");
        Activity detail = openPrivateDetail(SignedInApp.signIn(ALICE), roomId);

        // The friend's row passes the friend's id to the profile as userId.
        detail.findViewById(R.id.friend_info_container_relative).performClick();
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("@carol:localhost", profile.getStringExtra("userId"));
    }

    /**
     * Turns the app-wide watermark off in the platform config for this app's config type, so the
     * chat's own watermark switch decides.
     */
    @Test
    public void watermarkAPrivateChat() throws Exception {
        stubserver.PlatformApi platform = SignedInApp.server.service(stubserver.PlatformApi.class);
        String configType = ServiceFactory.getInstance().getOptions().appConfigType;
        // the administrators leave the watermark off app-wide, so each chat sets its own
        platform.appConfigs.put(configType, JsonParser.parseString("{watermark: {watermark: false}}").getAsJsonObject());
        try {
            String roomId = friendOfAlice("@carol:localhost", "Carol");
            MXSession session = SignedInApp.signIn(ALICE);
            // Waits until the signed-in app has loaded that config before the switch is used.
            SignedInApp.await(() -> !ServiceFactory.getInstance().getOptions().appConfig.watermark.watermark);
            Activity detail = openPrivateDetail(session, roomId);
            // the open chat behind the detail shows the watermark on the event the detail posts
            java.util.List<Object> posted = new java.util.concurrent.CopyOnWriteArrayList<>();
            // Subscribes before the click, so the WaterMarkEvent cannot be missed.
            io.reactivex.disposables.Disposable bus = com.syvonix.finochat.repository.eventbus.RxBus.INSTANCE.asObservable().subscribe(posted::add);

            ((TextSwitchView) detail.findViewById(R.id.room_watermark)).getSwitchButton().performClick();
            // Both the room state, as RoomUtils.isWatermark reads it, and a visible WaterMarkEvent
            // on the bus must appear.
            SignedInApp.await(() -> com.syvonix.finochat.repository.matrix.RoomUtils.isWatermark(session.getDataHandler().getRoom(roomId))
                    && posted.stream().anyMatch(e -> e instanceof com.syvonix.finochat.repository.eventbus.WaterMarkEvent
                    && ((com.syvonix.finochat.repository.eventbus.WaterMarkEvent) e).getVisible()));
            // Unsubscribes, so later events stop piling into this list.
            bus.dispose();
        } finally {
            // Removing the config puts the default back for later tests, even when this test
            // fails.
            platform.appConfigs.remove(configType);
        }
    }

    /**
     * From the direct chat with Carol, adding Dan creates a new group: the selector hands its
     * choice on to the creation settings screen.
     */
    @Test
    public void makeAGroupFromAPrivateChat() throws Exception {
        String roomId = friendOfAlice("@carol:localhost", "Carol");
        friendOfAlice("@dan:localhost", "Dan");
        MXSession session = SignedInApp.signIn(ALICE);
        // Dan must be in the local friend table before the selector can offer him.
        SignedInApp.await(() -> com.syvonix.finochat.repository.DbService.INSTANCE.getDaoSession().getFriendDao().load("@dan:localhost") != null);
        Activity detail = openPrivateDetail(session, roomId);

        Activity selector = clickOpens(detail, R.id.add_members_container,
                com.syvonix.finochat.finocontacts.contact.contacts.views.SelectorActivity.class);
        ((com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback) selector).onClicked("@dan:localhost", "Dan");
        ((com.syvonix.finochat.finocontacts.contact.customed.SelectorContainerView) selector.findViewById(
                com.syvonix.finochat.finocontacts.R.id.contracts_candidate_container)).getConfirmBtn().performClick();
        // Confirming in the selector starts the creation settings for a result instead of inviting
        // Dan into the direct chat.
        Intent settings = shadowOf(selector).getNextStartedActivityForResult().intent;
        assertEquals(RoomCreateSettingActivity.class.getName(), settings.getComponent().getClassName());
        Activity create = Robolectric.buildActivity(RoomCreateSettingActivity.class, settings).setup().get();
        ((EditText) create.findViewById(R.id.etRoomName)).setText("Trio");
        create.findViewById(R.id.btnFinishCreate).performClick();
        SignedInApp.await(create::isFinishing);

        String group = shadowOf(create).getResultIntent().getStringExtra("ROOM_ID");
        // Carol, from the direct chat, and Dan, the picked friend, are both invited to the new
        // group.
        assertEquals("invite", membership(group, "@carol:localhost"));
        assertEquals("invite", membership(group, "@dan:localhost"));
    }

    /**
     * Bob owns the room and set its topic to "Be kind"; Alice is a joined member with no admin
     * rights.
     */
    @Test
    public void aMemberWhoIsNotAdminReadsTheNoticeButEditsNothing() throws Exception {
        Homeserver homeserver = Homeserver.of(SignedInApp.server);
        String roomId = homeserver.createRoom(BOB, "Rules", "Be kind", false, false, Collections.singletonList(ALICE));
        homeserver.join(roomId, ALICE);
        Activity detail = openDetail(SignedInApp.signIn(ALICE), roomId);

        // The rename row and the management row are both gone for this member.
        assertEquals(View.GONE, detail.findViewById(R.id.room_detail_name).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.group_management).getVisibility());
        RecyclerView menu = detail.findViewById(R.id.menuContainer);
        SignedInApp.await(() -> rowWith(menu, detail.getString(R.string.message_notice)) != null);
        rowWith(menu, detail.getString(R.string.message_notice)).performClick();
        Activity notice = Robolectric.buildActivity(RoomNoticeActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // tv_notice shows the topic once it has loaded, while the edit field stays hidden.
        SignedInApp.await(() -> "Be kind".equals(((TextView) notice.findViewById(R.id.tv_notice)).getText().toString()));
        assertEquals(View.GONE, notice.findViewById(R.id.edt_notice).getVisibility());
        // findItem returns null because the complete item is not in the menu at all for this
        // member.
        assertTrue(shadowOf(notice).getOptionsMenu().findItem(R.id.complete) == null);
    }

    /**
     * The settings screen opens the room-type page for a result. Choosing the secure type and
     * confirming returns the choice, which the test delivers back with receiveResult.
     */
    @Test
    public void createASecretGroupThroughTheTypePage() throws Exception {
        SignedInApp.signIn(ALICE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomCreateSettingActivity.class)
                .putExtra("userId", ALICE)
                .putStringArrayListExtra("members", new ArrayList<>(Arrays.asList(ALICE, BOB)));
        Activity settings = Robolectric.buildActivity(RoomCreateSettingActivity.class, intent).setup().get();

        settings.findViewById(R.id.rlRoomType).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult typePage = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(com.syvonix.finochatmessage.create.ui.RoomCreateTypeActivity.class.getName(),
                typePage.intent.getComponent().getClassName());
        Activity type = Robolectric.buildActivity(com.syvonix.finochatmessage.create.ui.RoomCreateTypeActivity.class,
                typePage.intent).setup().get();
        type.findViewById(R.id.rlSecureRoom).performClick();
        shadowOf(type).clickMenuItem(R.id.confirm);
        assertTrue(type.isFinishing());
        shadowOf(settings).receiveResult(typePage.intent, shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());

        ((EditText) settings.findViewById(R.id.etRoomName)).setText("Vault");
        settings.findViewById(R.id.btnFinishCreate).performClick();
        SignedInApp.await(settings::isFinishing);
        String roomId = shadowOf(settings).getResultIntent().getStringExtra("ROOM_ID");
        // The choice ends up in the m.room.create event's content as is_secret, the key that
        // CreationContentTest checks Gson writes.
        JsonObject create = state(roomId, "m.room.create");
        // has() comes first, so a missing key fails the assertion instead of throwing.
        assertTrue(create.toString(), create.has("is_secret") && create.get("is_secret").getAsBoolean());
    }

    /**
     * The ivWhatIsEncryption view on the creation settings opens the encryption introduction,
     * titled with the fc_e2ee string.
     */
    @Test
    public void theCreationSettingsOpenTheEncryptionIntroduction() throws Exception {
        SignedInApp.signIn(ALICE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomCreateSettingActivity.class)
                .putExtra("userId", ALICE)
                .putStringArrayListExtra("members", new ArrayList<>(Arrays.asList(ALICE, BOB)));
        Activity settings = Robolectric.buildActivity(RoomCreateSettingActivity.class, intent).setup().get();

        Activity introduction = clickOpens(settings, R.id.ivWhatIsEncryption, RoomEncryptionIntroductionActivity.class);
        assertEquals(introduction.getString(R.string.fc_e2ee), introduction.getTitle().toString());
    }

    /** A channel Alice made through the channel service (as the creation screen makes it), with Bob in it. */
    private static String channelOfAliceWithBob(String name, String preset) throws Exception {
        // Visibility follows the preset: public_chat gives public and anything else gives private,
        // so ("#guarded", "private_chat") yields visibility private.
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(ALICE));
        Request create = new Request.Builder().url(SignedInApp.server.baseUrl() + "/api/v1/channel/createRoom")
                .header("Authorization", "Bearer " + token)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), "{\"name\":\"" + name
                        + "\",\"preset\":\"" + preset + "\",\"visibility\":\"" + ("public_chat".equals(preset) ? "public" : "private")
                        + "\",\"creation_content\":{\"is_channel\":true}}")).build();
        String roomId;
        try (Response response = new OkHttpClient().newCall(create).execute()) {
            roomId = JsonParser.parseString(response.body().string()).getAsJsonObject().get("room_id").getAsString();
        }
        // Inviting Bob before he joins lets him into private channels as well as public ones.
        Homeserver.of(SignedInApp.server).invite(roomId, ALICE, BOB);
        Homeserver.of(SignedInApp.server).join(roomId, BOB);
        return roomId;
    }

    /**
     * A verifier bot is registered with the channel service for this test and removed afterwards,
     * so other tests see no bot.
     */
    @Test
    public void channelManagementTurnsOnJoinVerification() throws Exception {
        String roomId = channelOfAliceWithBob("#guarded", "private_chat");
        String bot = "@verify-bot:localhost";
        // Created only if the account is not there yet, since the account store outlives the test.
        if (SignedInApp.server.accounts.get(bot) == null) SignedInApp.server.accounts.add(bot, "secret").displayName = "Verifier";
        stubserver.ChannelApi channels = SignedInApp.server.service(stubserver.ChannelApi.class);
        channels.bots.put(bot, new stubserver.ChannelApi.Bot(bot, "Verifier"));
        try {
            Activity detail = openDetail(SignedInApp.signIn(ALICE), roomId);
            Activity management = clickOpens(detail, R.id.group_management,
                    com.syvonix.finochatmessage.detail.view.ChannelManagementActivity.class);
            TextSwitchView verify = management.findViewById(R.id.join_group_verify);
            assertEquals(View.VISIBLE, verify.getVisibility());
            verify.getSwitchButton().performClick();
            // Turning verification on stores join_group_verify true in the power levels event.
            SignedInApp.await(() -> state(roomId, "m.room.power_levels").has("join_group_verify")
                    && state(roomId, "m.room.power_levels").get("join_group_verify").getAsBoolean());
            // the verifier bot is asked into the channel
            SignedInApp.await(() -> "invite".equals(membership(roomId, bot)));
        } finally {
            channels.bots.remove(bot);
        }
    }

    /**
     * The channel is archived through the channel service before Alice signs in, and the test
     * waits until the synced room state shows archive.
     */
    @Test
    public void unarchiveAnArchivedChannel() throws Exception {
        String roomId = channelOfAliceWithBob("#shelved", "public_chat");
        post(ALICE, "/api/v1/channel/rooms/" + roomId + "/archive", "{}");
        MXSession session = SignedInApp.signIn(ALICE);
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().archive);
        Activity detail = openDetail(session, roomId);
        TextView button = detail.findViewById(R.id.delete_exit);
        // For an archived channel, the same row offers to cancel the archiving.
        assertEquals(detail.getString(R.string.cancel_archiving), button.getText().toString());

        button.performClick();
        confirmPrompt(detail, "UnarchiveChannelDialogFragment");
        // Once the service shows the channel as unarchived, the row's label goes back to archive.
        SignedInApp.await(() -> get(ALICE, "/api/v1/channel/channels/" + roomId).toString().contains("\"archived\":false"));
        SignedInApp.await(() -> detail.getString(R.string.archive_channel).equals(button.getText().toString()));
    }

    /**
     * Reporting opens a web page. Its URL carries the reporter, an empty reportedUserId for a
     * group report, the room id, the room name and a type label.
     */
    @Test
    public void reportTheGroupOpensTheReportPage() throws Exception {
        String roomId = roomOfAliceWithBob("Spam");
        Activity detail = openDetail(SignedInApp.signIn(ALICE), roomId);

        detail.findViewById(R.id.report).performClick();
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(com.syvonix.finochat.modules.common.WebViewActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("EXTRA_URL");
        // The room name is put in as given, unencoded, after the trimmed API URL.
        assertEquals(ServiceFactory.getInstance().getOptions().getApiURLTrimmed() + "/complaint/report/h5/#/report?userId=" + ALICE
                + "&reportedUserId=&id=" + roomId + "&name=Spam&type=普通群聊", url);
    }

    /**
     * The config allows WeChat QR codes for channels. The test then opens the channel to WeChat
     * and reads the code that the WeChat QR screen makes.
     */
    @Test
    public void aChannelOpenedToWeChatShowsItsWeChatQrCode() throws Exception {
        stubserver.PlatformApi platform = SignedInApp.server.service(stubserver.PlatformApi.class);
        String configType = ServiceFactory.getInstance().getOptions().appConfigType;
        // the administrators allow WeChat QR codes for channels
        platform.appConfigs.put(configType, JsonParser.parseString(
                "{channel: {channelWechatQrCode: true, noneShareChannelWechatQrCode: true}}").getAsJsonObject());
        try {
            String roomId = channelOfAliceWithBob("#outside", "public_chat");
            MXSession session = SignedInApp.signIn(ALICE);
            // Waits until the app has loaded the config.
            SignedInApp.await(() -> ServiceFactory.getInstance().getOptions().appConfig.channel.channelWechatQrCode);
            Activity detail = openDetail(session, roomId);
            // the admin opens the channel to WeChat users in its management
            Activity management = clickOpens(detail, R.id.group_management,
                    com.syvonix.finochatmessage.detail.view.ChannelManagementActivity.class);
            ((TextSwitchView) management.findViewById(R.id.share_to_wechat)).getSwitchButton().performClick();
            // The switch asks for confirmation in an AlertDialog, and its positive button turns
            // sharing on.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Sharing is stored as share_to_WX true in the power levels.
            SignedInApp.await(() -> state(roomId, "m.room.power_levels").has("share_to_WX")
                    && state(roomId, "m.room.power_levels").get("share_to_WX").getAsBoolean());

            // Unlike in roomQrCodeCarriesTheRoom, the QR row here shows a sheet, and its item with
            // id 1 starts RoomWeChatQRCodeActivity.
            detail.findViewById(R.id.group_qrcode).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            android.widget.GridView sheet = first(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    android.widget.GridView.class);
            for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
                if (((android.view.MenuItem) sheet.getAdapter().getItem(i)).getItemId() == 1) sheet.performItemClick(null, i, 1);
            }
            Intent next = shadowOf(detail).getNextStartedActivity();
            assertEquals(com.syvonix.finochatmessage.detail.view.RoomWeChatQRCodeActivity.class.getName(), next.getComponent().getClassName());
            Activity qr = Robolectric.buildActivity(com.syvonix.finochatmessage.detail.view.RoomWeChatQRCodeActivity.class, next).setup().get();
            // the code the screen shows, saves and shares: the stand-in's mini-program code for the room's scene
            java.lang.reflect.Field shown = qr.getClass().getDeclaredField("qrCodeBitmap");
            // qrCodeBitmap is private and set once the code arrives, so it is read by reflection
            // and polled.
            shown.setAccessible(true);
            SignedInApp.await(() -> shown.get(qr) != null);
            Bitmap code = (Bitmap) shown.get(qr);
            // Masking with 0xFFFFFF drops the alpha byte, so only the centre pixel's RGB is
            // compared.
            assertEquals(0x07C160, code.getPixel(code.getWidth() / 2, code.getHeight() / 2) & 0xFFFFFF);
        } finally {
            platform.appConfigs.remove(configType);
        }
    }

    /**
     * Mentions pick members from the member list, which the open room starts for a result. The
     * chosen names land in the input, and their ids go out with the message.
     */
    @Test
    public void pickMembersToMentionFromTheMemberList() throws Exception {
        String roomId = roomOfAliceWithBob("Mentions");
        String carol = "@carol:localhost";
        SignedInApp.server.accounts.add(carol, "carol-pass").displayName = "Carol";
        Homeserver.of(SignedInApp.server).invite(roomId, ALICE, carol);
        Homeserver.of(SignedInApp.server).join(roomId, carol);
        MXSession session = SignedInApp.signIn(ALICE);
        // Waits for three active members, so the list can offer both Bob and Carol.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getActiveMembers().size() > 2);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // startRoomChat is given the application, so the room intent is recorded on the
        // application's shadow.
        ServiceFactory.getInstance().getChatUIManager().startRoomChat(app, roomId);
        com.syvonix.finochatmessage.chat.ui.RoomActivity room = Robolectric.buildActivity(
                com.syvonix.finochatmessage.chat.ui.RoomActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // selectRoomMember starts the member list for a result with the room's mention request
        // code.
        ServiceFactory.getInstance().getChatUIManager().selectRoomMember(room, roomId,
                com.syvonix.finochatmessage.chat.ui.RoomActivity.REQUEST_CODE_CHOOSE_REMIND);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        Activity members = Robolectric.buildActivity(RoomMembersActivity.class, pick.intent).setup().get();
        RecyclerView list = members.findViewById(R.id.rv_room_members);
        SignedInApp.await(() -> rowWith(list, "Bob") != null && rowWith(list, "Carol") != null);
        rowWith(list, "Bob").performClick();
        rowWith(list, "Carol").performClick();
        // a search that hides a chosen member leaves them chosen
        ((EditText) members.findViewById(R.id.edt_search)).setText("Bob");
        // The search hides Carol's row, but her selection must survive it.
        SignedInApp.await(() -> rowWith(list, "Carol") == null && rowWith(list, "Bob") != null);
        members.findViewById(R.id.btn_confirm).performClick();
        SignedInApp.await(members::isFinishing);
        shadowOf(room).receiveResult(pick.intent, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        // Names go in the order picked, each as @Name followed by a space: Bob then Carol gives
        // "@Bob @Carol ".
        assertEquals("@Bob @Carol ", ((EditText) room.findViewById(R.id.et_chat)).getText().toString());

        room.findViewById(R.id.btn_send).performClick();
        // messages reads the newest message, limit 1, from the server; the test waits until its
        // content has an idlist.
        SignedInApp.await(() -> SignedInApp.messages(session.getCredentials().accessToken, roomId, 1).toString().contains("idlist"));
        JsonObject content = SignedInApp.messages(session.getCredentials().accessToken, roomId, 1).get(0).getAsJsonObject().getAsJsonObject("content");
        // idlist holds the mentioned user ids in the same order as the names.
        assertEquals(content.toString(), "[\"" + BOB + "\",\"" + carol + "\"]", content.get("idlist").toString());
    }
}
