/*
 * Tests the room manager end to end against local test servers. Alice signs in and creates a room
 * that invites Bob, and the test waits until Bob's invite shows in the room state. It then sends a
 * text message and waits for the server's echo in the session store. Results arrive
 * asynchronously, so callbacks and store reads are joined through AtomicReferences and
 * SignedInApp.await polling.
 */
package com.syvonix.finchat;

import static org.junit.Assert.assertEquals;

import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.sdk.IChatRoomManager;
import com.syvonix.finochatapp.SignedInApp;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.data.Room;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.RoomMember;
import org.gallarel.androidsdk.rest.model.message.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** The host's API for rooms (FinoChatClient.chatRoomManager()): create a room with members, send a message into it. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomManagerJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // The servers run for the whole class and are stopped only after its last test.
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void createRoomWithMemberAndSendMessage() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        IChatRoomManager rooms = FinoChatClient.getInstance().chatRoomManager();
        AtomicReference<String> roomId = new AtomicReference<>();
        // Only onSuccess is overridden, so a failed creation leaves roomId null and the wait that
        // follows is never satisfied.
        rooms.createRoom("Plans", Collections.singletonList("@bob:localhost"), new SimpleApiCallback<String>() {
            @Override
            public void onSuccess(String id) {
                roomId.set(id);
            }
        });
        SignedInApp.await(() -> roomId.get() != null);
        Room room = rooms.getRoom(roomId.get());
        // The invite reaches the client asynchronously, so the room state is polled until Bob's
        // membership reads invite instead of being checked once.
        SignedInApp.await(() -> {
            RoomMember bob = room.getState().getMember("@bob:localhost");
            return bob != null && RoomMember.MEMBERSHIP_INVITE.equals(bob.membership);
        });

        Message message = new Message();
        message.msgtype = Message.MSGTYPE_TEXT;
        message.body = "hello bob";
        rooms.sendMessage(room, message);
        // the server's echo through the event stream: the sent event with the id the server gave it
        AtomicReference<Event> sent = new AtomicReference<>();
        SignedInApp.await(() -> {
            for (Event event : session.getDataHandler().getStore().getRoomMessages(roomId.get())) {
                // An event counts only if it is a message, reports isSent, and has an id that does
                // not begin with the room id. When several events match, the last one in the store
                // wins.
                if (Event.EVENT_TYPE_MESSAGE.equals(event.getType()) && event.isSent() && !event.eventId.startsWith(roomId.get())) {
                    sent.set(event);
                }
            }
            return sent.get() != null;
        });
        // The content is raw JSON, so the body is read through Gson rather than as a typed
        // Message.
        assertEquals("hello bob", sent.get().getContent().getAsJsonObject().get("body").getAsString());
    }
}
