package com.syvonix.finochatapp.modules.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatapp.modules.home.HomeActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlatformApi;
import stubserver.StubServers;

/**
 * The password login with the password encrypted by the platform's RSA key (jobs.md §2 A). Apart from AccountJobsTest:
 * a login soon after another session's logout waits for that session's open long poll, longer than the tests wait.
 */
@RunWith(RobolectricTestRunner.class)
public class RsaLoginJobsTest {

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
    public void passwordLoginEncryptsWithTheServersRsaKey() throws Exception {
        SignedInApp.grantLicence();
        platform().rsa = true;   // the deployment hands out its RSA key (the app's setting encryptPassword is on)
        platform().profile("@alice:localhost").phoneValidated = true;   // no real-name check on the way Home
        try {
            LoginActivity activity = SignedInApp.typeLogin("@alice:localhost", StubServers.DEFAULT_PASSWORD);
            SignedInApp.await(() -> {
                SignedInApp.runStartedServices();
                return shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null;
            });
            assertEquals(null, ShadowToast.getTextOfLatestToast());
            assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            platform().rsa = false;
        }
    }

    private static PlatformApi platform() {
        return SignedInApp.server.service(PlatformApi.class);
    }
}
