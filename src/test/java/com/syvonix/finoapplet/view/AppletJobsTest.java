package com.syvonix.finoapplet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.syvonix.finoapplet.R;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.AppletStoreApi;

/** The applet centre lists the store's applets; tapping one starts the applet runtime, whose page calls JS APIs. */
@RunWith(RobolectricTestRunner.class)
public class AppletJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        System.setProperty("finochat.applet.key", "applet-key");
        System.setProperty("finochat.applet.secret", "applet-secret");
        SignedInApp.startServers();
        AppletStoreApi store = SignedInApp.server.service(AppletStoreApi.class);
        store.sdkKeys.put("applet-key", "applet-secret");
        byte[] framework = zip("service.js", "window.finFramework = true;");
        String frameworkName = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(framework))) + ".zip";
        store.files.put(frameworkName, framework);
        store.basicPack = new JsonObject();
        store.basicPack.addProperty("version", "1.0.0");
        store.basicPack.addProperty("downUrl", "/api/v1/mop/runtime/files/" + frameworkName);
        store.basicPack.addProperty("sequence", 1);
        store.files.put("weather.zip", zip("index.html", "<html><body>weather</body></html>"));
        JsonObject applet = new JsonObject();
        applet.addProperty("appId", "weather");
        applet.addProperty("name", "Weather");
        applet.addProperty("logo", "/api/v1/mop/runtime/files/weather.png");
        applet.addProperty("version", "1.0");
        applet.addProperty("sequence", 1);
        applet.addProperty("downUrl", SignedInApp.server.baseUrl() + "/api/v1/mop/runtime/files/weather.zip");
        store.applets.add(applet);
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void appletCentreListsAndStartsAnApplet() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        AppletsActivity centre = Robolectric.buildActivity(AppletsActivity.class).setup().get();
        RecyclerView all = centre.findViewById(R.id.rvAllApplets);
        SignedInApp.await(() -> all.getChildCount() > 0);
        TextView name = all.getChildAt(0).findViewById(R.id.tv_name);
        assertEquals("Weather", name.getText().toString());

        all.getChildAt(0).performClick();
        Intent splashIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity splash = Robolectric.buildActivity(Class.forName(splashIntent.getComponent().getClassName()).asSubclass(Activity.class), splashIntent).setup().get();
        AtomicReference<Intent> homeIntent = new AtomicReference<>();
        SignedInApp.await(() -> {
            homeIntent.set(shadowOf(splash).getNextStartedActivity());
            return homeIntent.get() != null;
        });
        assertEquals(FinAppHomeActivity.class.getName(), homeIntent.get().getComponent().getClassName());

        // the page calls getClipboardData through its bridge object and gets its answer
        FinAppHomeActivity home = Robolectric.buildActivity(FinAppHomeActivity.class, homeIntent.get()).setup().get();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "umbrella"));
        ShadowWebView page = shadowOf(home.getDefaultImageProvider().getWebView());
        Object bridge = page.getJavascriptInterface("FinAppJSBridge");
        Method invoke = bridge.getClass().getDeclaredMethod("invoke", String.class, String.class, String.class);
        invoke.setAccessible(true);
        invoke.invoke(bridge, "getClipboardData", "{}", "3");
        SignedInApp.await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("\"3\""));
        String answer = page.getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("getClipboardData:ok") && answer.contains("umbrella"));
    }

    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
