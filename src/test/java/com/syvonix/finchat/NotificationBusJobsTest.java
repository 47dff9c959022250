/*
 * Tests the notification bus from the host side. After Alice signs in, an observer is registered
 * under the "fino.logout" key. The test then clicks the settings screen's logout button and
 * accepts the confirmation dialog. It expects the observer's map to carry that settings activity,
 * and the current session to become null. The main looper is idled between clicks because
 * Robolectric keeps posted UI work queued until then.
 */
package com.syvonix.finchat;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.syvonix.finochat.mine.R;
import com.syvonix.finochat.mine.view.SettingActivity;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.sdk.INotificationManager;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.SignedInApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The host observes the SDK's events by key (INotificationManager): signing out in the settings sends "fino.logout". */
@RunWith(RobolectricTestRunner.class)
public class NotificationBusJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void signingOutTellsTheHostsLogoutObserver() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        AtomicReference<Map<String, Object>> event = new AtomicReference<>();
        // The observer keeps only the map and ignores its key argument, and each later
        // notification overwrites the one before.
        INotificationManager.Observer observer = (key, map) -> event.set(map);
        FinoChatClient.getInstance().getNotificationManager().addObserver("fino.logout", observer);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        // Lets the click's queued work run, so the confirmation dialog exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // assertSame demands the very activity instance that was clicked, not just an equal one.
        assertSame(settings, (Activity) event.get().get("activity"));
        // The session ends asynchronously, so it is polled for null before the final assert.
        SignedInApp.await(() -> ServiceFactory.getInstance().getSessionManager().getCurrentSession() == null);
        assertNull(ServiceFactory.getInstance().getSessionManager().getCurrentSession());
    }
}
