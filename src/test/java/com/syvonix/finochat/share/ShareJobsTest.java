package com.syvonix.finochat.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardActivity;
import com.syvonix.finochat.model.forward.ForwardText;
import com.syvonix.finochatapp.SignedInApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Shares from other apps into the app (the SEND intents the manifest declares). */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void sharedTextGoesToTheForwardScreen() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "meet at noon");
        // the system offers the app's share screens for it
        List<String> targets = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0)) {
            targets.add(info.activityInfo.name);
        }
        assertTrue(targets.toString(), targets.contains(ShareToFriendActivity.class.getName()));
        share.setClassName(RuntimeEnvironment.getApplication(), ShareToFriendActivity.class.getName());
        ShareToFriendActivity activity = Robolectric.buildActivity(ShareToFriendActivity.class, share).setup().get();
        AtomicReference<Intent> next = new AtomicReference<>();
        SignedInApp.await(() -> {
            next.set(shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        assertEquals(ForwardActivity.class.getName(), next.get().getComponent().getClassName());
        ForwardText payload = next.get().getParcelableExtra("FORWARD_KEY_BASE_MODEL");
        assertEquals("meet at noon", payload.getText());
    }
}
