package com.syvonix.finochatapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvonix.finchat.SessionManagerImpl;
import com.syvonix.finochat.components.app.TaskManager;
import com.syvonix.finochat.repository.DbService;
import com.syvonix.finochat.repository.stock.StockManager;
import com.syvonix.finochat.services.ISessionManager;
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient;
import com.syvonix.finochat.finsdkcore.model.FinoFeature;
import com.syvonix.finochat.sdk.FinoCallBack;
import com.syvonix.finochat.services.EventStreamService;
import com.syvonix.finochat.services.ServiceFactory;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.client.LoginRestClient;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.rest.model.login.LoginUser;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.MatrixApi;
import stubserver.StubServer;
import stubserver.StubServers;

/**
 * The host's part for the job tests: the stand-in servers on a free port, the settings that point the app at them
 * and a device with free storage (call {@link #startServers} from @BeforeClass, before Robolectric makes the
 * Application); then a seed user's login, stored and started the way the app starts a stored login
 * (SessionManagerImpl.initFinoChatSession). The tests begin behind the licence check: the stand-in licence server
 * always refuses, and only a test's own call ({@link #grantLicence}) puts the app where a licence's grant would.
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
        System.setProperty("finochat.map.url", server.baseUrl());
        System.setProperty("finochat.license.url", server.baseUrl() + "/api/v1/fdc/sdk/auth/validity");
        // A device has free internal storage (the SDK refuses to start below 10 MB).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    public static void stopServers() {
        server.stop();
    }

    /** Logs the seed user in, stores the login and starts the app's session; returns it after its initial sync. */
    public static MXSession signIn(String userId) throws Exception {
        endSession();
        // the device's id, which a device has and Robolectric leaves unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e7a9b3c2f4e60");
        // the phone permissions the user gave at an earlier start: Home's incoming-call notice asks for them 5 s after
        // Home opens, and on a slow machine that ask would stand among the screens a test reads
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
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

        grantLicence();
        SessionManagerImpl sessions = (SessionManagerImpl) ServiceFactory.getInstance().getSessionManager();
        sessions.getLoginStorage().addCredential(config);
        sessions.initFinoChatSession(new FinoCallBack<Void>() {
            @Override
            public void onSuccess(Void data) {
            }

            @Override
            public void onError(int code, String error) {
                throw new AssertionError("session start: " + code + " " + error);
            }
        });
        runStartedServices();
        MXSession session = sessions.getCurrentSession();
        await(() -> session.getDataHandler().isInitialSyncComplete());
        return session;
    }

    /**
     * Ends what an earlier test left running in this JVM (the SDK and the app keep it in process-wide singletons): the
     * session's event stream stops as the app stops it, and the event stream service goes as a process's end takes
     * it (a static instance would keep the next session from syncing), and their long polls end with them (the client
     * keeps only five requests to a host open). A sign-in starts both again. StockManager (a process-wide object) is
     * put on this Application's database with no stock list loaded or loading (a loading begun in an earlier test
     * ends on that test's main looper), as a process's start makes it.
     */
    public static void endSession() {
        MXSession earlier = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
        if (earlier != null) {
            earlier.stopEventStream();
        }
        if (EventStreamService.getInstance() != null) {
            EventStreamService.getInstance().onDestroy();
        }
        server.service(MatrixApi.class).endPolls();
        try {
            Field service = StockManager.class.getDeclaredField("stockService");
            service.setAccessible(true);
            set(service.get(null), "stockDao", DbService.INSTANCE.getDaoSession().getStockDao());
            set(StockManager.INSTANCE, "stockRegex", null);
            set(StockManager.INSTANCE, "initializing", false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What a new process starts from, which endSession leaves in the JVM's singletons: no session objects of an earlier
     * test (a sign-in reusing an already synced one never reports the session's init), no started activities, the
     * activity watch and the session manager on this test's Application (it keeps the first context it gets). Not part
     * of endSession: a room screen an earlier test left open would lay itself out with its session's rooms gone.
     */
    public static void newProcess() throws Exception {
        endSession();
        ISessionManager sessions = ServiceFactory.getInstance().getSessionManager();
        sessions.clearSessions(RuntimeEnvironment.getApplication(), null, false);
        set(sessions, "mContext", null);
        set(sessions, "mLoginStorage", null);
        sessions.init(RuntimeEnvironment.getApplication());
        set(TaskManager.INSTANCE, "startedCount", 0);
        TaskManager.INSTANCE.init(RuntimeEnvironment.getApplication());
    }

    /** A device with free internal storage and its id (Robolectric resets both for each test). */
    public static void device() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e7a9b3c2f4e60");
    }

    /** Ends a login-screen test signed out (the app keeps its session in singletons across tests). */
    public static void logOut() {
        if (ServiceFactory.getInstance().getAccountManager().isLogin()) {
            ServiceFactory.getInstance().getAccountManager().logout();
        }
        endSession();
    }

    /**
     * Runs the services the app asked to start (the event stream's sync among them), as the device would: only those
     * that the manifest declares.
     */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertTrue("not in the manifest: " + intent.getComponent().getClassName(),
                    RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) != null);
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** The licence's grant, with every feature, for this app's package (test-only: no start or setting does this). */
    public static void grantLicence() throws Exception {
        Object service = FinoChatSDKCoreClient.getInstance().finoLicenseService();
        FinoFeature feature = new Gson().fromJson("{app_id: '" + RuntimeEnvironment.getApplication().getPackageName()
                + "', key_id: 'test', swan: true, netDisk: true, voiceMessage: true, videoMessage: true,"
                + " locationMessage: true, URLMessage: true, extensionPlugins: true, keyboardStockPlugin: true,"
                + " knowledgeBase: true, takeScreen: true, e2eEncryption: true, groupOperation: true, applet: true,"
                + " readStatus: true}", FinoFeature.class);
        set(service, "feature", feature);
        set(service, "appkeyChecker", true);
    }

    private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Runs the main looper (where the app and the SDK tell their listeners) until the condition holds: for up to two
     * minutes, so that a shared, busy machine many times slower than a developer's still passes.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The item count that the adapter's notifications add up to from now on, as a list keeps it; it must stay equal to
     * getItemCount(), or the list shows stale rows or fails.
     */
    public static int[] notifiedCount(RecyclerView.Adapter<?> adapter) {
        int[] count = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                count[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                count[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                count[0] -= itemCount;
            }
        });
        return count;
    }

    /** Lays the view out on a phone's screen (1080 x 1920), as its window would, so that a list shows its rows. */
    public static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The child of the list that shows the text. */
    public static View awaitRow(Activity activity, int listId, String text) throws Exception {
        ViewGroup list = activity.findViewById(listId);
        AtomicReference<View> found = new AtomicReference<>();
        await(() -> {
            layOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) found.set(list.getChildAt(i));
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Whether the view, or a text view under it, shows the text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView) return ((TextView) view).getText().toString().contains(text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** A room of Alice's (Bob invited), as her session sees it after its sync. */
    public static String room(MXSession session, String name) throws Exception {
        String roomId = server.service(MatrixApi.class)
                .createRoom("@alice:localhost", name, null, false, false, Arrays.asList("@bob:localhost"));
        await(() -> session.getDataHandler().getRoom(roomId, false) != null);
        return roomId;
    }

    /** A text sent by the session's user through the homeserver's API; returns its event id once the session has it. */
    public static String send(MXSession session, String roomId, String text) throws Exception {
        return sendContent(session, roomId, "{\"msgtype\":\"m.text\",\"body\":\"" + text + "\"}");
    }

    public static String sendContent(MXSession session, String roomId, String content) throws Exception {
        JsonObject sent = http("PUT", "/_matrix/client/r0/rooms/" + roomId + "/send/m.room.message/" + System.nanoTime(),
                session.getCredentials().accessToken, content);
        String eventId = sent.get("event_id").getAsString();
        await(() -> session.getDataHandler().getStore().getEvent(eventId, roomId) != null);
        return eventId;
    }

    public static String upload(MXSession session, byte[] bytes, String type) throws Exception {
        return upload(session, bytes, type, "");
    }

    /** Uploads with a query (the net-disk fields the app sends along: msgtype, room_id, content). */
    public static String upload(MXSession session, byte[] bytes, String type, String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/_matrix/media/r0/upload" + query).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + session.getCredentials().accessToken);
        c.setRequestProperty("Content-Type", type);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(bytes);
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject().get("content_uri").getAsString();
        }
    }

    /** The login screen with the account and password typed in and the login button clicked. */
    public static com.syvonix.finochatapp.modules.login.LoginActivity typeLogin(String account, String password) {
        com.syvonix.finochatapp.modules.login.LoginActivity activity =
                Robolectric.buildActivity(com.syvonix.finochatapp.modules.login.LoginActivity.class).setup().get();
        ((android.widget.EditText) activity.findViewById(com.syvonix.finochatapp.R.id.et_account)).setText(account);
        ((android.widget.EditText) activity.findViewById(com.syvonix.finochatapp.R.id.et_password)).setText(password);
        activity.findViewById(com.syvonix.finochatapp.R.id.btn_login).performClick();
        return activity;
    }

    /** The login screen switched to the SMS login, the phone typed in and a code asked for. */
    public static com.syvonix.finochatapp.modules.login.LoginActivity askSmsCode(String phone) {
        com.syvonix.finochatapp.modules.login.LoginActivity activity =
                Robolectric.buildActivity(com.syvonix.finochatapp.modules.login.LoginActivity.class).setup().get();
        activity.findViewById(com.syvonix.finochatapp.R.id.tv_switch_login_mode).performClick();
        ((android.widget.EditText) activity.findViewById(com.syvonix.finochatapp.R.id.et_account)).setText(phone);
        activity.findViewById(com.syvonix.finochatapp.R.id.tv_get_sms_code).performClick();
        return activity;
    }

    /** The room's latest events, newest first, as the homeserver gives them to the token's user. */
    public static com.google.gson.JsonArray messages(String token, String roomId, int limit) throws Exception {
        return http("GET", "/_matrix/client/r0/rooms/" + roomId + "/messages?dir=b&limit=" + limit, token, null).getAsJsonArray("chunk");
    }

    public static JsonObject http(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** A text message's content. */
    public static JsonObject text(String body) {
        JsonObject content = new JsonObject();
        content.addProperty("msgtype", "m.text");
        content.addProperty("body", body);
        return content;
    }

    /** A test class's stand-in servers, as its @ClassRule: started before its first test, stopped after its last. */
    public static TestRule servers() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                startServers();
            }

            @Override
            protected void after() {
                stopServers();
            }
        };
    }
}
