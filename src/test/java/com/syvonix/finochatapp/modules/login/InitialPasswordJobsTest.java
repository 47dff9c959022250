package com.syvonix.finochatapp.modules.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.syvonix.finochat.components.app.TaskManager;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.R;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatapp.modules.login.AccountJobsTest.Result;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PlatformApi;
import stubserver.StubServers;

/**
 * The account's initial password, told after the login (jobs.md §2 A). Apart from AccountJobsTest: a login soon after
 * another session's logout waits for that session's open long poll, longer than the tests wait.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialPasswordJobsTest {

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
        SignedInApp.device();
    }

    @After
    public void logout() {
        SignedInApp.logOut();
    }

    @Test
    public void anInitialPasswordIsToldAfterTheLogin() throws Exception {
        SignedInApp.grantLicence();
        TaskManager.INSTANCE.init(RuntimeEnvironment.getApplication());   // the SDK's start tracks the activity in front
        platform().profile("@alice:localhost").initialPass = true;
        try {
            // a host's own screen (no screen of the SDK) logs in through the SDK
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Result<Object> login = new Result<>();
            ServiceFactory.getInstance().getAccountManager().login("@alice:localhost", StubServers.DEFAULT_PASSWORD, login);
            SignedInApp.await(() -> {
                SignedInApp.runStartedServices();
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            });
            assertEquals(null, login.error);
            assertEquals(host.getString(R.string.initial_password_change),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            platform().profile("@alice:localhost").initialPass = false;
        }
    }

    private static PlatformApi platform() {
        return SignedInApp.server.service(PlatformApi.class);
    }
}
