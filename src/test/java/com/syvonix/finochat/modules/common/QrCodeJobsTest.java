/*
 * Feeds QRCodeParser.INSTANCE.parse with scanned contents and checks what each kind of content
 * leads to. The contents are room-invitation JSON, user-adding JSON, personal and room links built
 * on the API URL, an applet link and plain text. Each test builds a bare Activity and passes it
 * in, then reads either the callback the parser invoked or the next activity it started. The tests
 * that need server data sign in against the stub servers shared by the whole class. Where the
 * parser answers asynchronously, the test polls with SignedInApp.await.
 */
package com.syvonix.finochat.modules.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvonix.finochat.rest.RetrofitUtil;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.lib.applet.main.FinAppSplashActivity;
import io.reactivex.Single;
import org.gallarel.androidsdk.MXSession;
import retrofit2.http.GET;
import retrofit2.http.Query;
import stubserver.MatrixApi;
import stubserver.PlatformApi;
import com.google.gson.JsonParser;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import static org.junit.Assert.assertTrue;
import com.syvonix.finochat.model.qrcode.QrCodeModel;
import com.syvonix.finochat.model.qrcode.RoomAddingPayload;
import com.syvonix.finochatapp.SignedInApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** What a scanned QR code's content leads to: a room invitation's checks (domain, expiry), or plain text. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeJobsTest {

    /**
     * The stub servers start once before the first test and stop after the last, so every test in
     * the class shares their accounts and rooms.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    /**
     * Builds a roomAdding code for a fixed room and sender. The payload is serialised first and
     * then embedded as a JSON string inside the QrCodeModel, so the code is JSON nested within
     * JSON. federation may be null, which the first two cases use.
     */
    private static String roomCode(String domain, long expireTs, Boolean federation) {
        Gson gson = new Gson();
        RoomAddingPayload payload = new RoomAddingPayload("!plans:localhost", "@bob:localhost", domain, expireTs, federation, "private_chat");
        return gson.toJson(new QrCodeModel(1, "roomAdding", gson.toJson(payload)));
    }

    @Test
    public void roomInvitationCodesAreCheckedThenJoined() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String ownHost = Uri.parse(SignedInApp.server.baseUrl()).getHost();
        // 86400000 ms is 24 × 60 × 60 × 1000, so the invitation expires one day after now and
        // passes the expiry check.
        long tomorrow = System.currentTimeMillis() + 86400000L;
        AtomicReference<String> joined = new AtomicReference<>();

        // Own host, future expiry and no federation flag is the accepted case, so the
        // fifth-argument callback runs and records the room and sender.
        QRCodeParser.INSTANCE.parse(activity, null, roomCode(ownHost, tomorrow, null), null,
                (roomId, senderId, preset, domain, federation) -> {
                    joined.set(roomId + " " + senderId);
                    return null;
                }, null);
        // getAndSet(null) clears the holder, so the following cases can assert that their callback
        // never ran.
        assertEquals("!plans:localhost @bob:localhost", joined.getAndSet(null));

        // An expiry one second in the past must be rejected before the join callback runs, and the
        // user is only shown a toast.
        QRCodeParser.INSTANCE.parse(activity, null, roomCode(ownHost, System.currentTimeMillis() - 1000, null), null,
                (roomId, senderId, preset, domain, federation) -> {
                    joined.set(roomId);
                    return null;
                }, null);
        assertNull(joined.get());
        assertEquals("二维码已失效", ShadowToast.getTextOfLatestToast());

        // A domain other than the server's own host, with federation false, is refused with the
        // permission toast and no join.
        QRCodeParser.INSTANCE.parse(activity, null, roomCode("elsewhere.example", tomorrow, false), null,
                (roomId, senderId, preset, domain, federation) -> {
                    joined.set(roomId);
                    return null;
                }, null);
        assertNull(joined.get());
        assertEquals("您没有权限加入此房间", ShadowToast.getTextOfLatestToast());

        // The same foreign domain with federation true is let through, and the callback receives
        // that domain.
        QRCodeParser.INSTANCE.parse(activity, null, roomCode("elsewhere.example", tomorrow, true), null,
                (roomId, senderId, preset, domain, federation) -> {
                    joined.set(domain);
                    return null;
                }, null);
        assertEquals("elsewhere.example", joined.get());
    }

    @Test
    public void aPrivateChannelsCodeJoinsAndOpensTheRoom() throws Exception {
        // Bob's token is issued directly, so the channel is created as Bob over HTTP without
        // signing him in; is_channel in creation_content makes it a channel.
        String bobs = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get("@bob:localhost"));
        String roomId = SignedInApp.http("POST", "/api/v1/channel/createRoom", bobs, "{\"name\":\"#inner\",\"preset\":\"private_chat\","
                + "\"visibility\":\"private\",\"creation_content\":{\"is_channel\":true}}").get("room_id").getAsString();
        // Alice, not a member of the private channel, is the one who scans Bob's code.
        SignedInApp.signIn("@alice:localhost");
        Gson gson = new Gson();
        RoomAddingPayload payload = new RoomAddingPayload(roomId, "@bob:localhost", Uri.parse(SignedInApp.server.baseUrl()).getHost(),
                System.currentTimeMillis() + 86400000L, null, "private_chat");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // All callbacks are null here, so the parser itself must start the channel's introduction
        // screen.
        QRCodeParser.INSTANCE.parse(activity, null, gson.toJson(new QrCodeModel(1, "roomAdding", gson.toJson(payload))), null, null, null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity introduction = Robolectric.buildActivity(
                com.syvonix.finochatmessage.create.ui.ChannelIntroductionActivity.class, intent).setup().get();
        // The introduction screen loads the channel's name asynchronously; the test waits until
        // the name view shows "inner" before pressing join.
        SignedInApp.await(() -> SignedInApp.shows(introduction.findViewById(com.syvonix.finochatmessage.R.id.tvName), "inner"));
        introduction.findViewById(com.syvonix.finochatmessage.R.id.btnJoin).performClick();
        // Joining finishes the introduction screen, and the activity it then starts carries the
        // joined room's id.
        SignedInApp.await(introduction::isFinishing);
        assertEquals(roomId, shadowOf(introduction).getNextStartedActivity().getStringExtra("roomId"));
    }

    @Test
    public void plainTextIsShownAsText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Text that is neither JSON nor a known link is opened in TextViewerActivity.
        QRCodeParser.INSTANCE.parse(activity, null, "lunch at twelve", null, null, null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The codes' own server calls (the app shows them as its own and room QR codes). */
    interface QrCodes {
        /**
         * userCode's reply carries the personal code under "code"; roomCode's reply is a bare JSON
         * string.
         */
        @GET("qr/code")
        Single<JsonObject> userCode(@Query("fcid") String fcid);

        @GET("qr/channel")
        Single<JsonElement> roomCode(@Query("roomId") String roomId);
    }

    @Test
    public void personalCodeLinkOpensTheUsersProfile() throws Exception {
        // the administrators turn personal QR codes on in the app's config
        SignedInApp.server.service(PlatformApi.class).appConfigs.put(ServiceFactory.getInstance().getOptions().appConfigType,
                JsonParser.parseString("{mine: {personQrCode: true}}").getAsJsonObject());
        // Signing in after the config is stored lets the app pick up personQrCode; the await below
        // blocks until the options actually show it.
        SignedInApp.signIn("@alice:localhost");
        SignedInApp.await(() -> ServiceFactory.getInstance().getOptions().appConfig.mine.personQrCode);
        String code = RetrofitUtil.retrofit().create(QrCodes.class).userCode("@bob:localhost").blockingGet().get("code").getAsString();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean handled = new AtomicBoolean();
        // A personal link is the trimmed API URL plus "/r/" plus the code. The fourth-argument
        // callback signals that the link was handled, and the wait covers its asynchronous
        // resolution.
        QRCodeParser.INSTANCE.parse(activity, null, ServiceFactory.getInstance().getOptions().getApiURLTrimmed() + "/r/" + code,
                () -> {
                    handled.set(true);
                    return null;
                }, null, null);
        SignedInApp.await(handled::get);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(String.valueOf(next.getExtras()), String.valueOf(next.getExtras()).contains("@bob:localhost"));
    }

    @Test
    public void userAddingCodeOpensTheSendersProfile() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Gson gson = new Gson();
        // A userAdding payload needs only senderId.
        String code = gson.toJson(new QrCodeModel(1, "userAdding", "{\"senderId\":\"@bob:localhost\"}"));
        AtomicBoolean added = new AtomicBoolean();
        QRCodeParser.INSTANCE.parse(activity, null, code, null, null, () -> {
            added.set(true);
            return null;
        });
        // The sixth-argument callback has already run when parse returns, so no wait is needed
        // before this check.
        assertTrue(added.get());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(String.valueOf(next.getExtras()), String.valueOf(next.getExtras()).contains("@bob:localhost"));
    }

    @Test
    public void roomCodeLinkOpensTheRoomItsMemberIsIn() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = SignedInApp.server.service(MatrixApi.class)
                .createRoom("@alice:localhost", "Plans", null, false, false, Collections.<String>emptyList());
        // The room must reach Alice's session before the link is scanned, since the link is
        // expected to open a room she is already in.
        SignedInApp.await(() -> session.getDataHandler().getRoom(roomId, false) != null);
        JsonElement code = RetrofitUtil.retrofit().create(QrCodes.class).roomCode(roomId).blockingGet();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A room link is the trimmed API URL plus "/g/" plus the code string returned by roomCode.
        QRCodeParser.INSTANCE.parse(activity, null,
                ServiceFactory.getInstance().getOptions().getApiURLTrimmed() + "/g/" + code.getAsString(), null, null, null);
        AtomicReference<Intent> next = new AtomicReference<>();
        // The room is opened asynchronously, so the started intent is polled for until one
        // appears.
        SignedInApp.await(() -> {
            next.set(shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", next.get().getComponent().getClassName());
        assertTrue(String.valueOf(next.get().getExtras()).contains(roomId));
    }

    @Test
    public void appletLinkStartsTheApplet() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The applet id is the path segment after "appid", and the path query parameter ends up in
        // startParams.
        QRCodeParser.INSTANCE.parse(activity, null, "qmessages://applet/appid/weather?path=pages/forecast", null, null, null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A prefix match on the class name accepts any activity class whose name begins with
        // FinAppSplashActivity's.
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().startsWith(FinAppSplashActivity.class.getName()));
        assertEquals("weather", next.getStringExtra("appId"));
        assertTrue(next.getStringExtra("startParams"), next.getStringExtra("startParams").contains("pages/forecast"));
    }
}
