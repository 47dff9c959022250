package com.syvonix.finochat.finocontacts.contact.forward;

import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.confirmForward;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.enclosingRow;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.http;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.open;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.pick;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.room;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.row;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.rowIn;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.send;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardActivity;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatmessage.R;
import com.syvonix.finochatmessage.chat.ui.RoomActivity;

import org.gallarel.androidsdk.MXSession;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ForwardJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    /** The session outlives the test's application: its stream stops as the app stops it. */
    @After
    public void stopEventStream() {
        MXSession session = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
        if (session != null) session.stopEventStream();
    }

    @Test
    public void forwardToFriendWithoutRoomInvitesFirst() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Trip");
        send(session, roomId, "tickets are booked");
        RoomActivity activity = open(roomId);
        assertTrue(row(activity, "tickets are booked").performLongClick());
        pick("转发");
        Intent next = shadowOf(activity).getNextStartedActivity();
        FragmentActivity forward = Robolectric.buildActivity(ForwardActivity.class, next).setup().get();

        // 转发给联系人 opens the contact selector; it answers with Bob, who has no room with Alice yet
        enclosingRow(rowIn(forward.findViewById(android.R.id.content), "转发给联系人")).performClick();
        Intent selector = shadowOf(forward).getNextStartedActivity();
        shadowOf(forward).receiveResult(selector, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("EXTRA_RESULT_LIST", new ArrayList<>(Collections.singletonList("@bob:localhost"))));

        confirmForward(forward);

        // the friendship invite made the direct room, and the message went into it
        String direct = com.syvonix.finochat.repository.contacts.ContactsCache.Companion.get("@bob:localhost");
        SignedInApp.await(() -> {
            for (JsonElement e : http("GET", "/_matrix/client/r0/rooms/" + direct + "/messages?dir=b&limit=5",
                    session.getCredentials().accessToken, null).getAsJsonArray("chunk")) {
                JsonObject content = e.getAsJsonObject().getAsJsonObject("content");
                if (content != null && content.has("body") && "tickets are booked".equals(content.get("body").getAsString())) return true;
            }
            return false;
        });
    }
}
