package com.syvonix.finochatapp.modules.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syvonix.finochat.components.app.TaskManager;
import com.syvonix.finochat.rest.TokenManager;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.R;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatapp.modules.home.HomeActivity;
import com.syvonix.finochatapp.modules.login.AccountJobsTest.Result;

import android.net.Uri;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.client.LoginRestClient;
import org.gallarel.androidsdk.rest.model.login.LoginUser;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.message.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.Accounts;
import stubserver.Homeserver;
import stubserver.PlatformApi;
import stubserver.StubServers;

/**
 * The token jobs (jobs.md §2 A: token refresh), on a fresh sign-in: a sign-in right after another session's logout
 * waits for that session's open long poll (up to 30 s), longer than the tests wait. In name order: the launch first (its
 * session's start is reported once per process), the logins after the one that logs out.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TokenJobsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        SignedInApp.startServers();
    }

    @AfterClass
    public static void stopServers() {
        SignedInApp.stopServers();
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        Credentials credentials = session.getHomeServerConfig().getCredentials();
        String before = credentials.accessToken;
        // only this call meets the expired token (a sync meeting it at the same time would log out before the refresh)
        session.pauseEventStream();
        SignedInApp.server.accounts.revoke(before);   // the server lets the access token expire
        Result<Boolean> exists = new Result<>();
        ServiceFactory.getInstance().getAccountManager().isPasswordExists("@alice:localhost", exists);
        exists.await();
        assertEquals(null, exists.error);
        assertEquals(Boolean.TRUE, exists.data);
        assertEquals("@alice:localhost", SignedInApp.server.accounts.byToken(credentials.accessToken).userId);
    }

    @Test
    public void aTokenNearItsEndIsRefreshedOnItsOwnAndTheSessionGoesOn() throws Exception {
        // TokenManager registers the refresh's receiver once per process: anew here, on this test's Application
        Field registered = TokenManager.class.getDeclaredField("hasRegister");
        registered.setAccessible(true);
        registered.setBoolean(null, false);
        SignedInApp.server.accounts.tokenLifetime = 100;   // seconds: the app refreshes so short a token a minute before its end
        MXSession session;
        try {
            session = SignedInApp.signIn("@alice:localhost");
        } finally {
            SignedInApp.server.accounts.tokenLifetime = 30 * 60;
        }
        TaskManager.INSTANCE.init(RuntimeEnvironment.getApplication());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Credentials credentials = session.getHomeServerConfig().getCredentials();
        String before = credentials.accessToken;
        // the login scheduled the refresh's alarm, and the device's clock reaches it
        PendingIntent alarm = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 1,
                new Intent("com.syvonix.refreshtokenaction"), PendingIntent.FLAG_NO_CREATE);
        alarm.send();
        SignedInApp.await(() -> !before.equals(credentials.accessToken));

        // the sync goes on with the new token (the one that waited with the old token ends as usual), and so do sends
        String roomId = SignedInApp.room(session, "Refreshed");
        Message message = new Message();
        message.body = "sent with the new token";
        AtomicBoolean sent = new AtomicBoolean();
        session.getDataHandler().getRoom(roomId).sendEvent(new Event(message, "@alice:localhost", roomId), new SimpleApiCallback<Void>() {
            @Override
            public void onSuccess(Void info) {
                sent.set(true);
            }
        });
        SignedInApp.await(sent::get);
        assertEquals("sent with the new token", SignedInApp.messages(credentials.accessToken, roomId, 1).get(0)
                .getAsJsonObject().getAsJsonObject("content").get("body").getAsString());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        home.destroy();
    }

    @Test
    public void aStoredLoginOpensHomeAtLaunch() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        splash.destroy();
    }

    /** The real-name screen of the signed-in Alice, once it shows her profile's number (masked). */
    private static RealnameAuthenticationActivity realNameScreen() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        RealnameAuthenticationActivity screen = Robolectric.buildActivity(RealnameAuthenticationActivity.class).setup().get();
        TextView phone = screen.findViewById(R.id.phone_number);
        SignedInApp.await(() -> "138****0001".contentEquals(phone.getText()));
        return screen;
    }

    /** Asks for a code: the slider screen the real-name screen opens for its result, with its picture loaded. */
    private static SendVerificationCodeActivity openSlider(RealnameAuthenticationActivity screen) throws Exception {
        screen.findViewById(R.id.send_dynamic_verification).performClick();
        SignedInApp.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        SendVerificationCodeActivity slider = Robolectric.buildActivity(SendVerificationCodeActivity.class, intent).setup().get();
        SignedInApp.await(() -> !"".equals(pictureId(slider)));
        return slider;
    }

    private static String pictureId(SendVerificationCodeActivity slider) throws Exception {
        Field pictureId = SendVerificationCodeActivity.class.getDeclaredField("pictureId");
        pictureId.setAccessible(true);
        return (String) pictureId.get(slider);
    }

    /** Drags the slider's piece to a place of the track (0..1), as a finger does. */
    private static void drag(SendVerificationCodeActivity slider, float place) {
        int big = slider.findViewById(R.id.jigsaw_puzzle_big).getWidth();
        int small = slider.findViewById(R.id.jigsaw_puzzle_small).getWidth();
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, small, 10, 0));
        ((SeekBar) slider.findViewById(R.id.the_seekBar)).setProgress(1 + (int) (place * 99));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, small + place * (big - small), 10, 0));
    }

    @Test
    public void realNameBindingRefusesAMissedSliderAndAWrongCode() throws Exception {
        RealnameAuthenticationActivity screen = realNameScreen();
        ((EditText) screen.findViewById(R.id.input_code)).setText("123456");
        screen.findViewById(R.id.authentication).performClick();
        SignedInApp.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // the piece dropped beside the gap: no code is sent, and a new picture comes
        SendVerificationCodeActivity slider = openSlider(screen);
        String first = pictureId(slider);
        float gap = platform().sliderGap(first);
        drag(slider, gap > 0.5f ? gap - 0.3f : gap + 0.3f);
        SignedInApp.await(() -> !first.equals(pictureId(slider)) && !"".equals(pictureId(slider)));
        assertEquals(slider.getString(R.string.verification_code_sent_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(slider.isFinishing());
        assertEquals(null, platform().sentSmsCode("13800000001"));
    }

    @Test
    public void realNameCodeIsAskedForTheNumberAsLastTyped() throws Exception {
        // Alice's profile has no mobile: she types one, asks for a code, then corrects the number and asks again
        Accounts.Account alice = SignedInApp.server.accounts.get("@alice:localhost");
        String phone = alice.phone;
        alice.phone = null;
        try {
            SignedInApp.signIn("@alice:localhost");
            RealnameAuthenticationActivity screen = Robolectric.buildActivity(RealnameAuthenticationActivity.class).setup().get();
            for (String number : new String[] {"13900000001", "13900000002"}) {
                ((EditText) screen.findViewById(R.id.phone_number)).setText(number);
                screen.findViewById(R.id.send_dynamic_verification).performClick();
                SignedInApp.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
                assertEquals(number, shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("phoneNum"));
            }
        } finally {
            alice.phone = phone;
        }
    }

    @Test
    public void realNamePhoneBindingWithTheSliderCode() throws Exception {
        RealnameAuthenticationActivity screen = realNameScreen();
        SendVerificationCodeActivity slider = openSlider(screen);
        // the user drags the piece onto the gap its picture shows
        drag(slider, platform().sliderGap(pictureId(slider)));
        SignedInApp.await(slider::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(slider).getResultCode());
        shadowOf(screen).receiveResult(slider.getIntent(), Activity.RESULT_OK, shadowOf(slider).getResultIntent());

        ((EditText) screen.findViewById(R.id.input_code)).setText(platform().sentSmsCode("13800000001"));
        screen.findViewById(R.id.authentication).performClick();
        SignedInApp.await(screen::isFinishing);
        assertEquals("号码绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(platform().profile("@alice:localhost").phoneValidated);
    }

    @Test
    public void realNameSliderWithTheNetworkGoneSaysTheCodeWasNotSent() throws Exception {
        RealnameAuthenticationActivity screen = realNameScreen();
        SendVerificationCodeActivity slider = openSlider(screen);
        float gap = platform().sliderGap(pictureId(slider));
        // the connection is gone when the piece is let go (the session's sync stopped first)
        SignedInApp.endSession();
        int port = java.net.URI.create(SignedInApp.server.baseUrl()).getPort();
        SignedInApp.server.stop();
        try {
            drag(slider, gap);
            SignedInApp.await(() -> ShadowToast.showedToast(slider.getString(R.string.verification_code_sent_failed)));
            assertFalse(slider.isFinishing());
        } finally {
            SignedInApp.server.start(port);
        }
    }

    @Test
    public void theServerDroppingTheLoginShowsTheDialogThatLogsOut() throws Exception {
        MXSession session = SignedInApp.signIn("@alice:localhost");
        // the SDK's start tracks the activity in front (skipped here: Robolectric resets the free storage it checks)
        TaskManager.INSTANCE.init(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Credentials credentials = session.getHomeServerConfig().getCredentials();
        // the server drops the device's access and refresh tokens; Bob's invitation ends Alice's waiting sync
        SignedInApp.server.accounts.revoke(credentials.accessToken);
        SignedInApp.server.accounts.byRefreshToken(credentials.refreshToken);
        Homeserver.of(SignedInApp.server).createRoom("@bob:localhost", "wake", null, false, false, Collections.singletonList("@alice:localhost"));
        SignedInApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(com.syvonix.finochat.sdkcommon.R.string.login_expired),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ServiceFactory.getInstance().getAccountManager().isLogin());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tokenLoginStartsTheTokensSession() throws Exception {
        SignedInApp.endSession();
        SignedInApp.grantLicence();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e7a9b3c2f4e60");
        // a token the platform issued to Bob (as a host's single sign-on hands it over)
        String token = SignedInApp.server.accounts.issueToken(SignedInApp.server.accounts.get("@bob:localhost"));
        Result<Object> login = new Result<>();
        ServiceFactory.getInstance().getAccountManager().loginWithToken(token, login);
        SignedInApp.await(() -> {
            SignedInApp.runStartedServices();
            return login.done;
        });
        assertEquals(null, login.error);
        assertEquals("@bob:localhost", ServiceFactory.getInstance().getAccountManager().loginUserId());
        assertTrue(ServiceFactory.getInstance().getAccountManager().isLogin());
    }

    @Test
    public void theLoginOnAnotherPhoneShowsTheKickedDialogThatLogsOut() throws Exception {
        SignedInApp.signIn("@alice:localhost");
        TaskManager.INSTANCE.init(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Alice logs in on her other Android phone, as the app there logs in (its device and description)
        LoginUser other = new LoginUser("@alice:localhost", StubServers.DEFAULT_PASSWORD, null, "pwd", "Android", null, null);
        other.deviceId = "OTHERPHONE";
        other.displayName = "{\"deviceName\":\"Mate 60\",\"clientType\":\"Android\"}";
        new LoginRestClient(new HomeServerConnectionConfig(Uri.parse(SignedInApp.server.baseUrl()), null, null, null, false))
                .loginKongWithoutRetry(other, new SimpleApiCallback<Credentials>() {
                    @Override
                    public void onSuccess(Credentials credentials) {
                    }
                }, "login");
        SignedInApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("在Mate 60设备上登录,此客户端已退出登录"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ServiceFactory.getInstance().getAccountManager().isLogin());
        assertEquals(SplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static PlatformApi platform() {
        return SignedInApp.server.service(PlatformApi.class);
    }
}
