/*
 * Drives the host-facing managers against local test servers. The tests cover a push payload that
 * opens its room once the session has started, network state reported through a listener, and
 * adding and removing an HTTP pusher. They also cover session init observers, setting the display
 * name, opening the private file space, and the order notice and QR code calls of ISwanManager.
 * Each test signs in as Alice and makes its call with a callback that stores the outcome in an
 * atomic holder. It then polls with SignedInApp.await and checks the result on the app side or in
 * the stub homeserver's records.
 */
package com.syvonix.finchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.syvonix.finochat.components.app.TaskManager;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.sdk.INetworkManager;
import com.syvonix.finochat.sdk.SimpleCallBack;
import com.syvonix.finochat.services.ISessionManager;
import com.syvonix.finochat.services.IThirdPartyPusher;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.SignedInApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.Homeserver;
import stubserver.MatrixApi;

/** The managers a host calls (jobs.md §2 Q): push notification → room, network state, the HTTP pusher. */
@RunWith(RobolectricTestRunner.class)
public class SdkManagersJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    private static MatrixApi homeserver() {
        // The cast to MatrixApi gives the tests the stub's pushers list, besides its room and join
        // calls.
        return (MatrixApi) Homeserver.of(SignedInApp.server);
    }

    @Test
    public void pushNotificationOpensItsRoomOnceTheSessionIsUp() throws Exception {
        String roomId = homeserver().createRoom("@bob:localhost", "News", null, false, false,
                Collections.singletonList("@alice:localhost"));
        homeserver().join(roomId, "@alice:localhost");
        // The push is delivered after newProcess and before signIn, so the room can open only once
        // the session has initialised, which the await below waits for.
        SignedInApp.newProcess();
        // The payload is a JSON object whose roomId field names the room to open.
        FinoChatClient.getInstance().chatRoomManager().onPushNotification("{\"roomId\": \"" + roomId + "\"}");
        SignedInApp.signIn("@alice:localhost");
        SignedInApp.await(() -> ServiceFactory.getInstance().getSessionManager().isSessionInitSuccess());
        // The started activity is read from the application's shadow, and it must be the room
        // screen carrying the roomId extra.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", next.getComponent().getClassName());
        assertEquals(roomId, next.getStringExtra("roomId"));
    }

    @Test
    public void networkManagerTellsTheHostWhenTheConnectionDrops() throws Exception {
        SignedInApp.newProcess();
        SignedInApp.signIn("@alice:localhost");
        INetworkManager network = FinoChatClient.getInstance().networkManager();
        AtomicReference<Boolean> told = new AtomicReference<>();
        // The listener stores each state it is told, and the assertion reads the last one.
        INetworkManager.NetworkEventListener listener = told::set;
        network.addNetworkEventListener(listener);
        // stop and listener removal sit in finally, so a failed assertion does not leave them
        // active for later tests.
        network.start();
        try {
            assertTrue(network.isNetworkConnected());
            Context app = RuntimeEnvironment.getApplication();
            // Clearing the shadow's active network and then broadcasting CONNECTIVITY_ACTION
            // simulates the drop, and idling delivers the broadcast.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // Comparing with Boolean.FALSE requires the listener to have been called with a
            // disconnected state, since a listener that was never called leaves null.
            assertEquals(Boolean.FALSE, told.get());
            assertFalse(network.isNetworkConnected());
        } finally {
            network.stop();
            network.removeNetworkEventListener(listener);
        }
    }

    @Test
    public void thirdPartyPusherSetsAndRemovesTheHttpPusher() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        IThirdPartyPusher pusher = FinoChatClient.getInstance().getThirdPartyPusher();
        Context app = RuntimeEnvironment.getApplication();
        AtomicBoolean added = new AtomicBoolean();
        // The device token and push type are sent through the session, and the check reads the
        // pusher back from the stub homeserver by its pushkey.
        pusher.addPusher(app, "device-token-1", "jpush", new SimpleCallBack<Void>() {
            @Override
            public void onSuccess(Void data) {
                added.set(true);
            }
        });
        SignedInApp.await(added::get);
        // Only the first pusher in the stub's list for Alice is checked.
        assertEquals("device-token-1", homeserver().pushers("@alice:localhost").get(0).get("pushkey").getAsString());

        AtomicBoolean removed = new AtomicBoolean();
        // The test expects this call to remove the pusher added above and leave Alice's list on
        // the server empty.
        pusher.removePusher(app, "", new SimpleCallBack<Void>() {
            @Override
            public void onSuccess(Void data) {
                removed.set(true);
            }
        });
        SignedInApp.await(removed::get);
        assertTrue(homeserver().pushers("@alice:localhost").isEmpty());
    }
    @Test
    public void sessionInitObserverHearsTheSessionStart() throws Exception {
        SignedInApp.newProcess();
        AtomicBoolean started = new AtomicBoolean();
        com.syvonix.finochat.sdk.FinoCallBack<Void> observer = new com.syvonix.finochat.sdk.FinoCallBack<Void>() {
            @Override
            public void onSuccess(Void data) {
                started.set(true);
            }

            // An error is ignored, so started stays false and the wait below keeps polling.
            @Override
            public void onError(int code, String error) {
            }
        };
        ISessionManager sessions = ServiceFactory.getInstance().getSessionManager();
        // The observer is registered before signIn, so the start it has to hear is the one from
        // this sign-in.
        sessions.addInitStatusObserver(observer);
        try {
            SignedInApp.signIn("@alice:localhost");
            SignedInApp.await(started::get);
        } finally {
            // The assert expects removal to report the observer as found, and it runs in finally
            // so the observer is removed even when the wait fails.
            assertTrue(sessions.removeInitStatusObserver(observer));
        }
    }

    @Test
    public void accountManagerSetsTheDisplayNameOnTheHomeserver() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        AtomicBoolean done = new AtomicBoolean();
        FinoChatClient.getInstance().accountManager().setDisplayName("Alice L.", new com.syvonix.finochat.sdk.FinoCallBack<Void>() {
            @Override
            public void onSuccess(Void data) {
                done.set(true);
            }

            @Override
            public void onError(int code, String error) {
                // An error callback is not expected here, so it is turned into an assertion
                // failure.
                throw new AssertionError(code + " " + error);
            }
        });
        SignedInApp.await(done::get);
        // The name is checked in the stub server's account record, not in client state.
        assertEquals("Alice L.", SignedInApp.server.accounts.get("@alice:localhost").displayName);
    }

    @Test
    public void chatUIManagerOpensThePrivateNetDisk() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        android.app.Activity caller = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // the file space binds its upload service: a device creates it on binding
        Intent upload = new Intent(RuntimeEnvironment.getApplication(), com.syvonix.finochat.repository.upload.FileUploadService.class);
        // Robolectric binds no service on its own, so the binder of a created FileUploadService is
        // registered for this intent before the file space asks to bind it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(upload, upload.getComponent(),
                org.robolectric.Robolectric.buildService(com.syvonix.finochat.repository.upload.FileUploadService.class, upload).create().get().onBind(upload));
        FinoChatClient.getInstance().chatUIManager().startPrivateNetDisk(caller, "My files");
        Intent next = shadowOf(caller).getNextStartedActivity();
        assertEquals("com.syvonix.finochat.modules.common.FragmentContainerActivity", next.getComponent().getClassName());
        com.syvonix.finochat.modules.common.FragmentContainerActivity page = org.robolectric.Robolectric.buildActivity(
                com.syvonix.finochat.modules.common.FragmentContainerActivity.class, next).setup().get();
        // The first fragment's simple class name shows which page the container hosts.
        assertEquals("PrivateFileSpaceFragment", page.getSupportFragmentManager().getFragments().get(0).getClass().getSimpleName());
    }
    @Test
    public void swanManagerKeepsTheStaffsOrderNoticeOnTheServer() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        com.syvonix.finochat.services.ISwanManager swan = ServiceFactory.getInstance().getSwanManager();
        AtomicReference<Object> updated = new AtomicReference<>();
        // The later fetch is expected to read back orderStatusEnable true and enable false for
        // these two flags.
        swan.updateOrderNotice(true, false, new com.syvonix.finochat.services.ApiCallback<Boolean>() {
            @Override
            public void success(Boolean data) {
                updated.set(data);
            }

            @Override
            public void error(Throwable e) {
                updated.set(e);
            }
        });
        // Both callbacks store into the same reference, so the wait ends on either outcome and the
        // assert then tells success apart from a Throwable.
        SignedInApp.await(() -> updated.get() != null);
        assertEquals(Boolean.TRUE, updated.get());

        AtomicReference<String> fetched = new AtomicReference<>();
        swan.fetchOrderNotice(new com.syvonix.finochat.services.ApiCallback<okhttp3.ResponseBody>() {
            @Override
            public void success(okhttp3.ResponseBody data) {
                try {
                    // ResponseBody.string reads the whole body and closes it, so it is read
                    // exactly once, inside the callback.
                    fetched.set(data.string());
                } catch (java.io.IOException e) {
                    fetched.set(e.toString());
                }
            }

            @Override
            public void error(Throwable e) {
                fetched.set(e.toString());
            }
        });
        SignedInApp.await(() -> fetched.get() != null);
        com.google.gson.JsonObject notice = new com.google.gson.JsonParser().parse(fetched.get()).getAsJsonObject();
        // The raw JSON is passed as the assertion message, so a failure shows what the server
        // returned.
        assertTrue(fetched.get(), notice.get("orderStatusEnable").getAsBoolean());
        assertFalse(fetched.get(), notice.get("enable").getAsBoolean());
    }
    @Test
    public void swanManagersQrCodeLinkServesTheMiniProgramCode() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        AtomicReference<Object> link = new AtomicReference<>();
        ServiceFactory.getInstance().getSwanManager().qrCode("inviter=@alice:localhost", new com.syvonix.finochat.services.ApiCallback<String>() {
            @Override
            public void success(String data) {
                link.set(data);
            }

            @Override
            public void error(Throwable e) {
                link.set(e);
            }
        });
        SignedInApp.await(() -> link.get() != null);
        // The holder contains a String only on success; an error leaves a Throwable there, and
        // this cast then fails and ends the test.
        java.net.HttpURLConnection image = (java.net.HttpURLConnection) new java.net.URL((String) link.get()).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals("image/png", image.getContentType());
    }
}
