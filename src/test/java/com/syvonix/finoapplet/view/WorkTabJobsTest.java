/*
 * Checks that the home screen's work tab, the apps drawer and the web app search list only the
 * store's mobile web apps, and that tapping one opens its homepage. The class setup puts two web
 * apps into the app store service of a local server: one for mobile, whose homepage is on that
 * server, and one for PC only. Each test signs in, builds a screen with Robolectric and waits
 * through SignedInApp.await for a list to fill. It then clicks a row and checks what follows: the
 * URL and JavaScript interface on the tab's WebView, or the intent of the next started activity.
 */
package com.syvonix.finoapplet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.syvonix.finoapplet.R;
import com.syvonix.finochat.modules.common.WebViewActivity;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatapp.modules.home.HomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import stubserver.AppletStoreApi;

/** The home's work tab lists the store's web apps; tapping one opens its homepage with the nativeMethod interface. */
@RunWith(RobolectricTestRunner.class)
public class WorkTabJobsTest {

    /**
     * Runs once for the whole class, so the two seeded apps stay in the store's shared list for
     * every test, together with any apps a test adds later. The mobile app's homepage is built
     * from the server's base URL, so the loaded URL can be compared exactly.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
        AppletStoreApi store = SignedInApp.server.service(AppletStoreApi.class);
        // Gson's JsonParser.parseString reads in lenient mode, which is what lets these literals
        // use unquoted keys and single-quoted strings.
        store.apps.add(JsonParser.parseString("{appId: 'expenses', name: 'Expenses', appType: ['Web'], platform: ['Mobile'],"
                + " logo: '/logo.png', customData: {homepage: '" + SignedInApp.server.baseUrl() + "/expenses/'}}").getAsJsonObject());
        // Lists only the PC platform, so the mobile screens must leave it out; its homepage is on
        // another host and is never loaded.
        store.apps.add(JsonParser.parseString("{appId: 'desk', name: 'Desk', appType: ['Web'], platform: ['PC'],"
                + " customData: {homepage: 'http://desk.example/'}}").getAsJsonObject());
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void workTabListsWebAppsAndOpensOne() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        // setup() takes the activity through create, start and resume, so its fragments are
        // attached before they are searched.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebAppsFragment work = null;
        // Walks the home activity's fragments to find the work tab; if several matched, the last
        // one would be kept.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof WebAppsFragment) work = (WebAppsFragment) f;
        }
        RecyclerView apps = work.getView().findViewById(R.id.rvAllWebApps);
        // Rows appear only after the store request returns and the list lays them out, so the test
        // waits for a first child before reading counts or texts.
        SignedInApp.await(() -> apps.getChildCount() > 0);
        // only the apps for mobile
        assertEquals(1, apps.getAdapter().getItemCount());
        assertEquals("Expenses", ((TextView) apps.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        apps.getChildAt(0).performClick();
        // The tap loads the homepage into the fragment's webView field; the Robolectric shadow
        // records the last loaded URL and every registered JavaScript interface.
        ShadowWebView page = shadowOf((WebView) work.webView);
        assertEquals(SignedInApp.server.baseUrl() + "/expenses/", page.getLastLoadedUrl());
        Object nativeMethod = page.getJavascriptInterface("nativeMethod");
        // The bridge object's class is not visible to the test, so getMyUserId is looked up and
        // invoked by reflection; it must return the id of the signed-in user.
        Method getMyUserId = nativeMethod.getClass().getMethod("getMyUserId");
        assertEquals("@alice:localhost", getMyUserId.invoke(nativeMethod));

        // a link to another site opens in the browser, away from the bridge; one on the app's site stays in the page
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(work.webView, "https://elsewhere.example/page"));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SignedInApp.server.baseUrl() + "/expenses/", page.getLastLoadedUrl());
        // Only the load matters for a link on the app's own site, so the return value is not
        // checked; the shadow's last URL must become the claims page.
        page.getWebViewClient().shouldOverrideUrlLoading(work.webView, SignedInApp.server.baseUrl() + "/expenses/claims");
        assertEquals(SignedInApp.server.baseUrl() + "/expenses/claims", page.getLastLoadedUrl());
    }

    @Test
    public void theAppsDrawersMoreForWebAppsOpensTheWebApps() throws Exception {
        // The token from the new session's credentials authorizes the install calls below, which
        // give the user ownership of each added app.
        String token = SignedInApp.signIn("@alice:localhost").getCredentials().accessToken;
        AppletStoreApi store = SignedInApp.server.service(AppletStoreApi.class);
        // more of Alice's web apps than the drawer's two rows hold (for the PC: the web apps screen leaves them out)
        for (int i = 0; i < 8; i++) {
            // Eight apps that list only the PC platform: the drawer shows all eight, while the web
            // apps screen opened later must still show the single mobile app.
            store.apps.add(JsonParser.parseString("{appId: 'pc" + i + "', name: 'PC " + i + "', appType: ['Web'], platform: ['PC']}").getAsJsonObject());
            SignedInApp.http("POST", "/api/v1/finstore/ownership/install", token, "{\"appId\": \"pc" + i + "\"}");
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppsDrawerView drawer = new AppsDrawerView(host);
        host.setContentView(drawer);
        RecyclerView drawerApps = drawer.findViewById(R.id.rvWebApps);
        // The adapter may fill before layout, so the wait is on its item count and layOut then
        // creates the child views that the click needs.
        SignedInApp.await(() -> drawerApps.getAdapter().getItemCount() == 8);
        SignedInApp.layOut(drawer);
        // Clicks the eighth and last laid-out row; the next started activity must be the web apps
        // screen.
        drawerApps.getChildAt(7).performClick();

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WebAppsActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the captured intent so that it gets whatever extras the drawer
        // put in.
        Activity webApps = Robolectric.buildActivity(WebAppsActivity.class, intent).setup().get();
        RecyclerView apps = webApps.findViewById(R.id.rvAllWebApps);
        SignedInApp.await(() -> apps.getChildCount() > 0);
        assertEquals(1, apps.getAdapter().getItemCount());
        assertEquals("Expenses", ((TextView) apps.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void webAppSearchFindsAnAppAndOpensItsHomepage() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        WebAppsSearchActivity search = Robolectric.buildActivity(WebAppsSearchActivity.class).setup().get();
        EditText box = search.findViewById(R.id.edt_search);
        box.setText("expen");
        // Sends the keyboard's search action, which starts the search on the prefix typed just
        // before.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView all = search.findViewById(R.id.rv_all_web_apps_final_search_result);
        SignedInApp.await(() -> all.getChildCount() > 0);
        assertEquals(1, all.getAdapter().getItemCount());
        assertEquals("Expenses", ((TextView) all.getChildAt(0).findViewById(R.id.search_result_applet_name)).getText().toString());

        all.getChildAt(0).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The search result does not load the page in place: it starts the web view activity with
        // the homepage in the EXTRA_URL extra.
        assertEquals(SignedInApp.server.baseUrl() + "/expenses/", next.getStringExtra("EXTRA_URL"));
    }
}
