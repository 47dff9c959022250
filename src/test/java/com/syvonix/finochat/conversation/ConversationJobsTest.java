package com.syvonix.finochat.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubserver.Homeserver;

/** The conversation list jobs (jobs.md §2 B): the first home tab, fed by the session's rooms. */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {

    private static String roomId;

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
        // Bob's room with Alice in it, and his message there
        Homeserver homeserver = Homeserver.of(SignedInApp.server);
        roomId = homeserver.createRoom("@bob:localhost", "Project", null, false, false, Collections.singletonList("@alice:localhost"));
        homeserver.join(roomId, "@alice:localhost");
        send("@bob:localhost", roomId, "hello alice");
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
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(userId));
        HttpURLConnection connection = (HttpURLConnection) new URL(SignedInApp.server.baseUrl() + "/_matrix/client/r0/rooms/"
                + roomId + "/send/m.room.message/" + System.nanoTime() + "?access_token=" + token).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"msgtype\":\"m.text\",\"body\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    /** The first view with the id whose text is the given one, or null. */
    static TextView textView(View view, int id, String text) {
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
        if (ServiceFactory.getInstance().getSessionManager().getCurrentSession() == null) {
            SignedInApp.signIn("@alice:localhost");
        }
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The conversation row of the room of that name, once the list shows it. */
    private static View row(HomeActivity home, String name) throws Exception {
        View root = home.getWindow().getDecorView();
        SignedInApp.await(() -> textView(root, R.id.tv_name, name) != null);
        View row = (View) textView(root, R.id.tv_name, name).getParent();
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void listShowsTheRoomWithItsLastMessage() throws Exception {
        View item = row(home(), "Project");
        SignedInApp.await(() -> ((TextView) item.findViewById(R.id.tv_message)).getText().toString().contains("hello alice"));
        assertNotNull(item);
    }

    @Test
    public void tappingARowOpensTheChat() throws Exception {
        HomeActivity home = home();
        row(home, "Project").performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", next.getComponent().getClassName());
    }

    @Test
    public void pinningAChatFromItsMenuMarksItAsFavourite() throws Exception {
        HomeActivity home = home();
        row(home, "Pinned").performLongClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.rl_favourite_chat).performClick();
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
        assertNotNull(textView(root, R.id.tv_name, "Project"));
    }
}
