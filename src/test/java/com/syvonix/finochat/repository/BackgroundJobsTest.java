/*
 * Robolectric tests that bring up a signed-in app process against stub servers and check the app's
 * background work. They cover presence reports on backgrounding, unread badge counts, the event
 * stream's foreground notification, message notifications that clear when their room opens, push
 * alias reports and statistics uploads. The servers start once per class and every test shares
 * them, along with the platform stub's reports list. Each test starts a fresh process with
 * SignedInApp.newProcess and then signs in. Most tests then wait on server or app state with
 * SignedInApp.await rather than asserting at once.
 */
package com.syvonix.finochat.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.syvonix.finchat.SdkManagersJobsTest;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.services.EventStreamService;
import com.syvonix.finochat.services.IBadgeManager;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.SignedInApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import stubserver.Homeserver;
import stubserver.MatrixApi;

/** The background work (jobs.md §2 R): the event stream service, foreground/background reports, badge counts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * The servers start once for the whole class, so each test's new process talks to the same
     * homeserver and platform stub.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    private static MatrixApi homeserver() {
        // The cast gives the Matrix-side view of the shared server, fetched again on each call.
        return (MatrixApi) Homeserver.of(SignedInApp.server);
    }

    @Test
    public void goingToTheBackgroundIsReportedToTheHomeserver() throws Exception {
        SignedInApp.newProcess();
        SignedInApp.signIn("@alice:localhost");
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Waiting for "online" first means the "unavailable" seen later can only come from the
        // screen leaving the foreground, not from a state that was there before.
        SignedInApp.await(() -> "online".equals(homeserver().presence("@alice:localhost")));

        // Pause then stop follows the order Android uses when the only screen goes to the
        // background.
        screen.pause().stop();
        SignedInApp.await(() -> "unavailable".equals(homeserver().presence("@alice:localhost")));
        assertEquals("unavailable", homeserver().presence("@alice:localhost"));
    }

    @Test
    public void badgeCountsTheUnreadMessagesOfTheRooms() throws Exception {
        // Bob creates the room and invites Alice, and she joins before the new process starts, so
        // the room is already part of her first sync.
        String roomId = homeserver().createRoom("@bob:localhost", "Team", null, false, false,
                Collections.singletonList("@alice:localhost"));
        homeserver().join(roomId, "@alice:localhost");
        SignedInApp.newProcess();
        SignedInApp.signIn("@alice:localhost");
        IBadgeManager badges = FinoChatClient.getInstance().getBadgeManager();
        // The count must start at zero, so the 1 awaited below can only come from Bob's single
        // message.
        assertEquals(0, badges.getUnReadMessageCount());
        homeserver().sendEvent(roomId, "@bob:localhost", "m.room.message", SignedInApp.text("standup in 5"));
        SignedInApp.await(() -> badges.getUnReadMessageCount() == 1);
    }

    @Test
    public void eventStreamRunsAsAForegroundServiceWithItsNotification() throws Exception {
        SignedInApp.newProcess();
        SignedInApp.signIn("@alice:localhost");
        EventStreamService service = EventStreamService.getInstance();
        // The shadow hands back the notification last passed to startForeground, and its title
        // must be the app name.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(RuntimeEnvironment.getApplication().getString(com.syvonix.finochatapp.R.string.app_name),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(EventStreamService.isStopped());
    }
    @Test
    public void aMessageInTheBackgroundIsNotifiedUntilItsRoomIsOpened() throws Exception {
        String roomId = homeserver().createRoom("@bob:localhost", "Lunch", null, false, false,
                Collections.singletonList("@alice:localhost"));
        homeserver().join(roomId, "@alice:localhost");
        SignedInApp.newProcess();
        SignedInApp.signIn("@alice:localhost");   // no screen of the app is started: it is in the background
        homeserver().sendEvent(roomId, "@bob:localhost", "m.room.message", SignedInApp.text("pizza at noon"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The list keeps only tagged notifications, so the event stream's own notification never
        // adds to this count of one.
        SignedInApp.await(() -> messageNotifications(manager).size() == 1);
        Notification notification = messageNotifications(manager).get(0).getNotification();
        assertEquals("Lunch", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is read as a CharSequence, so any styled text is flattened before it is
        // compared.
        assertEquals("Bob: pizza at noon", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // its tap opens the room (through the app's link), which takes the notification away
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The router activity is built with the tapped intent exactly as the notification saved
        // it, standing in for the user's tap.
        Activity router = Robolectric.buildActivity(com.syvonix.finochat.modules.common.RouterActivity.class, tap).setup().get();
        // Routing may start the room screen later, so the test waits until a started activity is
        // queued before taking it.
        SignedInApp.await(() -> shadowOf(router).peekNextStartedActivity() != null);
        Intent room = shadowOf(router).getNextStartedActivity();
        assertEquals(roomId, room.getStringExtra("roomId"));
        // setup() takes the room screen through create, start and resume, and the notification
        // must be gone once it has run.
        Robolectric.buildActivity(com.syvonix.finochatmessage.chat.ui.RoomActivity.class, room).setup();
        assertEquals(0, messageNotifications(manager).size());
    }

    /** The notifications shown beside the event stream's own. */
    private static java.util.List<android.service.notification.StatusBarNotification> messageNotifications(NotificationManager manager) {
        // A notification without a tag counts as the event stream's own, and every tagged one
        // counts as a message. With the service notification and one message showing, the list has
        // one entry.
        java.util.List<android.service.notification.StatusBarNotification> shown = new java.util.ArrayList<>();
        for (android.service.notification.StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getTag() != null) shown.add(notification);
        }
        return shown;
    }

    @Test
    public void comingToTheForegroundReportsThePushAliasAsActive() throws Exception {
        SignedInApp.newProcess();
        SignedInApp.signIn("@alice:localhost");
        java.util.List<com.google.gson.JsonElement> reports = SignedInApp.server.service(stubserver.PlatformApi.class).reports;
        // Clearing the list before the screen starts means only reports sent on coming to the
        // foreground can match.
        reports.clear();
        Robolectric.buildActivity(Activity.class).setup();
        String alias = com.syvonix.finochat.utils.JpushUtil.INSTANCE.getPushAlias();
        SignedInApp.await(() -> {
            for (com.google.gson.JsonElement report : reports) {
                JsonObject json = report.getAsJsonObject();
                // A matching report carries the current alias under "alia", status 0 and Alice's
                // user id, and the wait passes once any one report matches.
                if (json.has("alia") && alias.equals(json.get("alia").getAsString()) && json.get("status").getAsInt() == 0
                        && "@alice:localhost".equals(json.get("userId").getAsString())) return true;
            }
            return false;
        });
    }
    @Test
    public void statisticsAreUploadedOnTheirOwnFromTheLoginScreenOn() throws Exception {
        stubserver.PlatformApi platform = SignedInApp.server.service(stubserver.PlatformApi.class);
        java.util.List<com.google.gson.JsonElement> reports = platform.reports;
        // This setting is shared by every process, so changing it here also affects the processes
        // this test starts.
        com.syvonix.finochat.sdk.AppConfig.Setting setting = ServiceFactory.getInstance().getOptions().defaultConfig.setting;
        setting.apmUploadInterval = 0;   // the host's app config uploads whenever something is counted
        try {
            SignedInApp.newProcess();
            SignedInApp.device();
            SignedInApp.grantLicence();
            // Reports from device setup and the licence grant are dropped, so the next upload has
            // to come from the code request.
            reports.clear();
            // on the login screen, asking for a code is the first API call: its upload goes before any login
            SignedInApp.askSmsCode("13800000001");
            SignedInApp.await(() -> uploaded(reports, "api_count"));

            SignedInApp.signIn("@alice:localhost");
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            // a click counted while an upload is on its way is kept for the next upload
            platform.reportGate = new java.util.concurrent.CountDownLatch(1);
            try {
                reports.clear();
                // an API call: counted, and its upload is held on its way
                com.syvonix.finochat.rest.RetrofitUtil.apiService().isMultiTenant().subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(r -> { }, e -> { });
                SignedInApp.await(() -> uploaded(reports, "api_count"));
                FinoChatClient.getInstance().chatUIManager().startSearch(screen);
                // The pause gives the search click time to be counted while the earlier upload is
                // still held.
                Thread.sleep(500);
            } finally {
                // Releasing the gate in finally means a failed wait cannot leave the stub blocked,
                // and clearing it to null lets later uploads through.
                platform.reportGate.countDown();
                platform.reportGate = null;
            }
            // After the release, the click has to turn up in an upload of its own.
            SignedInApp.await(() -> uploaded(reports, "msg_search_icon"));
        } finally {
            // The upload interval goes back to 86400 even when the test fails, so later tests no
            // longer upload on every count.
            setting.apmUploadInterval = 86400;
        }
    }

    /** Whether a statistics upload (app, device, user, stats, events) holding the name has reached the server. */
    private static boolean uploaded(java.util.List<com.google.gson.JsonElement> reports, String name) {
        // Any JSON object with a "stats" key matches if its serialised text holds the name
        // anywhere, as a key or as a value, and reports that are not objects are skipped.
        for (com.google.gson.JsonElement report : reports) {
            if (report.isJsonObject() && report.getAsJsonObject().has("stats") && report.toString().contains(name)) return true;
        }
        return false;
    }
}
