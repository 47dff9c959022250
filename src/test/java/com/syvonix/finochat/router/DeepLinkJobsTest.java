/*
 * Checks that links reach the app's screens once a session is signed in. A room link of the
 * qmessages scheme must resolve through the manifest to RouterActivity, which then starts the room
 * screen with the room id and finishes. Links passed straight to FinoRouter.INSTANCE.navigate lead
 * to a netdisk share screen, to the launcher for an unknown path, or to the web view for a plain
 * https page.
 */
package com.syvonix.finochat.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.syvonix.finochat.modules.common.RouterActivity;
import com.syvonix.finochatapp.SignedInApp;

import org.gallarel.androidsdk.MXSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.MatrixApi;

/** A link of the app's scheme opens the app's screen it names, once the user is signed in. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobsTest {

    /**
     * Runs before any test builds the Application, so the app reads the server URLs set by
     * startServers.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void roomLinkOpensTheRoom() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = SignedInApp.server.service(MatrixApi.class)
                .createRoom("@alice:localhost", "Plans", null, false, false, Collections.emptyList());
        // The room is made on the server, so the test waits until the session's sync has brought
        // it in before the link is opened.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null);

        // BROWSABLE is added because a link opened from a browser carries it, and an intent filter
        // without that category would not match it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("qmessages://chat/room/" + roomId))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<String> targets = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0)) {
            targets.add(info.activityInfo.name);
        }
        // Resolving through the package manager tests the manifest's intent filter, not just the
        // activity; the list of matches is the failure message.
        assertTrue(targets.toString(), targets.contains(RouterActivity.class.getName()));

        // Making the intent explicit lets Robolectric build RouterActivity with the same data and
        // category.
        link.setClassName(RuntimeEnvironment.getApplication(), RouterActivity.class.getName());
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class, link).setup().get();
        AtomicReference<Intent> next = new AtomicReference<>();
        // The room screen can start after setup returns, so the main looper is run until a start
        // is recorded.
        SignedInApp.await(() -> {
            next.set(shadowOf(router).getNextStartedActivity());
            return next.get() != null;
        });
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", next.get().getComponent().getClassName());
        // The extras are compared as one string, so this only checks that the room id appears
        // somewhere in them.
        assertTrue(String.valueOf(next.get().getExtras()), String.valueOf(next.get().getExtras()).contains(roomId));
        assertTrue(router.isFinishing());
    }

    @Test
    public void otherLinkKindsOpenTheirScreens() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();

        // The query value, disk-7, must arrive as EXTRA_NETDISK_ID on the started share screen.
        assertTrue(FinoRouter.INSTANCE.navigate(activity, "fino://swan/native/shareNetdisk?netdiskId=disk-7", null));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith(".SharedDetailActivity"));
        assertEquals("disk-7", next.getStringExtra("EXTRA_NETDISK_ID"));

        // a path the app doesn't know restarts the app at its launcher
        assertTrue(FinoRouter.INSTANCE.navigate(activity, "finchat://no/such/page", null));
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The expected target is the package's own launch component, and CLEAR_TASK shows the task
        // is restarted rather than stacked.
        assertEquals(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).getComponent(), next.getComponent());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // any other web link opens in the app's web view
        String page = "https://news.example/today.html";
        // For a web page navigate returns false, yet a web view start still follows, possibly
        // later, hence the wait below.
        assertFalse(FinoRouter.INSTANCE.navigate(activity, page, null));
        AtomicReference<Intent> web = new AtomicReference<>();
        SignedInApp.await(() -> {
            web.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return web.get() != null;
        });
        assertEquals("com.syvonix.finochat.modules.common.WebViewActivity", web.get().getComponent().getClassName());
        assertEquals(page, web.get().getStringExtra("EXTRA_URL"));
    }
}
