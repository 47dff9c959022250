/*
 * Checks that starting an applet fetches its files from a stub server, opens its page in the home
 * activity and answers its JS API calls, all under Robolectric. setUp seeds the server with an SDK
 * key, a zipped framework named by its MD5 and a one-page applet, and tearDown stops the server
 * after each test. The test initialises the client, starts the applet and builds the splash
 * activity by hand. It then pumps the main looper until the splash launches the home activity,
 * checks the unpacked files, the loaded URL and the used-applet list, and finally calls two JS
 * APIs and reads the JavaScript sent back.
 */
package com.syvonix.lib.applet;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.utils.StorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.AppletStoreApi;
import stubserver.StubServer;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting an applet fetches the base library and the applet's package from the applet server, opens its page and routes its JS API calls. */
@RunWith(RobolectricTestRunner.class)
public class AppletStartTest {

    private StubServer server;
    private AppletStoreApi store;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        StubServers.registerApis(server);
        StubServers.seed(server, StubServers.DEFAULT_PASSWORD);
        server.start(0);
        // The store is read from the started server, and its maps and fields are filled in place,
        // so every reply below comes from this seeding.
        store = server.service(AppletStoreApi.class);
        store.sdkKeys.put("applet-key", "applet-secret");
        byte[] framework = zip("service.js", "window.finFramework = true;");
        // The framework file is keyed by the 32-hex-digit MD5 of its own bytes, so its name always
        // matches its content.
        String frameworkName = md5(framework) + ".zip";
        store.files.put(frameworkName, framework);
        store.basicPack = new JsonObject();
        store.basicPack.addProperty("version", "1.0.0");
        // This downUrl is a path relative to the server, while the applet's is absolute with
        // baseUrl() in front; both name entries of the same files map.
        store.basicPack.addProperty("downUrl", "/api/v1/mop/runtime/files/" + frameworkName);
        store.basicPack.addProperty("sequence", 1);
        store.files.put("demo.zip", zip("index.html", "<html><body>demo</body></html>"));
        JsonObject applet = new JsonObject();
        applet.addProperty("appId", "demo");
        applet.addProperty("name", "Demo");
        applet.addProperty("version", "1.0");
        applet.addProperty("sequence", 1);
        applet.addProperty("downUrl", server.baseUrl() + "/api/v1/mop/runtime/files/demo.zip");
        store.applets.add(applet);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startAppletDownloadsFrameworkAndPackageAndRoutesJsApi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FinAppConfig config = new FinAppConfig.Builder()
                .setAppKey("applet-key").setAppSecret("applet-secret")
                .setApiUrl(server.baseUrl()).setApiPrefix("/api/v1/mop/")
                .build();
        // The callbacks are empty and the test never waits on them, so any init result goes
        // unchecked.
        FinAppClient.INSTANCE.init(app, config, new FinCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onError(int code, String error) {
            }

            @Override
            public void onProgress(int progress, String info) {
            }
        });

        // Robolectric records started activities instead of creating them, so the splash intent is
        // taken from the application's shadow and built here.
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo");
        Intent splashIntent = shadowOf(app).getNextStartedActivity();
        assertNotNull(splashIntent);
        ActivityController<? extends Activity> splash =
                Robolectric.buildActivity(Class.forName(splashIntent.getComponent().getClassName()).asSubclass(Activity.class), splashIntent).setup();

        Intent homeIntent = null;
        // Each pass idles the main looper so callbacks posted by the download work can run, then
        // looks for the activity the splash started. Empty passes sleep 50 ms so background
        // downloads can progress, giving up after 120000 ms, about 2400 passes.
        for (long end = System.currentTimeMillis() + 120000; homeIntent == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            homeIntent = shadowOf(splash.get()).getNextStartedActivity();
            if (homeIntent == null) Thread.sleep(50);
        }
        assertNotNull("the applet page is opened", homeIntent);
        // Both zips must be unpacked by now: the framework into its directory and the applet into
        // its source path.
        assertTrue(new File(StorageUtil.getFrameworkDir(app), "service.js").exists());
        File index = new File(StorageUtil.getAppletSourcePath(app, "demo"), "index.html");
        assertTrue(index.exists());

        FinAppHomeActivity home = Robolectric.buildActivity(FinAppHomeActivity.class, homeIntent).setup().get();
        WebView webView = home.getDefaultImageProvider().getWebView();
        // The page is expected as a file: URL of the unpacked index.html, not a server URL.
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
        assertEquals("demo", FinAppClient.INSTANCE.getAppletApiManager().getUsedApplets().get(0).getId());

        // The arguments are the API name, its JSON parameters and a callback id. The looper is
        // idled before the clipboard and the last evaluated JavaScript are read, which must carry
        // id 7 and an ok result.
        home.invokeApi("setClipboardData", "{\"data\":\"copied\"}", "7");
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"7\"") && js.contains("setClipboardData:ok"));

        // An unknown API name is expected to come back as a fail message in the evaluated
        // JavaScript, not as an exception.
        home.invokeApi("noSuchApi", "{}", "8");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("noSuchApi:fail"));
    }

    /**
     * Builds an in-memory zip holding one UTF-8 entry. Try-with-resources closes the stream, which
     * writes the zip's central directory before the bytes are taken.
     */
    static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        // Signum 1 makes BigInteger read the digest as positive, and %032x pads leading zeros, so
        // a digest starting with byte 0x0a gives 0a… rather than a 31-digit name.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
