package com.syvonix.finochat.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.syvonix.finochat.mine.view.SettingActivity;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatapp.modules.home.HomeActivity;

import org.gallarel.androidsdk.MXSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The mine tab and settings jobs (jobs.md §2 M). */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void mineTabShowsTheNameAndOpensSettings() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView name = home.findViewById(R.id.displayNameText);
        SignedInApp.await(() -> "Alice".contentEquals(name.getText()));
        home.findViewById(R.id.settingsContainer).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logoutFromSettingsEndsTheSession() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String token = session.getCredentials().accessToken;
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedInApp.await(() -> SignedInApp.server.accounts.byToken(token) == null);
        assertFalse(ServiceFactory.getInstance().getAccountManager().isLogin());
        assertNull(ServiceFactory.getInstance().getSessionManager().getCurrentSession());
    }
}
