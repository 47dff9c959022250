package com.syvonix.finochat.modules.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.syvonix.finochatapp.SignedInApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/** A web page opened in the app's web view, and the page's calls to the app through the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {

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
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        String url = SignedInApp.server.baseUrl() + "/news.html";
        WebViewActivity.start(caller, url);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        SignedInApp.await(() -> find(activity.getWindow().getDecorView()) != null);
        BridgeWebView webView = find(activity.getWindow().getDecorView());
        ShadowWebView page = shadowOf((WebView) webView);
        SignedInApp.await(() -> url.equals(page.getLastLoadedUrl()));

        // the page has loaded (its bridge script goes in), then calls fin_getSession through the bridge
        page.getWebViewClient().onPageFinished(webView, url);
        Object nativeChannel = page.getJavascriptInterface("__WebViewJavascriptBridgeNative");
        Method send = nativeChannel.getClass().getDeclaredMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(nativeChannel, "{\"handlerName\":\"fin_getSession\",\"data\":\"{}\",\"callbackId\":\"cb_1\"}");
        AtomicReference<String> answer = new AtomicReference<>();
        SignedInApp.await(() -> {
            String js = String.valueOf(page.getLastEvaluatedJavascript());
            if (js.contains("\"responseId\":\"cb_1\"")) answer.set(js);
            return answer.get() != null;
        });
        String reply = answer.get();
        assertTrue(reply, reply.contains("@alice:localhost"));
        assertTrue(reply, reply.contains("\\\"code\\\":0") || reply.contains("\"code\":0"));
    }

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
}
