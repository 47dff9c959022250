package com.syvonix.finochat.finocontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.BaseInfoActivity;
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.FriendInfoActivity;
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationActivity;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatapp.modules.home.HomeActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.ContactsApi;

/** Contacts, organisation, friends and profiles (issue 16), from the screens against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    private static final String ALICE = "@alice:localhost";
    private static final String BOB = "@bob:localhost";

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    /** A platform call as a user, straight to the stand-in server. */
    private static JsonObject call(String userId, String method, String path, String json) throws Exception {
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get(userId));
        RequestBody body = json == null ? null : RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder().url(SignedInApp.server.baseUrl() + "/api/v1/" + path)
                .header("Authorization", "Bearer " + token).method(method, body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void contactsTabListsTheOrganisationAndFriends() throws Exception {
        SignedInApp.server.service(ContactsApi.class).setOrganisationName("Acme Ltd");
        call(ALICE, "POST", "fed/friendship/invite", "{\"toFcid\":\"" + BOB + "\"}");
        call(BOB, "POST", "fed/friendship/accept", "{\"fcid\":\"" + ALICE + "\"}");
        SignedInApp.signIn(ALICE);

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(com.syvonix.finochatapp.R.id.tab_home)).getTabAt(1).select();
        View root = home.getWindow().getDecorView();
        // the friend's row shows his display name once his profile is in
        SignedInApp.await(() -> texts(root, new ArrayList<>()).containsAll(Arrays.asList("Acme Ltd", "Bob")));
        assertTrue(texts(root, new ArrayList<>()).contains(home.getString(com.syvonix.finochat.finocontacts.R.string.my_friend)));
    }

    @Test
    public void openBobsProfileAndAddHimAsFriend() throws Exception {
        SignedInApp.signIn(ALICE);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        BaseInfoActivity.Companion.start(from, BOB, "Bob", -1, false, null, null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), intent.getComponent().getClassName());
        Activity profile = Robolectric.buildActivity(FriendInfoActivity.class, intent).setup().get();
        View root = profile.getWindow().getDecorView();
        assertTrue(texts(root, new ArrayList<>()).contains("Bob"));

        TextView add = profile.findViewById(com.syvonix.finochat.finocontacts.R.id.add_as_friend);
        add.performClick();
        SignedInApp.await(() -> !add.isEnabled());
        assertEquals(profile.getString(com.syvonix.finochat.finocontacts.R.string.waiting_friend_to_accept), add.getText().toString());
        JsonObject book = call(ALICE, "GET", "platform/users/" + ALICE + "/contacts", null);
        assertTrue(book.toString(), book.toString().contains(BOB));
    }

    @Test
    public void organisationGroupOpensTheTreeWithDepartmentsAndMembers() throws Exception {
        ContactsApi contacts = SignedInApp.server.service(ContactsApi.class);
        contacts.setOrganisationName("Acme Ltd");
        contacts.addDepartment("sales", "Sales", null);
        contacts.place(BOB, "sales");
        SignedInApp.signIn(ALICE);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(com.syvonix.finochatapp.R.id.tab_home)).getTabAt(1).select();
        View root = home.getWindow().getDecorView();
        SignedInApp.await(() -> texts(root, new ArrayList<>()).contains("Acme Ltd"));

        ExpandableListView list = root.findViewById(com.syvonix.finochat.finocontacts.R.id.contact_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i), new ArrayList<>()).contains("Acme Ltd")) list.performItemClick(list.getChildAt(i), i, i);
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(OrganizationActivity.class.getName(), intent.getComponent().getClassName());
        Activity tree = Robolectric.buildActivity(OrganizationActivity.class, intent).setup().get();
        View treeRoot = tree.getWindow().getDecorView();
        SignedInApp.await(() -> texts(treeRoot, new ArrayList<>()).contains("Sales"));
        assertTrue(texts(treeRoot, new ArrayList<>()).contains("Alice"));
    }
}
