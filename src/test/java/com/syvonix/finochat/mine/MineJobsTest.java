package com.syvonix.finochat.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import android.widget.EditText;
import android.widget.TextView;

import com.syvonix.finochat.mine.view.ChangePwdActivity;
import com.syvonix.finochat.mine.view.DeviceManageActivity;
import com.syvonix.finochat.mine.view.DisplayNameActivity;
import com.syvonix.finochat.mine.view.SettingActivity;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatapp.modules.home.HomeActivity;

import org.gallarel.androidsdk.MXSession;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.Accounts;
import stubserver.StubServers;

/** The mine tab and settings jobs (jobs.md §2 M). Alice signs in once; logout, which ends the session, runs last. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MineJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Before
    public void device() {
        // the device's id (Robolectric resets it for each test)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e7a9b3c2f4e60");
    }

    /** Alice signed in (the app keeps its session across the tests of a class until one logs out). */
    private static void signedIn() throws Exception {
        if (ServiceFactory.getInstance().getSessionManager().getCurrentSession() == null) {
            SignedInApp.signIn("@alice:localhost");
        }
    }

    private static ChangePwdActivity changePassword(String old, String password) {
        ChangePwdActivity activity = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.old_pwd_input)).setText(old);
        ((EditText) activity.findViewById(R.id.new_pwd_input)).setText(password);
        ((EditText) activity.findViewById(R.id.confirm_pwd_input)).setText(password);
        activity.findViewById(R.id.bt_confirm).performClick();
        return activity;
    }

    @Test
    public void homeMineTabShowsTheNameAndOpensSettings() throws Exception {
        signedIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView name = home.findViewById(R.id.displayNameText);
        SignedInApp.await(() -> "Alice".contentEquals(name.getText()));
        home.findViewById(R.id.settingsContainer).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logoutFromSettingsEndsTheSession() throws Exception {
        signedIn();
        MXSession session = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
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

    @Test
    public void changePasswordAndTheWrongOldPasswordTip() throws Exception {
        signedIn();
        ChangePwdActivity wrong = changePassword("wrong-old", "NewPass1");
        TextView tips = wrong.findViewById(R.id.tipsView);
        SignedInApp.await(() -> tips.getVisibility() == View.VISIBLE);
        assertEquals("原密码错误", tips.getText().toString());

        ChangePwdActivity right = changePassword(StubServers.DEFAULT_PASSWORD, "NewPass1");
        SignedInApp.await(right::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        Accounts.Account alice = SignedInApp.server.accounts.get("@alice:localhost");
        assertEquals("NewPass1", alice.password);
        alice.password = StubServers.DEFAULT_PASSWORD;   // the other tests sign in with the seed password
    }

    @Test
    public void changeTheNickname() throws Exception {
        signedIn();
        DisplayNameActivity activity = Robolectric.buildActivity(DisplayNameActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.displayName)).setText("Alice Liddell");
        shadowOf(activity).clickMenuItem(R.id.complete);
        SignedInApp.await(activity::isFinishing);
        Accounts.Account alice = SignedInApp.server.accounts.get("@alice:localhost");
        assertEquals("Alice Liddell", alice.displayName);
        alice.displayName = "Alice";
    }
}
