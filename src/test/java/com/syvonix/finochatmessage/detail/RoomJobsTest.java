package com.syvonix.finochatmessage.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatmessage.R;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatmessage.create.ui.CreateChannelActivity;
import com.syvonix.finochatmessage.create.ui.RoomCreateSettingActivity;
import com.syvonix.finochatmessage.detail.view.RoomDetailActivity;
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Room creation, room detail and management (issue 15), from the screens against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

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

    /** What a user's own sync shows (as that user, straight from the stand-in homeserver). */
    private static JsonObject syncOf(String userId) throws Exception {
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(userId));
        Request request = new Request.Builder()
                .url(SignedInApp.server.baseUrl() + "/_matrix/client/r0/sync?access_token=" + token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    @Test
    public void createGroupWithBobFromTheCreationScreen() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomCreateSettingActivity.class)
                .putExtra("userId", ALICE)
                .putStringArrayListExtra("members", new ArrayList<>(Arrays.asList(ALICE, BOB)));
        Activity activity = Robolectric.buildActivity(RoomCreateSettingActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.etRoomName)).setText("Team");
        activity.findViewById(R.id.btnFinishCreate).performClick();
        SignedInApp.await(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String roomId = result.getStringExtra("ROOM_ID");
        assertEquals("Team", session.getDataHandler().getRoom(roomId).getState().name);
        JsonObject invites = syncOf(BOB).getAsJsonObject("rooms").getAsJsonObject("invite");
        assertTrue(invites.toString(), invites.has(roomId));
    }

    @Test
    public void openGroupDetailAndRenameTheRoom() throws Exception {
        String roomId = Homeserver.of(SignedInApp.server).createRoom(ALICE, "Old name", null, false, false,
                Collections.singletonList(BOB));
        MXSession session = SignedInApp.signIn(ALICE);
        // the room is in the app's store once a sync has brought it
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && session.getDataHandler().getRoom(roomId, false).getState().getPowerLevels() != null);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();

        RoomDetailActivity.Companion.start(chat, roomId);
        Activity detail = Robolectric.buildActivity(RoomDetailActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) detail.findViewById(R.id.room_title)).getText().toString().contains("Old name"));

        detail.findViewById(R.id.room_detail_name).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(RoomNameModifyActivity.class.getName(), next.getComponent().getClassName());
        Activity modify = Robolectric.buildActivity(RoomNameModifyActivity.class, next).setup().get();
        ((EditText) modify.findViewById(R.id.edt_modify_room_name)).setText("New name");
        shadowOf(modify).clickMenuItem(R.id.save);
        SignedInApp.await(modify::isFinishing);

        SignedInApp.await(() -> "New name".equals(session.getDataHandler().getRoom(roomId).getState().name));
        SignedInApp.await(() -> ((TextView) detail.findViewById(R.id.room_title)).getText().toString().contains("New name"));
    }

    @Test
    public void createAChannelFromTheChannelScreen() throws Exception {
        MXSession session = SignedInApp.signIn(ALICE);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceFactory.getInstance().getChatUIManager().createChannel(home);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateChannelActivity.class.getName(), next.getComponent().getClassName());
        Activity create = Robolectric.buildActivity(CreateChannelActivity.class, next).setup().get();

        ((EditText) create.findViewById(R.id.channelName)).setText(" news ");
        shadowOf(create).clickMenuItem(1);
        SignedInApp.await(create::isFinishing);

        Intent room = shadowOf(create).getNextStartedActivity();
        String roomId = room.getStringExtra("roomId");
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null
                && "#news".equals(session.getDataHandler().getRoom(roomId, false).getState().name));
        assertTrue(session.getDataHandler().getRoom(roomId, false).getState().isChannel);
    }
}
