/*
 * Drives the app's mine tab and settings screens under Robolectric against a local test server
 * that SignedInApp starts once for the class, checking both what the screens show and what the
 * server then holds. Tests run in ascending name order and share one signed-in session kept by the
 * ServiceFactory singleton. signedIn() signs in again only when an earlier test has ended that
 * session, while tests that must set an option before sign-in call SignedInApp.signIn directly.
 * Server accounts, platform version records, plugin menus and singleton settings outlive each
 * test, so tests that change them put the old values back. Helpers fill forms, tap keypads, lay
 * lists out so their rows exist, read row texts and send raw HTTP requests as another client
 * would.
 */
package com.syvonix.finochat.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvonix.finochat.components.text.FileFormatKt;
import com.syvonix.finochat.components.widget.TextItemView;
import com.syvonix.finochat.components.widget.TextSwitchView;
import com.syvonix.finochat.mine.view.BindConflictActivity;
import com.syvonix.finochat.mine.view.FontSettingActivity;
import com.syvonix.finochat.mine.view.LanguageSettingsActivity;
import com.syvonix.finochat.mine.view.PasswordActivity;
import com.syvonix.finochat.mine.view.QRCodeActivity;
import com.syvonix.finochat.mine.view.SecurityE2EActivity;
import com.syvonix.finochat.mine.view.SecurityKeyActivity;
import com.syvonix.finochat.mine.view.SharePopupWindow;
import com.syvonix.finochat.mine.view.ThemeSettingActivity;
import com.syvonix.finochat.repository.Preferences;
import com.syvonix.finochat.repository.ThemeKit;
import com.syvonix.finochat.repository.crypto.CloudSecretManager;
import com.syvonix.finochat.services.UpdateVersionService;
import com.syvonix.finochat.utils.JpushUtil;
import com.syvonix.finochat.utils.MD5Utils;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import stubserver.PlatformApi;
import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import android.widget.EditText;
import android.widget.TextView;

import com.syvonix.finochat.mine.view.ChangePwdActivity;
import com.syvonix.finochat.mine.view.DeviceManageActivity;
import com.syvonix.finochat.mine.view.DisplayNameActivity;
import com.syvonix.finochat.mine.view.SettingActivity;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatapp.modules.home.HomeActivity;

import org.gallarel.androidsdk.MXSession;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.Accounts;
import stubserver.StubServers;

