package com.syvonix.finchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.finochat.mine.R;
import com.syvonix.finochat.modules.common.FragmentContainerActivity;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.sdk.IPluginManager;
import com.syvonix.finochatapp.SignedInApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** Menu items the host injects (IPluginManager) show in the app's screens and their taps come back to the host. */
@RunWith(RobolectricTestRunner.class)
public class PluginMenuJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void mineTabShowsTheHostsMenuItemAndTellsItsTap() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        IPluginManager.MenuItem reports = new IPluginManager.MenuItem(7, "Reports", android.R.drawable.ic_menu_agenda);
        AtomicReference<IPluginManager.MenuItem> tapped = new AtomicReference<>();
        FinoChatClient.getInstance().pluginManager().registerMineMenu(Collections.singletonList(reports),
                (context, item, params) -> tapped.set(item));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentContainerActivity.start(caller, "com.syvonix.finochat.mine.view.MineFragment", null, null);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        FragmentContainerActivity mine = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        RecyclerView list = mine.findViewById(R.id.rv_mine);
        SignedInApp.await(() -> list.getChildCount() > 0);
        assertEquals("Reports", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        list.getChildAt(0).performClick();
        assertSame(reports, tapped.get());
    }
}
