package com.syvonix.finochatapp.modules.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;

import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.R;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatapp.modules.home.HomeActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

/** The account jobs (jobs.md §2 A) from the login screen and the account manager, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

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
        // a device with free internal storage and its id (Robolectric resets both for each test)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e7a9b3c2f4e60");
    }

    private static LoginActivity typeLogin(String account, String password) {
        ShadowLog.stream = System.out;
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void passwordLoginReachesHome() throws Exception {
        SignedInApp.grantLicence();
        LoginActivity activity = typeLogin("@alice:localhost", StubServers.DEFAULT_PASSWORD);
        SignedInApp.await(() -> {
            SignedInApp.runStartedServices();   // the session's event stream, which the login waits on
            return activity.isFinishing() || ShadowToast.getLatestToast() != null;
        });
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ServiceFactory.getInstance().getAccountManager().isLogin());
    }

    @Test
    public void loginWithoutLicenceIsRefused() throws Exception {
        LoginActivity activity = typeLogin("@alice:localhost", StubServers.DEFAULT_PASSWORD);
        SignedInApp.await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("10000"));
        assertNotNull(activity);
    }
}
