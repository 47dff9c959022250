/*
 * Robolectric tests drive one room's history search against stub servers that are started once for
 * the whole class. The class setup seeds a single room, where Bob writes to Alice, with a text
 * message, a link carrying page info and an image. Each test signs in as Alice, opens
 * SearchActivity through its Companion starter and builds that screen from the captured intent. It
 * then taps a filter or types a word and checks the class of the next started activity. Every test
 * shares roomId and eventId, and the file test adds a message to that room, which tests running
 * after it also see.
 */
package com.syvonix.finochatmessage.search;

import static com.syvonix.finochatapp.SignedInApp.awaitRow;
import static com.syvonix.finochatapp.SignedInApp.shows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatmessage.chat.ui.ImageAndVideoActivity;
import com.syvonix.finochatmessage.chat.ui.ImageVideoViewerActivity;
import com.syvonix.finochatmessage.detail.view.RoomMemberMessagesSearchingActivity;
import com.syvonix.finochatmessage.detail.view.RoomMembersActivity;
import com.syvonix.finochatmessage.search.view.SearchDateActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.MatrixApi;

/** Searching one room's history (jobs G, "search chat history in a room"): its filters by date, link, member and media. */
@RunWith(RobolectricTestRunner.class)
public class RoomSearchJobsTest {

    /**
     * Set once in startServers and read by every test, so all tests search the same room.
     */
    private static String roomId;
    /**
     * Id of the text message, the first one sent to the room; the date test expects the room to
     * open at it.
     */
    private static String eventId;

    /**
     * Runs once before any test, so the seeded messages are shared by all tests rather than
     * rebuilt for each.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
        MatrixApi matrix = SignedInApp.server.service(MatrixApi.class);
        // Bob creates the room and invites Alice, and the next line has her join, so she can
        // search it once signed in.
        roomId = matrix.createRoom("@bob:localhost", "Bond desk", null, false, false, Collections.singletonList("@alice:localhost"));
        matrix.join(roomId, "@alice:localhost");
        // The first message sent, which makes it the earliest of the day's messages.
        eventId = matrix.sendMessage(roomId, "@bob:localhost", SignedInApp.text("the quarterly coupon schedule"));
        // A link message whose info title, "Rates board", is the text the link test waits for in
        // the result list.
        JsonObject link = new JsonObject();
        link.addProperty("msgtype", "m.url");
        link.addProperty("body", "https://bonds.example/rates");
        JsonObject page = new JsonObject();
        page.addProperty("title", "Rates board");
        page.addProperty("url", "https://bonds.example/rates");
        page.addProperty("domain", "bonds.example");
        link.add("info", page);
        matrix.sendMessage(roomId, "@bob:localhost", link);
        // An image with an info block of size and dimensions, giving the media screen at least one
        // cell to tap.
        JsonObject image = new JsonObject();
        image.addProperty("msgtype", "m.image");
        image.addProperty("body", "curve.png");
        image.addProperty("url", "mxc://localhost/curve");
        JsonObject picture = new JsonObject();
        picture.addProperty("mimetype", "image/png");
        picture.addProperty("size", 2048);
        picture.addProperty("w", 200);
        picture.addProperty("h", 120);
        image.add("info", picture);
        matrix.sendMessage(roomId, "@bob:localhost", image);
    }

    /**
     * Runs once after all tests have finished.
     */
    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    /** Opens the search of the room's history from its starter, with the filter the caller names (or none). */
    private static Activity openRoomSearch(String filter) throws Exception {
        // Sign in first, because the screens built below query the server as the signed-in user.
        SignedInApp.signIn("@alice:localhost");
        // A bare host activity only supplies a context, so that its shadow records the intent the
        // starter fires.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        com.syvonix.finochatmessage.search.view.SearchActivity.Companion.start(host, roomId, false, filter);
        // Robolectric does not launch the started activity, so the intent is captured here and
        // built with setup(), which runs it to resumed.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(com.syvonix.finochatmessage.search.view.SearchActivity.class, intent).setup().get();
    }

    /** Taps the room search's filter of the given title and returns the screen it opens. */
    private static Intent tapFilter(Activity search, int title) throws Exception {
        // awaitRow waits until the filter list shows a row with the given title.
        View filter = awaitRow(search, com.syvonix.finochatmessage.R.id.rv_filters, search.getString(title));
        filter.performClick();
        // Idle the main looper so any work posted by the click runs before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started; callers then fail at getComponent.
        return shadowOf(search).getNextStartedActivity();
    }

