package com.syvonix.finochatapp.modules.login;

import static org.junit.Assert.assertEquals;

import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatapp.modules.login.AccountJobsTest.Result;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The token jobs (jobs.md §2 A: token refresh), on a fresh sign-in: a sign-in right after another session's logout
 * waits for that session's open long poll (up to 30 s), longer than the tests wait.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        Credentials credentials = session.getHomeServerConfig().getCredentials();
        String before = credentials.accessToken;
        SignedInApp.server.accounts.revoke(before);   // the server lets the access token expire
        Result<Boolean> exists = new Result<>();
        ServiceFactory.getInstance().getAccountManager().isPasswordExists("@alice:localhost", exists);
        exists.await();
        assertEquals(null, exists.error);
        assertEquals(Boolean.TRUE, exists.data);
        assertEquals("@alice:localhost", SignedInApp.server.accounts.byToken(credentials.accessToken).userId);
    }

}
