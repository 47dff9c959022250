package com.syvonix.finochatapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.syvonix.finchat.SessionManagerImpl;
import com.syvonix.finochat.services.ServiceFactory;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.client.LoginRestClient;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.rest.model.login.LoginUser;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;
import stubserver.StubServers;

/**
 * The host's part for the job tests: the stand-in servers on a free port, the settings that point the app at them
 * and a device with free storage (call {@link #startServers} from @BeforeClass, before Robolectric makes the
 * Application); then a seed user's login, stored and started the way the app starts a stored login
 * (SessionManagerImpl.initSession). The tests begin behind the licence check, which the stand-in licence server
 * always refuses.
 */
public final class SignedInApp {

    public static StubServer server;

    private SignedInApp() {
    }

    public static void startServers() throws Exception {
        server = new StubServer();
        StubServers.registerApis(server);
        StubServers.seed(server, StubServers.DEFAULT_PASSWORD);
        server.start(0);
        System.setProperty("finochat.api.url", server.baseUrl());
        System.setProperty("finochat.bridge.url", server.baseUrl());
        System.setProperty("finochat.license.url", server.baseUrl() + "/api/v1/fdc/sdk/auth/validity");
        // A device has free internal storage (the SDK refuses to start below 10 MB).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    public static void stopServers() {
        server.stop();
    }

    /** Logs the seed user in, stores the login and starts the app's session; returns it after its initial sync. */
    public static MXSession signIn(String userId) throws Exception {
        HomeServerConnectionConfig config = new HomeServerConnectionConfig(Uri.parse(server.baseUrl()), null, null, null, false);
        AtomicReference<Credentials> credentials = new AtomicReference<>();
        new LoginRestClient(config).loginKongWithoutRetry(
                new LoginUser(userId, StubServers.DEFAULT_PASSWORD, null, "pwd", "android", null, null),
                new SimpleApiCallback<Credentials>() {
                    @Override
                    public void onSuccess(Credentials info) {
                        credentials.set(info);
                    }
                }, "login");
        await(() -> credentials.get() != null);
        config.setCredentials(credentials.get());

        SessionManagerImpl sessions = (SessionManagerImpl) ServiceFactory.getInstance().getSessionManager();
        sessions.getLoginStorage().addCredential(config);
        Method initSession = SessionManagerImpl.class.getDeclaredMethod("initSession");
        initSession.setAccessible(true);
        initSession.invoke(sessions);
        MXSession session = sessions.getCurrentSession();
        await(() -> session.getDataHandler().isInitialSyncComplete());
        return session;
    }

    /** Runs the main looper (where the app and the SDK tell their listeners) until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
