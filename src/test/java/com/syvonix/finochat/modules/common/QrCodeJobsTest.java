package com.syvonix.finochat.modules.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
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

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    private static String roomCode(String domain, long expireTs, Boolean federation) {
        Gson gson = new Gson();
        RoomAddingPayload payload = new RoomAddingPayload("!plans:localhost", "@bob:localhost", domain, expireTs, federation, "private_chat");
        return gson.toJson(new QrCodeModel(1, "roomAdding", gson.toJson(payload)));
    }

    @Test
    public void roomInvitationCodesAreCheckedThenJoined() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String ownHost = Uri.parse(SignedInApp.server.baseUrl()).getHost();
        long tomorrow = System.currentTimeMillis() + 86400000L;
        AtomicReference<String> joined = new AtomicReference<>();

        QRCodeParser.INSTANCE.parse(activity, null, roomCode(ownHost, tomorrow, null), null,
                (roomId, senderId, preset, domain, federation) -> {
                    joined.set(roomId + " " + senderId);
                    return null;
                }, null);
        assertEquals("!plans:localhost @bob:localhost", joined.getAndSet(null));

        QRCodeParser.INSTANCE.parse(activity, null, roomCode(ownHost, System.currentTimeMillis() - 1000, null), null,
                (roomId, senderId, preset, domain, federation) -> {
                    joined.set(roomId);
                    return null;
                }, null);
        assertNull(joined.get());
        assertEquals("二维码已失效", ShadowToast.getTextOfLatestToast());

        QRCodeParser.INSTANCE.parse(activity, null, roomCode("elsewhere.example", tomorrow, false), null,
                (roomId, senderId, preset, domain, federation) -> {
                    joined.set(roomId);
                    return null;
                }, null);
        assertNull(joined.get());
        assertEquals("您没有权限加入此房间", ShadowToast.getTextOfLatestToast());

        QRCodeParser.INSTANCE.parse(activity, null, roomCode("elsewhere.example", tomorrow, true), null,
                (roomId, senderId, preset, domain, federation) -> {
                    joined.set(domain);
                    return null;
                }, null);
        assertEquals("elsewhere.example", joined.get());
    }

    @Test
    public void plainTextIsShownAsText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QRCodeParser.INSTANCE.parse(activity, null, "lunch at twelve", null, null, null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), next.getComponent().getClassName());
    }
}
