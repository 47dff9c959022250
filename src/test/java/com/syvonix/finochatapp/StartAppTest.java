package com.syvonix.finochatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvonix.finochat.services.ServiceFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, as a device would run it: the host's part (the stand-in servers on a free port, the setting
 * that points the app at them, a device with free storage) and then the manifest's Application and launcher.
 * It prints each screen shown (activity and visible texts) and saves a PNG of it under target/.
 * README "Start": mvn -B -o test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /** What ended a thread of the app (on a device, the app itself). */
    private static final List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void appStartsFromTheManifestAndOpensTheLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.syvonix.finochatapp.FinoChatApplication", app.getClass().getName());

        // init ran; the licence server refused, so the session start reported the code's own 10000
        ServiceFactory services = ServiceFactory.getInstance();
        assertFalse(services.getLicenseService().isLicensed());
        assertTrue(logged("FinoChatApplication", "initFinoChatSession: 10000"));

        assertEquals("com.syvonix.finchat.SessionManagerImpl", services.getSessionManager().getClass().getName());
        assertEquals("com.syvonix.finchat.AccountManagerImpl", services.getAccountManager().getClass().getName());
        assertEquals("com.syvonix.finchat.ChatRoomManagerImpl", services.getChatRoomManager().getClass().getName());
        assertEquals("com.syvonix.finchat.ChatUIManagerImpl", services.getChatUIManager().getClass().getName());
        assertEquals("com.syvonix.finchat.NotificationManagerImpl", services.getNotificationManager().getClass().getName());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher in the manifest", launcher);
        assertEquals("com.syvonix.finochatapp.modules.login.SplashActivity", launcher.activityInfo.name);

        // no stored login: the splash screen opens the login screen
        List<Intent> opened = showScreens(launch.setClassName(app, launcher.activityInfo.name));
        assertFalse(opened.isEmpty());
        assertEquals("com.syvonix.finochatapp.modules.login.LoginActivity", opened.get(0).getComponent().getClassName());

        // the login screen's first server call (a code by SMS) starts the day's statistics upload, with no licence granted
        SignedInApp.device();
        List<com.google.gson.JsonElement> reports = SignedInApp.server.service(stubserver.PlatformApi.class).reports;
        SignedInApp.askSmsCode("13800000001");
        SignedInApp.await(() -> reports.stream().anyMatch(r -> r.isJsonObject() && r.getAsJsonObject().has("stats")) || !uncaught.isEmpty());
        assertTrue(String.valueOf(uncaught), uncaught.isEmpty());
    }

    /**
     * Shows the activity of the intent and each one it opens in turn; returns the intents opened.
     */
    @SuppressWarnings("unchecked")
    private static List<Intent> showScreens(Intent intent) throws Exception {
        List<Intent> opened = new ArrayList<>();
        for (int n = 1; intent != null && n <= 5; n++) {
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> type;
            try {
                type = (Class<? extends Activity>) Class.forName(name);
            } catch (ClassNotFoundException e) {
                System.out.println("screen " + n + ": " + name + " (not in the build)");
                break;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            visibleTexts(root, texts);
            System.out.println("screen " + n + ": " + name + " " + texts);
            savePng(root, new File("target/start-" + n + "-" + type.getSimpleName() + ".png"));
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                opened.add(intent);
            }
        }
        return opened;
    }

    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void savePng(View view, File file) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (tag.equals(item.tag) && item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