    @Test
    public void searchingARoomByDateOpensTheRoomAtTheDaysFirstMessage() throws Exception {
        Activity search = openRoomSearch(null);
        Intent intent = tapFilter(search, com.syvonix.finochatmessage.R.string.fino_message_search_date);
        assertEquals(SearchDateActivity.class.getName(), intent.getComponent().getClassName());
        Activity dates = Robolectric.buildActivity(SearchDateActivity.class, intent).setup().get();

        // The calendar cell is found by today's day of the month as text, for example "7" on the
        // seventh.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // This finds the calendar row holding that number; textView then narrows it to the exact
        // cell.
        View day = awaitRow(dates, com.syvonix.finochatmessage.R.id.rv_calendar, today);
        AtomicReference<View> cell = new AtomicReference<>();
        // Retried because a cell only matches once it is shown, that is, after layout.
        SignedInApp.await(() -> {
            cell.set(textView((ViewGroup) day, today));
            return cell.get() != null;
        });
        // The walk climbs from the text to the first ancestor that has a click listener, and stops
        // at the top view if there is none.
        View clickable = cell.get();
        while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
        clickable.performClick();
        Intent room = shadowOf(dates).getNextStartedActivity();
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", room.getComponent().getClassName());
        // The day's first message is the text message sent first in startServers.
        assertEquals(eventId, room.getStringExtra("eventId"));
    }

    @Test
    public void aRoomsLinksAreListedAndOpenInTheWebView() throws Exception {
        // Passing "url" opens the search already filtered to links, so no filter row is tapped.
        Activity search = openRoomSearch("url");
        View row = awaitRow(search, com.syvonix.finochatmessage.R.id.rv_search_result, "Rates board");
        row.performClick();
        Intent web = shadowOf(search).getNextStartedActivity();
        assertEquals("com.syvonix.finochat.modules.common.WebViewActivity", web.getComponent().getClassName());
        // The web screen gets the link's url through EXTRA_URL.
        assertEquals("https://bonds.example/rates", web.getStringExtra("EXTRA_URL"));
    }

    @Test
    public void searchingARoomByMemberListsTheMembersAndOpensOnesMessages() throws Exception {
        Activity search = openRoomSearch(null);
        Intent intent = tapFilter(search, com.syvonix.finochatmessage.R.string.fino_message_search_group_member);
        assertEquals(RoomMembersActivity.class.getName(), intent.getComponent().getClassName());
        Activity members = Robolectric.buildActivity(RoomMembersActivity.class, intent).setup().get();

        AtomicReference<View> row = new AtomicReference<>();
        // Each pass lays out the whole window again, so rows that arrive later are measured before
        // being searched.
        SignedInApp.await(() -> {
            View root = members.getWindow().getDecorView();
            SignedInApp.layOut(root);
            row.set(textView((ViewGroup) root, "Bob"));
            return row.get() != null;
        });
        View clickable = row.get();
        while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
        clickable.performClick();
        Intent messages = shadowOf(members).getNextStartedActivity();
        assertEquals(RoomMemberMessagesSearchingActivity.class.getName(), messages.getComponent().getClassName());
    }

