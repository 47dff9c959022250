/*
 * Opens stub-server pages in WebViewActivity and drives the JS bridge as a page would, checking
 * each handler's reply and the screen it starts. The openPage helper starts the activity, waits
 * for the BridgeWebView and its loaded URL, and fires onPageFinished by hand. The callHandler
 * helper then invokes the bridge's private native send method by reflection and polls the last
 * evaluated JavaScript until a reply with the matching callbackId appears. Every test signs in
 * Alice first against servers shared by the whole class. Each call uses a distinct callbackId so
 * that its reply can be told apart.
 */
package com.syvonix.finochat.modules.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardActivity;
import com.syvonix.finochat.model.forward.ForwardContent;
import org.gallarel.androidsdk.MXSession;
import org.robolectric.shadows.ShadowAlertDialog;
import java.util.Collections;
import stubserver.MatrixApi;
import static org.junit.Assert.assertFalse;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.syvonix.finochat.sdk.IWebViewManager;
import com.syvonix.finochatapp.SignedInApp;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/** A web page opened in the app's web view, and the page's calls to the app through the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {

    /**
     * The stub servers live for the whole class; stopServers tears them down after the last test.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void openPageAndItsBridgeHandlerAnswers() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        String url = SignedInApp.server.baseUrl() + "/news.html";
        ShadowWebView page = openPage(url);
        // The page loaded is exactly the URL passed to WebViewActivity.start, unchanged.
        assertEquals(url, page.getLastLoadedUrl());
        String reply = callHandler(page, "fin_getSession", "{}", "cb_1");
        assertTrue(reply, reply.contains("@alice:localhost"));
        // The handler's result is embedded as an escaped JSON string inside the bridge message, so
        // its quotes appear backslash-escaped. A code of 0 marks success and 100 marks bad
        // parameters.
        assertTrue(reply, reply.contains("\\\"code\\\":0"));
    }

    @Test
    public void handlersAnswerBadParametersWithError100() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        ShadowWebView page = openPage(SignedInApp.server.baseUrl() + "/news.html");
        // A call with no data at all fails parameter checks for both fin_openWebView and
        // fin_openRoomWithRoomId.
        String reply = callHandler(page, "fin_openWebView", null, "cb_2");
        assertTrue(reply, reply.contains("\\\"code\\\":100"));
        reply = callHandler(page, "fin_openRoomWithRoomId", null, "cb_3");
        assertTrue(reply, reply.contains("\\\"code\\\":100"));

        String other = SignedInApp.server.baseUrl() + "/other.html";
        reply = callHandler(page, "fin_openWebView", "{\"url\":\"" + other + "\"}", "cb_4");
        assertTrue(reply, reply.contains("\\\"code\\\":0"));
        // Handlers start activities from the application context, so the next intent is read from
        // the application's shadow rather than from the web view activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(other, next.getStringExtra("EXTRA_URL"));
    }

    @Test
    public void pageOpensARoomOnceItCanBeEntered() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        String roomId = SignedInApp.server.service(MatrixApi.class)
                .createRoom("@alice:localhost", "Desk", null, false, false, Collections.<String>emptyList());
        ShadowWebView page = openPage(SignedInApp.server.baseUrl() + "/news.html");
        // The room exists on the server but may not yet be in the session. The handler still
        // answers 0 at once, and RoomActivity is only started later, hence the polling below.
        String reply = callHandler(page, "fin_openRoomWithRoomId", "{\"roomId\":\"" + roomId + "\"}", "cb_5");
        assertTrue(reply, reply.contains("\\\"code\\\":0"));
        AtomicReference<Intent> next = new AtomicReference<>();
        SignedInApp.await(() -> {
            next.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return next.get() != null;
        });
        assertEquals("com.syvonix.finochatmessage.chat.ui.RoomActivity", next.get().getComponent().getClassName());
        assertTrue(String.valueOf(next.get().getExtras()).contains(roomId));
        // By the time RoomActivity is started, the session knows the room.
        assertTrue(session.getDataHandler().getRoom(roomId, false) != null);
    }

    @Test
    public void pageForwardsItsContentIntoAChat() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        ShadowWebView page = openPage(SignedInApp.server.baseUrl() + "/news.html");
        String reply = callHandler(page, "fin_forwardToRoom", "{\"msgtype\":\"m.text\",\"body\":\"quarterly report\"}", "cb_6");
        assertTrue(reply, reply.contains("\\\"code\\\":0"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForwardActivity.class.getName(), next.getComponent().getClassName());
        // The forwarded message travels as a ForwardContent parcelable, and its content string
        // includes the page's body text.
        ForwardContent payload = next.getParcelableExtra("FORWARD_KEY_BASE_MODEL");
        assertTrue(payload.getContent(), payload.getContent().contains("quarterly report"));
    }

    @Test
    public void pageOpensTheConversationList() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        ShadowWebView page = openPage(SignedInApp.server.baseUrl() + "/news.html");
        // Only the started screen matters here, so the reply is ignored. The
        // FragmentContainerActivity built from the intent must host the conversation fragment as
        // its first fragment.
        callHandler(page, "fin_openConversation", null, "cb_7");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FragmentContainerActivity.class.getName(), next.getComponent().getClassName());
        FragmentContainerActivity host = Robolectric.buildActivity(FragmentContainerActivity.class, next).setup().get();
        assertEquals("com.syvonix.finochat.conversation.view.ConversationFragment",
                host.getSupportFragmentManager().getFragments().get(0).getClass().getName());
    }

    @Test
    public void promptModalAnswersWithTheButtonTheUserPressed() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        ShadowWebView page = openPage(SignedInApp.server.baseUrl() + "/news.html");
        // The message is sent directly, not through callHandler, because callHandler would wait
        // for a reply that only comes once a dialog button is pressed.
        Object nativeChannel = page.getJavascriptInterface("__WebViewJavascriptBridgeNative");
        Method send = nativeChannel.getClass().getDeclaredMethod("send", String.class);
        send.setAccessible(true);
        String prompt = "{\"title\":\"Leave\",\"content\":\"Leave the page?\",\"showCancel\":true,\"showConfirm\":true}";
        send.invoke(nativeChannel, new JSONObject().put("handlerName", "fin_showPromptModal").put("callbackId", "cb_8").put("data", prompt).toString());
        AlertDialog[] dialog = new AlertDialog[1];
        // The dialog appears asynchronously; the one-element array lets the lambda hand the dialog
        // back to the test.
        SignedInApp.await(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null);
        // the page's one answer waits for the user's choice
        assertFalse(String.valueOf(page.getLastEvaluatedJavascript()).contains("\"responseId\":\"cb_8\""));
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("\"responseId\":\"cb_8\""));
        // Pressing the positive button makes the reply carry CONFIRM.
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().contains("CONFIRM"));
    }

    @Test
    public void pageClosesItsWebViewAndSetsTheStatusBarColor() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        String url = SignedInApp.server.baseUrl() + "/news.html";
        WebViewActivity activity = openActivity(url);
        // openActivity does not fire onPageFinished, so this test fires it itself before calling
        // any handler.
        ShadowWebView page = shadowOf((WebView) find(activity.getWindow().getDecorView()));
        page.getWebViewClient().onPageFinished(find(activity.getWindow().getDecorView()), url);
        // This handler's data is the bare color string, not a JSON object.
        String reply = callHandler(page, "fin_setStatusBarColor", "#FF3366", "cb_9");
        assertTrue(reply, reply.contains("\"responseId\":\"cb_9\""));
        // "#FF3366" has no alpha digits, so the color gets full alpha: 0xFF followed by FF3366
        // gives 0xFFFF3366.
        assertEquals(0xFFFF3366, activity.getWindow().getStatusBarColor());
        assertFalse(activity.isFinishing());
        callHandler(page, "fin_closeWebView", null, "cb_10");
        // fin_closeWebView finishes the activity itself; its reply is not checked.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStatusBarColorTheAppCannotReadIsAnsweredWithError100() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        ShadowWebView page = openPage(SignedInApp.server.baseUrl() + "/news.html");
        // CSS shorthand, which Color.parseColor does not read
        String reply = callHandler(page, "fin_setStatusBarColor", "#fff", "cb_13");
        // The rejected color yields code 100, just as missing parameters do.
        assertTrue(reply, reply.contains("\\\"code\\\":100"));
    }

    @Test
    public void pageOpensItsPhotosInTheImageViewer() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        ShadowWebView page = openPage(SignedInApp.server.baseUrl() + "/news.html");
        // Two URLs with index 5. Since 5 is not below the list size of 2, the viewer is started at
        // index 0.
        callHandler(page, "fin_openPhotoBrowser",
                "{\"urls\":[\"http://img.example/a.png\",\"http://img.example/b.png\"],\"index\":5}", "cb_11");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.syvonix.finochatmessage.chat.ui.ImageVideoViewerActivity", next.getComponent().getClassName());
        // Each URL becomes one MediaViewerData, in the page's order, under the "mediaData" extra.
        java.util.ArrayList<com.syvonix.finochat.model.room.MediaViewerData> photos = next.getParcelableArrayListExtra("mediaData");
        assertEquals("http://img.example/a.png", photos.get(0).getUrl());
        assertEquals("http://img.example/b.png", photos.get(1).getUrl());
        // an index past the list falls back to the first photo
        assertEquals(0, next.getIntExtra("index", -1));
    }

    /**
     * Unlike openPage, this returns the activity itself, for checks on its window and finishing
     * state, and leaves onPageFinished to the caller.
     */
    private static WebViewActivity openActivity(String url) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.start(caller, url);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // Waits both for the BridgeWebView to be in the view tree and for it to have loaded this
        // exact URL.
        SignedInApp.await(() -> find(activity.getWindow().getDecorView()) != null
                && url.equals(shadowOf((WebView) find(activity.getWindow().getDecorView())).getLastLoadedUrl()));
        return activity;
    }

    /** Opens the URL in WebViewActivity as the app's callers do; the page has loaded (its bridge script is in). */
    private static ShadowWebView openPage(String url) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.start(caller, url);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The BridgeWebView is looked up only after it appears in the decor view; the loop then
        // waits until it has loaded the given URL.
        SignedInApp.await(() -> find(activity.getWindow().getDecorView()) != null);
        BridgeWebView webView = find(activity.getWindow().getDecorView());
        ShadowWebView page = shadowOf((WebView) webView);
        SignedInApp.await(() -> url.equals(page.getLastLoadedUrl()));
        // Robolectric's web view runs no page, so the client's onPageFinished is called by hand to
        // stand in for the load finishing.
        page.getWebViewClient().onPageFinished(webView, url);
        return page;
    }

    /** The page calls a handler through the bridge (data null when it gives none); returns the reply sent back to it. */
    private static String callHandler(ShadowWebView page, String handler, String data, String callbackId) throws Exception {
        // The page-side channel is the Java object added under this JavaScript interface name. Its
        // send method is not public, hence the reflection and setAccessible.
        Object nativeChannel = page.getJavascriptInterface("__WebViewJavascriptBridgeNative");
        Method send = nativeChannel.getClass().getDeclaredMethod("send", String.class);
        send.setAccessible(true);
        JSONObject message = new JSONObject().put("handlerName", handler).put("callbackId", callbackId);
        // The data key is left out entirely when data is null, which is how a page that passes no
        // parameters is modelled.
        if (data != null) message.put("data", data);
        send.invoke(nativeChannel, message.toString());
        AtomicReference<String> answer = new AtomicReference<>();
        // Only the most recent evaluated script is checked on each poll. The reply is recognised
        // by its unescaped responseId equal to this call's callbackId.
        SignedInApp.await(() -> {
            String js = String.valueOf(page.getLastEvaluatedJavascript());
            if (js.contains("\"responseId\":\"" + callbackId + "\"")) answer.set(js);
            return answer.get() != null;
        });
        return answer.get();
    }

    /**
     * Depth-first search of the view tree that returns the first BridgeWebView found, or null when
     * the tree holds none.
     */
    private static BridgeWebView find(View view) {
        if (view instanceof BridgeWebView) return (BridgeWebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BridgeWebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
    @Test
    public void aHandlerTheHostRegisteredAnswersThePage() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        java.util.List<Activity> screens = new java.util.ArrayList<>();
        // The handler records the activity it is called with and answers success with "hello "
        // plus the page's data.
        IWebViewManager.WebViewHandler greet = new IWebViewManager.WebViewHandler("host_greet", (activity, data, function) -> {
            screens.add(activity);
            function.success("hello " + data);
        });
        // The manager comes from the FinoChatClient singleton, so the registration is global to
        // the process.
        IWebViewManager manager = com.syvonix.finochat.sdk.FinoChatClient.getInstance().getWebViewManager();
        manager.registerHandler(greet);
        try {
            ShadowWebView page = openPage(SignedInApp.server.baseUrl() + "/news.html");
            String reply = callHandler(page, "host_greet", "bob", "cb_12");
            // The host handler's success is wrapped in the same code 0 reply as the built-in
            // handlers.
            assertTrue(reply, reply.contains("\\\"code\\\":0") && reply.contains("hello bob"));
            // The handler is invoked with the WebViewActivity that shows the page.
            assertTrue(screens.get(0) instanceof WebViewActivity);
        } finally {
            // Unregistering in finally keeps the handler from staying registered for later tests,
            // even when an assertion fails.
            manager.unregisterHandler(greet);
        }
    }
}