/** The mine tab and settings jobs (jobs.md §2 M). Alice signs in once; logout, which ends the session, runs last. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MineJobsTest {

    /**
     * Runs once before the first test; every test reaches the server through SignedInApp.server,
     * which stays up until stopServers after the last test.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    /**
     * Runs before each test, so each test starts on the device state that SignedInApp.device()
     * prepares before any sign-in.
     */
    @Before
    public void device() {
        SignedInApp.device();
    }

    @Before
    public void freshFileProvider() throws Exception {
        // FileProvider keeps the folders it serves process-wide; each test's device has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it must be made accessible and is read with
        // get(null); clearing it makes the next FileProvider lookup build its roots from this
        // test's folders instead of reusing paths kept from an earlier test.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Alice signed in (the app keeps its session across the tests of a class until one logs out). */
    private static void signedIn() throws Exception {
        // A null session means no test has signed in yet in this class or an earlier test logged
        // out; logoutFromSettingsEndsTheSession sorts before many tests, so the later ones depend
        // on this check to sign in again.
        if (ServiceFactory.getInstance().getSessionManager().getCurrentSession() == null) {
            SignedInApp.signIn("@alice:localhost");
        }
    }

    /**
     * Fills the old, new and confirm fields of a fresh change-password screen, with confirm equal
     * to new, and taps confirm. It does not wait for the outcome; callers wait on the returned
     * activity's tip view or isFinishing.
     */
    private static ChangePwdActivity changePassword(String old, String password) {
        ChangePwdActivity activity = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.old_pwd_input)).setText(old);
        ((EditText) activity.findViewById(R.id.new_pwd_input)).setText(password);
        ((EditText) activity.findViewById(R.id.confirm_pwd_input)).setText(password);
        activity.findViewById(R.id.bt_confirm).performClick();
        return activity;
    }

    /**
     * Opens the home screen on the shared session, waits for the header name, then taps the
     * settings row; the started intent is only recorded by the shadow, so SettingActivity itself
     * is never created here.
     */
    @Test
    public void homeMineTabShowsTheNameAndOpensSettings() throws Exception {
        signedIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView name = home.findViewById(R.id.displayNameText);
        // contentEquals is used because getText returns a CharSequence; the condition is waited on
        // because the display name arrives after the screen is set up.
        SignedInApp.await(() -> "Alice".contentEquals(name.getText()));
        home.findViewById(R.id.settingsContainer).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logoutFromSettingsEndsTheSession() throws Exception {
        signedIn();
        MXSession session = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
        // The access token is read before logout, since the session is gone afterwards; it is then
        // used to check the server side of the logout.
        String token = session.getCredentials().accessToken;
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        // Idling the main looper lets the confirmation dialog be shown before ShadowDialog is
        // asked for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The dialog is the AndroidX type; only the BUTTON_POSITIVE constant is taken from
        // android.app.AlertDialog, as both classes use the same button ids.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server no longer finding the token proves the logout request reached it, not only
        // that local state was cleared.
        SignedInApp.await(() -> SignedInApp.server.accounts.byToken(token) == null);
        // After the server side, the local account manager and session manager must both report
        // the logged-out state.
        assertFalse(ServiceFactory.getInstance().getAccountManager().isLogin());
        assertNull(ServiceFactory.getInstance().getSessionManager().getCurrentSession());
    }

    @Test
    public void changePasswordAndTheWrongOldPasswordTip() throws Exception {
        signedIn();
        // The request reaches the server with a wrong old password; the tip only turns visible
        // once the answer arrives, so its visibility is waited on before its text is compared.
        ChangePwdActivity wrong = changePassword("wrong-old", "NewPass1");
        TextView tips = wrong.findViewById(R.id.tipsView);
        SignedInApp.await(() -> tips.getVisibility() == View.VISIBLE);
        assertEquals("原密码错误", tips.getText().toString());

        // Same new password, now with the seed password, so the change succeeds and the screen
        // finishes.
        ChangePwdActivity right = changePassword(StubServers.DEFAULT_PASSWORD, "NewPass1");
        SignedInApp.await(right::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        Accounts.Account alice = SignedInApp.server.accounts.get("@alice:localhost");
        // The server's account record is read directly to confirm the new password was stored
        // there, not just accepted by the screen.
        assertEquals("NewPass1", alice.password);
        alice.password = StubServers.DEFAULT_PASSWORD;   // the other tests sign in with the seed password
    }

    @Test
    public void changeTheNickname() throws Exception {
        signedIn();
        DisplayNameActivity activity = Robolectric.buildActivity(DisplayNameActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.displayName)).setText("Alice Liddell");
        // The save action is a menu item rather than a view, so it is triggered through the shadow
        // activity's clickMenuItem.
        shadowOf(activity).clickMenuItem(R.id.complete);
        SignedInApp.await(activity::isFinishing);
        Accounts.Account alice = SignedInApp.server.accounts.get("@alice:localhost");
        assertEquals("Alice Liddell", alice.displayName);
        // The seed display name is put back because later tests, such as
        // nicknameAndPasswordRulesStopBeforeTheServer, compare against it.
        alice.displayName = "Alice";
    }

    @Test
    public void logAnotherDeviceOut() throws Exception {
        signedIn();
        // Alice's other device, logged in through the homeserver with the device description the app sends
        String token = http("POST", "/_matrix/client/r0/login/kong", null, "{\"login_type\":\"pwd\",\"user_id\":\"@alice:localhost\","
                + "\"password\":\"" + StubServers.DEFAULT_PASSWORD + "\",\"device_id\":\"OTHERPHONE\",\"initial_device_display_name\":"
                + "\"{\\\"deviceName\\\":\\\"iPhone\\\",\\\"system\\\":\\\"iOS\\\",\\\"loginTime\\\":1700000000000}\"}")
                .getAsJsonObject().get("access_token").getAsString();

        // The other device signed in over raw HTTP, so the app's own session is untouched; its
        // token was kept to check afterwards that the server revoked it.
        DeviceManageActivity activity = Robolectric.buildActivity(DeviceManageActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_device_list);
        // The list fills after a server round trip, so its size is waited on before it is
        // asserted.
        SignedInApp.await(() -> list.getAdapter().getItemCount() > 0);
        // With two devices signed in, one row in the list and this device's id in the header mean
        // the list holds only the other device.
        assertEquals(1, list.getAdapter().getItemCount());
        // this device heads the screen: by its id, as its login gave it no description
        String thisDevice = ServiceFactory.getInstance().getSessionManager().getCurrentSession().getCredentials().deviceId;
        assertEquals(thisDevice, ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        // The RecyclerView has no size until it is measured and laid out, and only then does it
        // create the row views that getChildAt returns.
        layOut(list);
        // Selecting the row picks the device that the logout button then acts on; tapping logout
        // without a selection is not exercised.
        list.getChildAt(0).performClick();
        activity.findViewById(R.id.bt_logout).performClick();
        SignedInApp.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.logout_succeeded), ShadowToast.getTextOfLatestToast());
        // The token of the other device no longer resolves on the server, so the logout went
        // through for that device only.
        assertNull(SignedInApp.server.accounts.byToken(token));
    }

    /** A request to the stand-in server as another client makes it; answers the JSON body (error bodies too). */
    private static JsonElement http(String method, String path, String token, String json) throws Exception {
        // The path is appended to the server's base URL as is, so callers pass paths starting with
        // '/' and already encoded queries.
        HttpURLConnection c = (HttpURLConnection) new URL(SignedInApp.server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // A null token sends no Authorization header, as for the login calls made before any token
        // exists.
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        // A null body sends nothing, as the GET state query does; setDoOutput has to be set before
        // getOutputStream is called.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for status 400 and above, so those answers are read from the error
        // stream; both are parsed as JSON, which lets tests read errcode fields out of refusals.
        try (InputStreamReader in = new InputStreamReader(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        }
    }

    /**
     * Reads the token from the current session on each call rather than caching it, because
     * several tests sign in again and get a new session; it needs a current session to exist.
     */
    private static String aliceToken() {
        return ServiceFactory.getInstance().getSessionManager().getCurrentSession().getCredentials().accessToken;
    }

    /**
     * Measures and lays the view out in a fixed 1080 by 1920 frame at the origin; lists create
     * only the rows that fit this frame, so longer lists show only their first rows.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static void type(PasswordActivity activity, String digits) {
        // keys is indexed by digit value: for '7', '7' - '0' gives 7 and picks R.id.num7. A
        // character outside '0' to '9' falls outside the array and throws.
        int[] keys = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};
        for (char digit : digits.toCharArray()) {
            activity.findViewById(keys[digit - '0']).performClick();
        }
    }

    @Test
    public void myQrCodeCarriesTheAddingPayload() throws Exception {
        signedIn();
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        ImageView code = activity.findViewById(R.id.qrcode);
        // The code image is set once it is rendered, so the drawable is waited on before anything
        // else is checked or shared.
        SignedInApp.await(() -> code.getDrawable() != null);
        // The id shown is the local part of @alice:localhost, without the '@' and the server part.
        assertEquals("alice", ((TextView) activity.findViewById(R.id.tv_id)).getText().toString());
        activity.findViewById(R.id.bt_share).performClick();   // shares the rendered code once it is kept
        // Popup windows are recorded on the application's shadow, not the activity's, so the
        // latest one is read from there.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof SharePopupWindow);
    }

    @Test
    public void chooseTheLanguage() throws Exception {
        signedIn();
        LanguageSettingsActivity activity = Robolectric.buildActivity(LanguageSettingsActivity.class).setup().get();
        // Choosing English clears the option that follows the system language.
        activity.findViewById(R.id.english_settings).performClick();
        assertFalse(((CompoundButton) activity.findViewById(R.id.system_select)).isChecked());
        activity.findViewById(R.id.confirm_language_select).performClick();
        // Idling after the confirm tap lets the restart dialog be shown before its positive button
        // is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The choice is stored as the code "en" under language_select in the pref_persist file.
        assertEquals("en", activity.getSharedPreferences("pref_persist", Context.MODE_PRIVATE).getString("language_select", null));
        assertNotNull(shadowOf(activity).getNextStartedActivity());   // the app starts again in the chosen language
        // A home screen built after the choice plays the restarted app and must show its title in
        // English.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Messages", ((TextView) home.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void chooseTheFontSize() throws Exception {
        signedIn();
        FontSettingActivity activity = Robolectric.buildActivity(FontSettingActivity.class).setup().get();
        TextView sample = activity.findViewById(R.id.textView);
        float before = sample.getTextSize();
        // onProgressChanged is called directly with fromUser true instead of dragging the seek
        // bar; step 3 must be stored as the font style and enlarge the sample text.
        activity.onProgressChanged(activity.findViewById(R.id.seekBar), 3, true);
        assertEquals(3, Preferences.INSTANCE.getFontStyle());
        assertTrue(sample.getTextSize() > before);
        // Font style goes back to 1 because Preferences is a singleton whose value later screens
        // read.
        Preferences.INSTANCE.setFontStyle(1);
    }

    @Test
    public void chooseTheTheme() throws Exception {
        signedIn();
        ThemeSettingActivity activity = Robolectric.buildActivity(ThemeSettingActivity.class).setup().get();
        RecyclerView themes = activity.findViewById(R.id.rvThemes);
        // The theme list is laid out so its rows exist; row index 1 is the theme checked by name,
        // and tapping it must make ThemeKit report that name as current.
        layOut(themes);
        assertEquals("中国红", ((TextView) themes.getChildAt(1)).getText().toString());
        themes.getChildAt(1).performClick();
        assertEquals("中国红", ThemeKit.INSTANCE.getCurrentTheme());
        // The theme key is reset to empty so later screens do not start in the chosen theme.
        Preferences.INSTANCE.setCurrentThemeKey("");
    }

    @Test
    public void cacheSizeAndClearing() throws Exception {
        signedIn();
        Glide.tearDown();   // as in a fresh process: Glide's cache lies in this test's cache folder
        // A 4096-byte file inside Glide's disk cache folder makes the reported cache size non-zero
        // before clearing.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_manager_disk_cache/picture.0");
        cached.getParentFile().mkdirs();
        try (OutputStream out = new java.io.FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextItemView clear = settings.findViewById(R.id.clear_cache);
        // The description is empty until the size has been computed, so it is waited on before
        // being compared.
        SignedInApp.await(() -> clear.getDescription() != null);
        // Comparing with the app's own formatting of 0 bytes keeps the test free of any particular
        // unit text.
        assertNotEquals(FileFormatKt.formatFileSize(0L), clear.getDescription());
        clear.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing must first remove the file on disk, then update the row to show the formatted
        // zero size.
        SignedInApp.await(() -> !cached.exists());
        SignedInApp.await(() -> FileFormatKt.formatFileSize(0L).equals(clear.getDescription()));
    }

    @Test
    public void turnNotificationsOff() throws Exception {
        signedIn();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextSwitchView notifications = settings.findViewById(R.id.switch_button);
        // Idling lets the switch take the stored notification state before it is read; it starts
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(notifications.getSwitchButton().isChecked());
        notifications.getSwitchButton().performClick();
        // Tapping the switch must turn the JpushUtil notification state off and clear the stored
        // show-notification preference.
        SignedInApp.await(() -> !JpushUtil.INSTANCE.isNotificationButtonOpened(settings));
        assertFalse(Preferences.INSTANCE.isShowNotification());
        // Both flags are turned back on so later tests find notifications enabled again.
        JpushUtil.INSTANCE.setNotificationButtonIsOpen(settings, true);
        Preferences.INSTANCE.setShowNotification(true);
    }

    /** The platform offers version 99.0.0 at the URL, and the user checks for updates and takes it: the service started. */
    private static Intent takeTheNewVersion(String downloadUrl) throws Exception {
        JsonObject version = new JsonObject();
        version.addProperty("latestVersion", "99.0.0");
        version.addProperty("downloadUrl", downloadUrl);
        // The version record is stored under "ANDROID/QM"; the settings screen's update check asks
        // the server for this record.
        SignedInApp.server.service(PlatformApi.class).versions.put("ANDROID/QM", version);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.updateCheck).performClick();
        // The offer dialog is waited on because it appears only after the version answer arrives.
        SignedInApp.await(() -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler start the update service; the shadow
        // application records the start instead of running the service, so callers build the
        // service themselves.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void checkForUpdatesOffersTheNewVersion() throws Exception {
        signedIn();
        // The package is uploaded through the media API so the download URL points at real content
        // the server holds; the answer is an mxc URI.
        String apk = http("POST", "/_matrix/media/r0/upload?filename=qm-99.0.0.apk", aliceToken(), "the new version's package")
                .getAsJsonObject().get("content_uri").getAsString();
        String downloadUrl = SignedInApp.server.baseUrl() + "/_matrix/media/r0/download/" + apk.substring("mxc://".length());
        Intent service = takeTheNewVersion(downloadUrl);
        // The started service and its downloadUrl extra must match the offered version's URL.
        assertEquals(UpdateVersionService.class.getName(), service.getComponent().getClassName());
        assertEquals(downloadUrl, service.getStringExtra("downloadUrl"));
        // getServiceInfo throws when the component is not declared, so the call alone is the
        // check.
        RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(service.getComponent(), 0);   // declared in the manifest
        // The service is built from the recorded intent and given one start command, which runs
        // its download against the server.
        Robolectric.buildService(UpdateVersionService.class, service).create().startCommand(0, 1);
        SignedInApp.await(() -> "最新版本下载成功。".equals(ShadowToast.getTextOfLatestToast()));
        // A successful download ends in an install request carrying the APK MIME type.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Version records are cleared so later update checks find no newer version.
        SignedInApp.server.service(PlatformApi.class).versions.clear();
    }

    @Test
    public void anUpdateWhosePackageIsGoneFailsAndInstallsNothing() throws Exception {
        signedIn();
        // The path names a media id the server does not hold.
        Intent intent = takeTheNewVersion(SignedInApp.server.baseUrl() + "/_matrix/media/r0/download/localhost/no-such-package");
        UpdateVersionService service = Robolectric.buildService(UpdateVersionService.class, intent).create().startCommand(0, 1).get();
        // the server answers 404: the download fails and stops, and its error page goes to no installer
        SignedInApp.await(() -> shadowOf(service).isStoppedBySelf());
        // No install screen may be started for the failed download.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Version records are cleared so later update checks find no newer version.
        SignedInApp.server.service(PlatformApi.class).versions.clear();
    }

    @Test
    public void bindConflictCoversTheOtherUsersBinding() throws Exception {
        signedIn();
        // bob signs in over raw HTTP only to hold the binding; the app session stays the alice
        // one.
        String bob = http("POST", "/_matrix/client/r0/login/kong", null, "{\"login_type\":\"pwd\",\"user_id\":\"@bob:localhost\","
                + "\"password\":\"" + StubServers.DEFAULT_PASSWORD + "\"}").getAsJsonObject().get("access_token").getAsString();
        String bind = "/api/v1/finchat/contact/manager/staff/keycloak";
        // bob binds the token first, so the same binding from the alice account gets the conflict
        // body, which is passed whole as the ERR extra the conflict screen reads.
        http("POST", bind, bob, "{\"token\":\"kc-account-1\"}");
        String conflict = http("POST", bind, aliceToken(), "{\"token\":\"kc-account-1\"}").toString();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindConflictActivity.class)
                .putExtra("ERR", conflict).putExtra("KEY_CLOAK_TOKEN", "kc-account-1");
        BindConflictActivity activity = Robolectric.buildActivity(BindConflictActivity.class, intent).setup().get();
        // The current holder of the binding is shown by name in nameCurr.
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.nameCurr)).getText().toString());
        // each account shows its own phone
        assertEquals("手机号：13800000002", ((TextView) activity.findViewById(R.id.description)).getText().toString());
        assertEquals("手机号：13800000001", ((TextView) activity.findViewById(R.id.descriptionConflict)).getText().toString());
        // The button takes the binding over; the screen then finishes with RESULT_OK and the
        // session's credentials payload carries the new keycloakId.
        activity.findViewById(R.id.button).performClick();
        SignedInApp.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("kc-account-1", ServiceFactory.getInstance().getSessionManager().getCurrentSession().getCredentials().payload.get("keycloakId"));
        // the account is now Alice's: her unbinding names it
        assertEquals("kc-account-1", http("POST", bind + "/unbind", aliceToken(), "{}").getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void turnTheCloudKeyOnWithAPassword() throws Exception {
        ServiceFactory.getInstance().getOptions().getSettings().isCloudSecret = true;   // the host's choice: keys kept by the server
        // Signs in afresh instead of calling signedIn(), so the session starts with the
        // cloud-secret option already set.
        SignedInApp.signIn("@alice:localhost");
        SecurityE2EActivity security = Robolectric.buildActivity(SecurityE2EActivity.class).setup().get();
        ((CompoundButton) security.findViewById(R.id.cloud_secret_switch)).setChecked(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Confirming starts the password screen, whose recorded intent is then used to build it
        // with its extras.
        Intent next = shadowOf(security).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());

        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, next).setup().get();
        // Six digits entered twice: the second entry confirms the first, and matching entries
        // finish the screen.
        type(password, "135790");
        type(password, "135790");   // again, to confirm
        SignedInApp.await(password::isFinishing);
        assertEquals("开启成功", ShadowToast.getTextOfLatestToast());
        // Both the local manager and the server's state query must report the cloud key as on.
        assertTrue(CloudSecretManager.INSTANCE.isCloudSecretOn());
        assertEquals("yes", http("GET", "/api/v1/finchat-control/cloudKey/query/state?userId=%40alice%3Alocalhost", aliceToken(), null)
                .getAsJsonObject().get("open").getAsString());
        // The option lives on the shared ServiceFactory settings, so it is turned off again for
        // the later tests.
        ServiceFactory.getInstance().getOptions().getSettings().isCloudSecret = false;
    }

    @Test
    public void verifyAndChangeTheCloudKeyPassword() throws Exception {
        ServiceFactory.getInstance().getOptions().getSettings().isCloudSecret = true;
        // Signs in afresh so the new session starts with the cloud-secret option on.
        SignedInApp.signIn("@alice:localhost");
        String key = "/api/v1/finchat-control/";
        // The server is given the MD5 hash of 135790, the same form the check endpoint is later
        // called with, so the verify screen has a stored hash to compare.
        http("POST", key + "cloudKey/open", aliceToken(), "{\"userId\":\"@alice:localhost\",\"password\":\"" + MD5Utils.getMD5String("135790") + "\"}");
        // The type extra VERIFY_PASSWORD selects the screen's verify mode; the same intent is
        // reused for both attempts.
        Intent verify = new Intent(RuntimeEnvironment.getApplication(), PasswordActivity.class).putExtra("type", "VERIFY_PASSWORD");

        PasswordActivity wrong = Robolectric.buildActivity(PasswordActivity.class, verify).setup().get();
        type(wrong, "111111");
        SignedInApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A wrong entry leaves the screen open and shows an alert asking for the old password
        // again.
        assertEquals("密码错误\n请重新输入旧密码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The right password finishes the verify screen and starts the change step, whose intent
        // is taken from the finished screen.
        PasswordActivity old = Robolectric.buildActivity(PasswordActivity.class, verify).setup().get();
        type(old, "135790");
        SignedInApp.await(old::isFinishing);
        PasswordActivity change = Robolectric.buildActivity(PasswordActivity.class, shadowOf(old).getNextStartedActivity()).setup().get();
        // The new password entered twice, the second time to confirm.
        type(change, "246802");
        type(change, "246802");
        SignedInApp.await(change::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        String check = "{\"userId\":\"@alice:localhost\",\"password\":\"%s\"}";
        // The old hash now gets errcode 1005, while the answer for the new hash has no errcode at
        // all.
        assertEquals("1005", http("POST", key + "userPwdHash/check", aliceToken(), String.format(check, MD5Utils.getMD5String("135790")))
                .getAsJsonObject().get("errcode").getAsString());
        assertFalse(http("POST", key + "userPwdHash/check", aliceToken(), String.format(check, MD5Utils.getMD5String("246802")))
                .toString().contains("errcode"));
        // The option lives on the shared ServiceFactory settings, so it is turned off again for
        // the later tests.
        ServiceFactory.getInstance().getOptions().getSettings().isCloudSecret = false;
    }

    @Test
    public void changePasswordEncryptedWithTheServersRsaKey() throws Exception {
        signedIn();
        PlatformApi platform = SignedInApp.server.service(PlatformApi.class);
        // The flag changes how the shared platform service answers; the finally block turns it off
        // even when the wait fails, since the same server object serves every later test.
        platform.rsa = true;
        try {
            SignedInApp.await(changePassword(StubServers.DEFAULT_PASSWORD, "NewPass2")::isFinishing);
        } finally {
            platform.rsa = false;
        }
        Accounts.Account alice = SignedInApp.server.accounts.get("@alice:localhost");
        // The server stored the new password, so it must be reset to the seed password for later
        // sign-ins.
        assertEquals("NewPass2", alice.password);
        alice.password = StubServers.DEFAULT_PASSWORD;
    }

    @Test
    public void importKeysListsTheKeyFilesOnTheNetDisk() throws Exception {
        signedIn();
        // a key file another device exported to Alice's net disk, and a file that is no key
        stubserver.NetDiskApi disk = SignedInApp.server.service(stubserver.NetDiskApi.class);
        java.util.Map<String, String> upload = new java.util.HashMap<>();
        upload.put("content", "{\"msgtype\":\"m.file\",\"body\":\"security_key_2026-12-01.txt\",\"mimetype\":\"text/plain\",\"isSecretKey\":true}");
        disk.addUpload("@alice:localhost", upload, null, 64);
        upload.put("content", "{\"msgtype\":\"m.file\",\"body\":\"report.pdf\",\"mimetype\":\"application/pdf\"}");
        disk.addUpload("@alice:localhost", upload, null, 64);

        SecurityKeyActivity activity = Robolectric.buildActivity(SecurityKeyActivity.class).setup().get();
        RecyclerView files = activity.findViewById(R.id.recyclerview);
        // The list fills after the net disk answers, so it is waited on before being laid out and
        // counted.
        SignedInApp.await(() -> files.getAdapter().getItemCount() > 0);
        layOut(files);
        assertEquals(1, files.getAdapter().getItemCount());
        assertEquals("security_key_2026-12-01.txt", ((TextView) files.getChildAt(0)).getText().toString());
    }

    /** The texts of a laid-out list's rows (each row's TextViews, joined by '|'). */
    private static java.util.List<String> rows(RecyclerView list) {
        // Lays the list out first so its rows exist; only rows fitting the 1080 by 1920 frame are
        // read.
        layOut(list);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Walks the view tree depth first, appending each TextView's text with '|' before every text
     * but the row's first: a title view and a value view give "title|value". Views that are
     * neither TextView nor ViewGroup add nothing.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(out.length() == 0 ? "" : "|").append(((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void personalDetailFromTheMineHeaderShowsTheProfile() throws Exception {
        signedIn();
        // The server profile for the account gets an email and a position, which the detail screen
        // lists as rows.
        PlatformApi.Profile profile = SignedInApp.server.service(PlatformApi.class).profile("@alice:localhost");
        profile.email = "alice@example.org";
        profile.position = "Analyst";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The mine header starts the personal detail screen; its recorded intent is used to build
        // that screen.
        home.findViewById(R.id.mineContainer).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(com.syvonix.finochat.mine.view.PersonalDetailActivity.class.getName(), next.getComponent().getClassName());

        com.syvonix.finochat.mine.view.PersonalDetailActivity detail =
                Robolectric.buildActivity(com.syvonix.finochat.mine.view.PersonalDetailActivity.class, next).setup().get();
        assertEquals("alice", ((TextView) detail.findViewById(R.id.accountName)).getText().toString());
        RecyclerView details = detail.findViewById(R.id.details);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));   // the profile is asked for after 100 ms
        SignedInApp.await(() -> details.getAdapter().getItemCount() > 0);
        java.util.List<String> rows = rows(details);
        // The rows list is the failure message, so a failing run shows every row text read.
        assertTrue(rows.toString(), rows.contains(detail.getString(R.string.mail) + "|alice@example.org"));
        assertTrue(rows.toString(), rows.contains(detail.getString(R.string.position) + "|Analyst"));
        // the profile shown again replaces its rows: the list hears of the old ones leaving
        com.syvonix.finochat.mine.adapter.ProfileAdapter adapter = (com.syvonix.finochat.mine.adapter.ProfileAdapter) details.getAdapter();
        // The counter array is read after insertData: with one item inserted, notified[0] must
        // equal the adapter's new item count.
        int[] notified = SignedInApp.notifiedCount(adapter);
        adapter.insertData(java.util.Collections.singletonList(new com.syvonix.finochat.mine.model.ProfileItem(detail.getString(R.string.mail), "alice@example.org", null)));
        assertEquals(adapter.getItemCount(), notified[0]);
        // The profile fields are cleared so later screens show the profile without them.
        profile.email = null;
        profile.position = null;
    }

    @Test
    public void showTheCurrentServerAddress() throws Exception {
        signedIn();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.the_current_network_address).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // android.R.id.message is the dialog's message view; its text must begin with the server's
        // base URL.
        String address = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(address, address.startsWith(SignedInApp.server.baseUrl()));
    }

    @Test
    public void privacyPolicyOpensItsPage() throws Exception {
        signedIn();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.privacypolicy).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(com.syvonix.finochat.modules.common.WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The page address travels in the EXTRA_URL extra of the web view screen.
        assertEquals("http://file.docs.example/privacypolicy.html", next.getStringExtra("EXTRA_URL"));
        settings.getPackageManager().getActivityInfo(next.getComponent(), 0);   // declared in the manifest
    }

    @Test
    public void settingsShowTheBoundQqNumber() throws Exception {
        signedIn();
        // The bound number is stored as JSON before the screen is built; commit() writes at once,
        // so SettingActivity finds the value when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_persist", Context.MODE_PRIVATE).edit()
                .putString("pref_qq_state", "{\"qq\":\"10086\"}").commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("10086", ((TextItemView) settings.findViewById(R.id.font_qq)).getDescription());
    }

    @Test
    public void mineTabFileSpaceOpensTheNetDisk() throws Exception {
        SignedInApp.signIn("@alice:localhost");   // the app adds the item as the session starts, the licence granting the net disk
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // awaitRow waits for the row with that title in the mine list, which appears only once the
        // session has started.
        SignedInApp.awaitRow(home, R.id.rv_mine, "文件空间").performClick();
        assertEquals(com.syvonix.finochat.netdisk.FileSpaceActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsRowsShowTheirTitles() throws Exception {
        signedIn();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // rows and titles are parallel arrays: index i of one pairs with index i of the other, so
        // a new row needs entries in both at the same position.
        int[] rows = {R.id.switch_button, R.id.language_setting, R.id.font_setting, R.id.theme_setting, R.id.the_current_network_address,
                R.id.upload_log, R.id.clear_cache, R.id.device_manage, R.id.securitySetting, R.id.changePassword, R.id.font_qq,
                R.id.updateCheck, R.id.privacypolicy};
        String[] titles = {"新消息通知", "语言", "字体大小", "主题设置", "当前网络地址", "上传日志", "清除缓存", "设备管理", "安全", "修改密码", "QQ",
                "检查更新", "隐私政策"};
        for (int i = 0; i < rows.length; i++) {
            // The title is also the failure message, so a failing run names the row whose title is
            // missing.
            assertTrue(titles[i], SignedInApp.shows(settings.findViewById(rows[i]), titles[i]));
        }
    }

    @Test
    public void mineTabPluginItemsAndUnbindingTheKeycloakAccount() throws Exception {
        signedIn();
        final java.util.List<Object> selected = new java.util.ArrayList<>();
        java.util.List<com.syvonix.finochat.sdk.IPluginManager.MenuItem> items = new java.util.ArrayList<>();
        // Two plugin menu items with ids 102 and 7; the callback records the name of each tapped
        // item in selected.
        items.add(new com.syvonix.finochat.sdk.IPluginManager.MenuItem(102, "绑定账号", 0));
        items.add(new com.syvonix.finochat.sdk.IPluginManager.MenuItem(7, "我的积分", 0));
        ServiceFactory.getInstance().getPluginManager().registerMineMenu(items, (context, item, extras) -> selected.add(item.name));
        MXSession session = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
        // Removing keycloakId makes the binding row show as not bound.
        session.getCredentials().payload.remove("keycloakId");
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            RecyclerView mine = home.findViewById(R.id.rv_mine);
            // The list is waited on until exactly the two plugin rows are present.
            SignedInApp.await(() -> mine.getAdapter() != null && mine.getAdapter().getItemCount() == 2);
            // An item with an empty status text still gets the '|' separator, as the second row
            // shows.
            assertEquals(java.util.Arrays.asList("绑定账号|去绑定", "我的积分|"), rows(mine));
            // Rows are tapped second then first, and selected must record them in that order.
            mine.getChildAt(1).performClick();
            mine.getChildAt(0).performClick();   // not bound: the plugin binds
            assertEquals(java.util.Arrays.asList("我的积分", "绑定账号"), selected);

            // bound (as the plugin's binding leaves it): the row offers unbinding
            http("POST", "/api/v1/finchat/contact/manager/staff/keycloak", aliceToken(), "{\"token\":\"kc-account-2\"}");
            // The binding is made on the server and the payload set by hand, matching what the
            // plugin's binding leaves; notifyDataSetChanged redraws the row with its bound status.
            session.getCredentials().payload.put("keycloakId", "kc-account-2");
            mine.getAdapter().notifyDataSetChanged();
            assertEquals("绑定账号|已绑定", rows(mine).get(0));
            mine.getChildAt(0).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Confirming the dialog unbinds; the success toast is waited on before the payload and
            // server are checked.
            SignedInApp.await(() -> "解除绑定成功".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(session.getCredentials().payload.get("keycloakId"));
            // A second unbind finds no binding left on the server.
            assertTrue(http("POST", "/api/v1/finchat/contact/manager/staff/keycloak/unbind", aliceToken(), "{}").toString().contains("FC_NOT_FOUND"));
        } finally {
            // The registered items are removed even on failure, so later mine tabs show no plugin
            // rows.
            ServiceFactory.getInstance().getPluginManager().clearMineExtMenu();
        }
    }

    @Test
    public void changeTheOwnAvatarThroughAlbumAndCrop() throws Exception {
        signedIn();
        // The storage permission is granted up front so tapping the avatar goes straight to the
        // album picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        com.syvonix.finochat.mine.view.PersonalDetailActivity detail =
                Robolectric.buildActivity(com.syvonix.finochat.mine.view.PersonalDetailActivity.class).setup().get();
        detail.findViewById(R.id.avatar_container).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent album = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, album.getAction());

        // the album answers with a picture; the crop screen opens on it
        File picture = new File(detail.getCacheDir(), "picked.jpeg");
        // A small real JPEG gives the picked URI actual image content for the crop and upload
        // steps.
        try (OutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answering the chooser with the picture must start the crop screen, which is checked by
        // class name.
        shadowOf(detail).receiveResult(album, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        Intent crop = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        detail.getPackageManager().getActivityInfo(crop.getComponent(), 0);   // declared in the manifest

        // the crop screen writes its output where it was asked to, and answers
        android.net.Uri output = crop.getParcelableExtra("com.yalantis.ucrop.OutputUri");
        // The copy replaces whatever is already at the crop output path, then the crop result
        // carries that same URI back.
        java.nio.file.Files.copy(picture.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("com.yalantis.ucrop.OutputUri", output));
        // The success toast is waited on, then the server's account must hold an mxc avatar URL.
        SignedInApp.await(() -> detail.getString(R.string.fc_update_avatar_succeed).equals(ShadowToast.getTextOfLatestToast()));
        String avatar = SignedInApp.server.accounts.get("@alice:localhost").avatarUrl;
        assertNotNull(avatar);
        assertTrue(avatar, avatar.startsWith("mxc://"));
    }

    @Test
    public void saveMyQrCodeToThePictures() throws Exception {
        signedIn();
        // Both storage permissions are granted so saving does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        ImageView code = activity.findViewById(R.id.qrcode);
        // The code image must be rendered before saving, since saving uses the rendered picture.
        SignedInApp.await(() -> code.getDrawable() != null);
        activity.findViewById(R.id.tv_save_to_phone).performClick();
        SignedInApp.await(() -> activity.getString(R.string.picture_saved_successfully).equals(ShadowToast.getTextOfLatestToast()));
        java.util.List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        // The newest insert recorded by the shadow content resolver must target a media content
        // URI.
        assertTrue(inserts.get(inserts.size() - 1).getUri().toString().startsWith("content://media/"));
    }

    @Test
    public void nicknameAndPasswordRulesStopBeforeTheServer() throws Exception {
        signedIn();
        Accounts.Account alice = SignedInApp.server.accounts.get("@alice:localhost");
        // A blank name is refused with a toast and the screen stays open; nothing is sent.
        DisplayNameActivity blank = Robolectric.buildActivity(DisplayNameActivity.class).setup().get();
        ((EditText) blank.findViewById(R.id.displayName)).setText("   ");
        shadowOf(blank).clickMenuItem(R.id.complete);
        assertEquals(blank.getString(R.string.nickname_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(blank.isFinishing());
        // The seed name with spaces around it counts as unchanged: a toast, the screen finishes,
        // and the server keeps the seed name.
        DisplayNameActivity same = Robolectric.buildActivity(DisplayNameActivity.class).setup().get();
        ((EditText) same.findViewById(R.id.displayName)).setText(" Alice ");
        shadowOf(same).clickMenuItem(R.id.complete);
        assertEquals(same.getString(R.string.same_old_nickname), ShadowToast.getTextOfLatestToast());
        assertTrue(same.isFinishing());
        assertEquals("Alice", alice.displayName);

        // Each row is old, new, confirm and a key; the key picks the expected tip: same gives
        // same_passwords_prompt, confirmation gives confirmation_password_error, anything else
        // letter_case_reminder.
        String[][] cases = {
                {StubServers.DEFAULT_PASSWORD, StubServers.DEFAULT_PASSWORD, StubServers.DEFAULT_PASSWORD, "same"},
                {StubServers.DEFAULT_PASSWORD, "NewPass1", "NewPass2", "confirmation"},
                {StubServers.DEFAULT_PASSWORD, "newpass1", "newpass1", "letter_case"}};
        for (String[] c : cases) {
            ChangePwdActivity activity = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.old_pwd_input)).setText(c[0]);
            ((EditText) activity.findViewById(R.id.new_pwd_input)).setText(c[1]);
            ((EditText) activity.findViewById(R.id.confirm_pwd_input)).setText(c[2]);
            activity.findViewById(R.id.bt_confirm).performClick();
            // Idling lets the tip be set before it is read; the screen must stay open in every
            // case.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            String tip = ((TextView) activity.findViewById(R.id.tipsView)).getText().toString();
            String expected = c[3].equals("same") ? activity.getString(R.string.same_passwords_prompt)
                    : c[3].equals("confirmation") ? activity.getString(R.string.confirmation_password_error)
                    : activity.getString(R.string.letter_case_reminder);
            assertEquals(c[3], expected, tip);
            assertFalse(activity.isFinishing());
        }
        ChangePwdActivity shortOne = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        ((EditText) shortOne.findViewById(R.id.old_pwd_input)).setText(StubServers.DEFAULT_PASSWORD);
        ((EditText) shortOne.findViewById(R.id.new_pwd_input)).setText("Pass1");
        ((EditText) shortOne.findViewById(R.id.confirm_pwd_input)).setText("Pass1");
        // The button state is read without tapping: a five-character password keeps it disabled.
        assertFalse(shortOne.findViewById(R.id.bt_confirm).isEnabled());   // too short to send
        // None of the refused changes may reach the server, so the seed password is still stored.
        assertEquals(StubServers.DEFAULT_PASSWORD, alice.password);

        // the eye shows the password and hides it again; the field stays a text field
        com.syvonix.finochat.widget.PasswordView field = new com.syvonix.finochat.widget.PasswordView(shortOne);
        EditText input = field.findViewById(R.id.et_password);
        // Two taps, show then hide; the input class is masked with TYPE_MASK_CLASS so only the
        // class is compared and the password variation bits are ignored.
        for (int tap = 0; tap < 2; tap++) {
            field.findViewById(R.id.iv_swan_eye).performClick();
            assertEquals(android.text.InputType.TYPE_CLASS_TEXT, input.getInputType() & android.text.InputType.TYPE_MASK_CLASS);
        }
    }

    @Test
    public void myQrCodeFromTheAddFriendHub() throws Exception {
        signedIn();
        // A bare Activity is enough as the context from which the add-friend hub is started.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        com.syvonix.finochat.sdk.FinoChatClient.getInstance().chatUIManager().addFriend(home);
        Activity hub = Robolectric.buildActivity(com.syvonix.finochat.finocontacts.contact.relationship.adding.views.FriendAddingCategory.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The hub's view id comes from the contacts module's own R class.
        hub.findViewById(com.syvonix.finochat.finocontacts.R.id.myQrCodeContainer).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), next.getComponent().getClassName());
        QRCodeActivity code = Robolectric.buildActivity(QRCodeActivity.class, next).setup().get();
        // The QR screen opened from the hub must render its code just like one opened from the
        // mine tab.
        SignedInApp.await(() -> ((ImageView) code.findViewById(R.id.qrcode)).getDrawable() != null);
    }

    @Test
    public void checkForUpdatesWithoutANewerVersion() throws Exception {
        signedIn();
        PlatformApi platform = SignedInApp.server.service(PlatformApi.class);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The expected toast text is read from resources once the screen exists.
        String newest = settings.getString(R.string.is_newest_version);
        platform.versions.clear();   // the server knows no version
        settings.findViewById(R.id.updateCheck).performClick();
        SignedInApp.await(() -> newest.equals(ShadowToast.getTextOfLatestToast()));

        JsonObject older = new JsonObject();
        older.addProperty("latestVersion", "0.0.1");
        older.addProperty("downloadUrl", SignedInApp.server.baseUrl() + "/old.apk");
        platform.versions.put("ANDROID/QM", older);
        // The toast record is reset so the second wait cannot be satisfied by the toast from the
        // first check.
        ShadowToast.reset();
        settings.findViewById(R.id.updateCheck).performClick();
        SignedInApp.await(() -> newest.equals(ShadowToast.getTextOfLatestToast()));
        // An older version must not open the offer dialog either.
        assertNull(ShadowDialog.getLatestDialog());
        platform.versions.clear();
    }

    @Test
    public void checkForUpdatesSeesATrailingZeroAsTheSameVersion() throws Exception {
        signedIn();
        PlatformApi platform = SignedInApp.server.service(PlatformApi.class);
        String installed = ServiceFactory.getInstance().getOptions().sdkVersion;
        // The installed version is set to 2.3 against an offered 2.3.0; the finally block restores
        // the real version and clears the records even when the check fails.
        ServiceFactory.getInstance().getOptions().sdkVersion = "2.3";
        try {
            JsonObject same = new JsonObject();
            same.addProperty("latestVersion", "2.3.0");
            same.addProperty("downloadUrl", SignedInApp.server.baseUrl() + "/same.apk");
            platform.versions.put("ANDROID/QM", same);
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            String newest = settings.getString(R.string.is_newest_version);
            settings.findViewById(R.id.updateCheck).performClick();
            SignedInApp.await(() -> newest.equals(ShadowToast.getTextOfLatestToast()));
            // Equal versions give the up-to-date toast and no offer dialog.
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            ServiceFactory.getInstance().getOptions().sdkVersion = installed;
            platform.versions.clear();
        }
    }

    @Test
    public void exportTheKeysToAFileAndImportThem() throws Exception {
        signedIn();
        SecurityE2EActivity security = Robolectric.buildActivity(SecurityE2EActivity.class).setup().get();
        security.findViewById(R.id.exportKey).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The export dialog takes the passphrase twice; both entries match here.
        android.app.Dialog export = ShadowDialog.getLatestDialog();
        ((EditText) export.findViewById(R.id.dialog_e2e_keys_passphrase_edit_text)).setText("key pass 1");
        ((EditText) export.findViewById(R.id.dialog_e2e_keys_confirm_passphrase_edit_text)).setText("key pass 1");
        export.findViewById(R.id.exportKeysButton).performClick();
        // The toast text is a fixed prefix followed by the file path, which is sliced off to find
        // the exported file.
        SignedInApp.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("导出成功到"));
        File file = new File(ShadowToast.getTextOfLatestToast().substring("导出成功到".length()));
        // The file must begin with the session data header written by the export.
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .startsWith("-----BEGIN MEGOLM SESSION DATA-----"));

        // the file picked from the phone, once with a wrong passphrase, then with the right one
        importKeys(security, file, "key pass 2");
        // A wrong passphrase shows the crypto library's error message as the toast.
        assertEquals("Authentication check failed: incorrect password?", ShadowToast.getTextOfLatestToast());
        importKeys(security, file, "key pass 1");
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyFileOnTheNetDiskIsImported() throws Exception {
        signedIn();
        // a key file this account exported from another device to its net disk
        MXSession session = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
        // A one-element array lets the anonymous callback store the exported bytes; exported[0] is
        // read right after the call, so the callback must have run by then.
        byte[][] exported = new byte[1][];
        session.getCrypto().exportRoomKeys("disk pass", new org.gallarel.androidsdk.rest.callback.SimpleApiCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] info) {
                exported[0] = info;
            }
        });
        // The bytes are uploaded as media; the returned URL and the byte length describe the net
        // disk entry.
        String url = com.syvonix.finochatapp.SignedInApp.upload(session, exported[0], "text/plain");
        java.util.Map<String, String> upload = new java.util.HashMap<>();
        upload.put("content", "{\"msgtype\":\"m.file\",\"body\":\"security_key_2026-12-02.txt\",\"mimetype\":\"text/plain\",\"isSecretKey\":true}");
        SignedInApp.server.service(stubserver.NetDiskApi.class).addUpload("@alice:localhost", upload, url, exported[0].length);

        SecurityKeyActivity activity = Robolectric.buildActivity(SecurityKeyActivity.class).setup().get();
        RecyclerView files = activity.findViewById(R.id.recyclerview);
        // rows() lays the list out on each call, so the row index found is the row then tapped.
        SignedInApp.await(() -> rows(files).contains("security_key_2026-12-02.txt"));
        files.getChildAt(rows(files).indexOf("security_key_2026-12-02.txt")).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog importing = ShadowDialog.getLatestDialog();
        ((EditText) importing.findViewById(R.id.dialog_e2e_keys_passphrase_edit_text)).setText("disk pass");
        importing.findViewById(R.id.importKeysButton).performClick();
        // Importing with the right passphrase finishes the key screen and shows the success toast.
        SignedInApp.await(activity::isFinishing);
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportKeysNeedsTwoMatchingPassphrases() throws Exception {
        signedIn();
        SecurityE2EActivity security = Robolectric.buildActivity(SecurityE2EActivity.class).setup().get();
        security.findViewById(R.id.exportKey).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog export = ShadowDialog.getLatestDialog();
        EditText first = export.findViewById(R.id.dialog_e2e_keys_passphrase_edit_text);
        EditText second = export.findViewById(R.id.dialog_e2e_keys_confirm_passphrase_edit_text);
        View button = export.findViewById(R.id.exportKeysButton);
        // The button stays disabled until both fields are non-empty and equal; "key pas" against
        // "key pass" and a trailing space both count as different.
        assertFalse(button.isEnabled());
        second.setText("key pass");
        assertFalse(button.isEnabled());   // the first one empty
        first.setText("key pas");
        assertFalse(button.isEnabled());
        first.setText("key pass");
        assertTrue(button.isEnabled());
        second.setText("key pass ");
        assertFalse(button.isEnabled());
    }

    @Test
    public void theCloudKeysComeToANewDeviceWithThePassword() throws Exception {
        ServiceFactory.getInstance().getOptions().getSettings().isCloudSecret = true;
        // Signs in afresh so the new session starts with the cloud-secret option on.
        SignedInApp.signIn("@alice:localhost");
        // another device of Alice's turned the cloud key on and uploaded its keys
        String hash = MD5Utils.getMD5String("135790");
        http("POST", "/api/v1/finchat-control/cloudKey/open", aliceToken(), "{\"userId\":\"@alice:localhost\",\"password\":\"" + hash + "\"}");
        String[] keys = new String[1];
        ServiceFactory.getInstance().getSessionManager().getCurrentSession().getCrypto().exportRoomKeys("135790",
                new org.gallarel.androidsdk.rest.callback.SimpleApiCallback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] info) {
                        keys[0] = new String(info, StandardCharsets.UTF_8);
                    }
                });
        // The upload path carries the user id and the password hash, and the body is the exported
        // key text.
        http("POST", "/api/v1/finchat-control/cloudKey/upload/@alice:localhost/" + hash, aliceToken(), keys[0]);

        // The type extra VERIFY_SET_PASSWORD selects the mode that verifies the password and
        // imports the server's keys.
        PasswordActivity verify = Robolectric.buildActivity(PasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PasswordActivity.class).putExtra("type", "VERIFY_SET_PASSWORD")).setup().get();
        type(verify, "135790");
        // showedToast looks for any toast with this text, not only the latest, since more toasts
        // may follow it.
        SignedInApp.await(() -> ShadowToast.showedToast("导入密钥成功"));
        assertTrue(verify.isFinishing());
        // The verified password must be kept by the cloud secret manager.
        assertEquals("135790", CloudSecretManager.INSTANCE.getCloudSecretPassword());
        // The option lives on the shared ServiceFactory settings, so it is turned off again for
        // the later tests.
        ServiceFactory.getInstance().getOptions().getSettings().isCloudSecret = false;
    }

    private static void importKeys(SecurityE2EActivity security, File file, String passphrase) throws InterruptedException {
        Thread.sleep(1100);   // the button takes one tap a second (throttleFirst, on the clock)
        security.findViewById(R.id.importKey).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The picker is started for a result, so its intent is read from the for-result record;
        // receiveResult needs that intent to route the answer.
        Intent pick = shadowOf(security).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the picker with a file URI to the exported file.
        shadowOf(security).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog importing = ShadowDialog.getLatestDialog();
        ((EditText) importing.findViewById(R.id.dialog_e2e_keys_passphrase_edit_text)).setText(passphrase);
        // The import dialog asks for the passphrase; tapping import runs the import.
        importing.findViewById(R.id.importKeysButton).performClick();
        // Idling lets the import finish and post its toast before callers read it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