    /** The text view under the view that shows exactly the text. */
    private static TextView textView(ViewGroup view, String text) {
        // Depth-first search in child order, where the first match wins. A match must be shown,
        // which skips hidden views with the same text. Returns null when nothing matches.
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text) && child.isShown()) return (TextView) child;
            if (child instanceof ViewGroup) {
                TextView found = textView((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aRoomsImagesAndVideosAreShownAndOpenInTheViewer() throws Exception {
        Activity search = openRoomSearch(null);
        Intent intent = tapFilter(search, com.syvonix.finochatmessage.R.string.fc_image_and_video);
        assertEquals(ImageAndVideoActivity.class.getName(), intent.getComponent().getClassName());
        Activity media = Robolectric.buildActivity(ImageAndVideoActivity.class, intent).setup().get();

        ViewGroup list = media.findViewById(com.syvonix.finochatmessage.R.id.rvList);
        // Re-lays out the list on each pass until it has at least two children, because the child
        // at index 1 is tapped.
        SignedInApp.await(() -> {
            SignedInApp.layOut(list);
            return list.getChildCount() >= 2;
        });
        clickable(list.getChildAt(1)).performClick();
        AtomicReference<Intent> viewer = new AtomicReference<>();
        // The next started intent is polled, since the viewer may start only after the click's
        // posted work has run.
        SignedInApp.await(() -> {
            viewer.set(shadowOf(media).getNextStartedActivity());
            return viewer.get() != null;
        });
        assertEquals(ImageVideoViewerActivity.class.getName(), viewer.get().getComponent().getClassName());

        // a later page adds to a month whose row is full: its picture starts the next row
        java.lang.reflect.Method page = null;
        // Finds the method by name prefix through reflection and keeps the last match; if none is
        // found, page stays null and invoke throws.
        for (java.lang.reflect.Method m : ImageAndVideoActivity.class.getDeclaredMethods()) {
            if (m.getName().startsWith("dealSearchResponse")) page = m;
        }
        // Three March pictures fill the month; the item count taken after this page is the base
        // for the next check.
        page.invoke(media, olderMedia(PICTURE, "$march1", "$march2", "$march3"));
        int cells = ((androidx.recyclerview.widget.RecyclerView) list).getAdapter().getItemCount();
        page.invoke(media, olderMedia(PICTURE, "$march4"));
        assertEquals(cells + 4, ((androidx.recyclerview.widget.RecyclerView) list).getAdapter().getItemCount());

        // media without an info block or a plain url open too: a picture and an encrypted video in the viewer,
        // a picture behind the security wall (flag 2) in the secure viewer
        page.invoke(media, olderMedia("{\"msgtype\":\"m.video\",\"body\":\"old.mp4\",\"file\":{\"url\":\"mxc://localhost/oldvideo\"}}", "$march5"));
        // Flag 2 marks the picture that must open in the secure viewer.
        page.invoke(media, olderMedia("{\"msgtype\":\"m.image\",\"body\":\"wall.png\",\"url\":\"mxc://localhost/wall\",\"flag\":2}", "$march6"));
        // $march1 is a picture built from PICTURE, so it has no info block.
        cell(list, "$march1").performClick();
        SignedInApp.await(() -> {
            viewer.set(shadowOf(media).getNextStartedActivity());
            return viewer.get() != null;
        });
        assertEquals(ImageVideoViewerActivity.class.getName(), viewer.get().getComponent().getClassName());
        // No wait here: the secure viewer's intent is expected to be recorded right after the
        // click.
        cell(list, "$march6").performClick();
        assertEquals(com.syvonix.finochatmessage.chat.ui.SecurityViewerActivity.class.getName(),
                shadowOf(media).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Picture content with a plain url but no info block, reused by several March pages.
     */
    private static final String PICTURE = "{\"msgtype\":\"m.image\",\"body\":\"old.png\",\"url\":\"mxc://localhost/old\"}";

    /** The cell of a media event in the laid-out list. */
    private static View cell(ViewGroup list, String eventId) throws Exception {
        androidx.recyclerview.widget.RecyclerView recycler = (androidx.recyclerview.widget.RecyclerView) list;
        // Reads the adapter's private "models" list by reflection; an entry's index there is taken
        // as its adapter position.
        java.lang.reflect.Field models = recycler.getAdapter().getClass().getDeclaredField("models");
        models.setAccessible(true);
        List<?> cells = (List<?>) models.get(recycler.getAdapter());
        int position = 0;
        while (!((com.syvonix.finochatmessage.model.BaseImageAndVideoModel) cells.get(position)).getId().equals(eventId)) position++;
        // Lay out first, because findViewHolderForAdapterPosition returns null for a position that
        // has not been laid out.
        SignedInApp.layOut(list);
        return clickable(recycler.findViewHolderForAdapterPosition(position).itemView);
    }

    /** A page of the room's media search: media of the given content sent in March 2020. */
    private static org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse olderMedia(String content, String... eventIds) {
        // Every event gets the same time, noon on 15 March 2020 in the local zone; this set call
        // leaves seconds and milliseconds at their current values.
        Calendar march = Calendar.getInstance();
        march.set(2020, Calendar.MARCH, 15, 12, 0);
        org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse page = new org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse();
        page.searchCategories = new org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse.SearchCategories();
        page.searchCategories.roomEvents = new org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse.RoomEvents();
        page.searchCategories.roomEvents.results = new java.util.ArrayList<>();
        for (String eventId : eventIds) {
            org.gallarel.androidsdk.rest.model.Event event = new org.gallarel.androidsdk.rest.model.Event();
            event.eventId = eventId;
            event.type = "m.room.message";
            event.originServerTs = march.getTimeInMillis();
            // The content is parsed again for each event, so no two events share one JsonElement.
            event.content = com.google.gson.JsonParser.parseString(content);
            page.searchCategories.roomEvents.results.add(event);
        }
        return page;
    }

    @Test
    public void searchingARoomForAWordItDoesNotHoldSaysSo() throws Exception {
        Activity search = openRoomSearch(null);
        ((EditText) search.findViewById(com.syvonix.finochatmessage.R.id.edt_search)).setText("zebra");

        // The expected message is the resource string formatted with the query word.
        String none = search.getString(com.syvonix.finochatmessage.R.string.find_no_relative_results, "zebra");
        // The test never submits the query, so this passes only if the screen searches as the text
        // changes.
        SignedInApp.await(() -> shows(search.getWindow().getDecorView(), none));
    }

    /** The view under the view (or itself) that listens to clicks. */
    private static View clickable(View view) {
        // Checks the view itself first, then its children depth-first; returns null if no view
        // listens to clicks.
        if (view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void searchingARoomByFileListsItsFiles() throws Exception {
        JsonObject file = new JsonObject();
        file.addProperty("msgtype", "m.file");
        file.addProperty("body", "term-sheet.pdf");
        file.addProperty("url", "mxc://localhost/term-sheet");
        JsonObject info = new JsonObject();
        info.addProperty("size", 8192);
        info.addProperty("mimetype", "application/pdf");
        file.add("info", info);
        // The file is sent to the shared room before the search opens, so it is part of the
        // history that gets searched.
        SignedInApp.server.service(MatrixApi.class).sendMessage(roomId, "@bob:localhost", file);
        Activity search = openRoomSearch(null);
        View filter = awaitRow(search, com.syvonix.finochatmessage.R.id.rv_filters, search.getString(com.syvonix.finochatmessage.R.string.fino_message_search_file));
        filter.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        awaitRow(search, com.syvonix.finochatmessage.R.id.rv_search_result, "term-sheet");
    }
}
