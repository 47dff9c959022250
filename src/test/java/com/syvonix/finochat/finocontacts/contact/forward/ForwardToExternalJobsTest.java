package com.syvonix.finochat.finocontacts.contact.forward;

import static com.syvonix.finochatapp.SignedInApp.room;
import static com.syvonix.finochatapp.SignedInApp.sendContent;
import static com.syvonix.finochatapp.SignedInApp.upload;
import static com.syvonix.finochat.finocontacts.contact.forward.ForwardJobsTest.forwardScreen;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.enclosingRow;
import static com.syvonix.finochatmessage.chat.listener.MessageActionsJobsTest.rowIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.finochat.finocontacts.R;
import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardToExternalActivity;
import com.syvonix.finochatapp.SignedInApp;

import org.gallarel.androidsdk.MXSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.syvonix.finochat.model.forward.ForwardText;

import java.nio.charset.StandardCharsets;

/**
 * Forwarding outside the app, in a class of its own: the SDK keeps the first Application's context of the JVM
 * (SessionManagerImpl.init), so after an earlier test the media cache lies under that test's data folder, which the
 * FileProvider of this test's Application does not serve.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.mm.opensdk")   // rewritten with the stack map frames the JVM's verifier asks for
public class ForwardToExternalJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void forwardFileOutsideTheAppThroughTheShareSheet() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = room(session, "Docs");
        byte[] bytes = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        String url = upload(session, bytes, "text/plain");
        sendContent(session, roomId, "{\"msgtype\":\"m.file\",\"body\":\"minutes.txt\",\"url\":\"" + url
                + "\",\"info\":{\"mimetype\":\"text/plain\",\"size\":" + bytes.length + "}}");
        FragmentActivity forward = forwardScreen(roomId, "minutes.txt");

        enclosingRow(rowIn(forward.findViewById(android.R.id.content), "转发到外部")).performClick();
        Intent externalIntent = shadowOf(forward).getNextStartedActivity();
        assertEquals(ForwardToExternalActivity.class.getName(), externalIntent.getComponent().getClassName());
        Activity external = Robolectric.buildActivity(ForwardToExternalActivity.class, externalIntent).setup().get();
        enclosingRow(rowIn(external.findViewById(R.id.rvList), "转发到微信")).performClick();

        // the file, downloaded from the homeserver, goes to the system share sheet, which can read it
        Intent[] chooser = new Intent[1];
        SignedInApp.await(() -> (chooser[0] = shadowOf(external).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        android.net.Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(stream), String.valueOf(stream).endsWith("minutes.txt"));
        try (java.io.InputStream in = external.getContentResolver().openInputStream(stream)) {
            assertEquals("minutes of the meeting", okio.Okio.buffer(okio.Okio.source(in)).readUtf8());
        }
    }


    @Test
    public void forwardTextToWeChatWithoutTheHostsAppId() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ForwardToExternalActivity.Companion.start(caller, new ForwardText("see you at noon", null), null);
        ForwardToExternalActivity external = Robolectric.buildActivity(ForwardToExternalActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();

        // the text goes to the WeChat SDK, which this build has no WeChat app id for
        enclosingRow(rowIn(external.findViewById(R.id.rvList), "转发到微信")).performClick();
        assertEquals("未安装微信或未配置微信 AppID", ShadowToast.getTextOfLatestToast());
        assertTrue(!external.isFinishing());
    }

}
