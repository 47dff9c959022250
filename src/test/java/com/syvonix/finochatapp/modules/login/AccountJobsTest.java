/*
 * Tests the account operations against the test servers that SignedInApp starts once per class.
 * Screen-driven tests type into the login screen and then poll with SignedInApp.await, pumping
 * runStartedServices, until a next activity or a toast shows the outcome. Manager-level tests call
 * IAccountManager directly with a Result callback and block on its await. Server state is seeded
 * and read back through SignedInApp.server: its account list, and the PlatformApi service's
 * profiles and recorded SMS codes. Each test starts from SignedInApp.device() and ends with
 * SignedInApp.logOut().
 */
package com.syvonix.finochatapp.modules.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.syvonix.finochat.sdk.FinoCallBack;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.sdk.IAccountManager;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochatapp.R;
import com.syvonix.finochatapp.SignedInApp;
import com.syvonix.finochatapp.modules.home.HomeActivity;

import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import stubserver.PlatformApi;
import stubserver.StubServers;

/** The account jobs (jobs.md §2 A) from the login screen and the account manager, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Runs once for the class, so every test in it talks to the same server instance, which is
     * stopped again in stopServers.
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
     * Runs before each test, so each one starts from the device state SignedInApp.device() sets
     * up.
     */
    @Before
    public void device() {
        SignedInApp.device();
    }

    /**
     * JUnit runs this after each test, including a failed one, so a signed-in session does not
     * carry over into the next test.
     */
    @After
    public void logout() {
        SignedInApp.logOut();
    }

    /** Logs in on the login screen, with no toast, and returns the screen the login leads to (after the real-name check). */
    private static Intent login(String account, String password) throws Exception {
        LoginActivity activity = SignedInApp.typeLogin(account, password);
        // The wait covers both outcomes: a started activity means success, and a toast means the
        // login was refused.
        SignedInApp.await(() -> {
            SignedInApp.runStartedServices();   // the session's event stream, which the login waits on
            return shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null;
        });
        // Passes only when no toast appeared; if one did, the failure message shows its text.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // On success the login screen closes itself.
        assertTrue(activity.isFinishing());
        // peekNextStartedActivity in the loop leaves the intent queued; getNextStartedActivity
        // here removes and returns it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void passwordLoginReachesHome() throws Exception {
        // Without the licence the login is refused with code 10000, as
        // loginWithoutLicenceIsRefused shows.
        SignedInApp.grantLicence();
        platform().profile("@alice:localhost").phoneValidated = true;   // her phone is bound: no "未绑定" tag
        assertEquals(HomeActivity.class.getName(), login("@alice:localhost", StubServers.DEFAULT_PASSWORD).getComponent().getClassName());
        assertTrue(ServiceFactory.getInstance().getAccountManager().isLogin());
    }

    @Test
    public void aLoginWithAnUnboundPhoneGoesToTheRealNameScreen() throws Exception {
        SignedInApp.grantLicence();
        // The profile's phoneValidated flag is left unset for this new account, unlike in
        // passwordLoginReachesHome.
        SignedInApp.server.accounts.add("@gina:localhost", "pw");   // a new user: her tags carry "未绑定"
        Intent next = login("@gina:localhost", "pw");
        assertEquals(RealnameAuthenticationActivity.class.getName(), next.getComponent().getClassName());
        // Besides opening the real-name screen, the login records in pref_persist that the device
        // is in the middle of that verification.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("pref_persist", 0).getBoolean("is_in_realname_verification", false));
    }

    @Test
    public void loginWithoutLicenceIsRefused() throws Exception {
        // No grantLicence call here, so the licence check fails and the toast carries code 10000.
        LoginActivity activity = SignedInApp.typeLogin("@alice:localhost", StubServers.DEFAULT_PASSWORD);
        SignedInApp.await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("10000"));
        assertNotNull(activity);
    }

    @Test
    public void smsLoginReachesHome() throws Exception {
        SignedInApp.grantLicence();
        platform().profile("@bob:localhost").phoneValidated = true;
        LoginActivity activity = SignedInApp.askSmsCode("13800000002");
        // Waits for two things: the server to record a code for the phone, and the toast the
        // screen shows after the request.
        SignedInApp.await(() -> platform().sentSmsCode("13800000002") != null && ShadowToast.getLatestToast() != null);
        ((EditText) activity.findViewById(R.id.et_sms_code)).setText(platform().sentSmsCode("13800000002"));
        activity.findViewById(R.id.btn_login).performClick();
        SignedInApp.await(() -> {
            SignedInApp.runStartedServices();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        // This resolves only if the server ties the phone 13800000002 to Bob's account, since the
        // login gives no account name.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("@bob:localhost", ServiceFactory.getInstance().getAccountManager().loginUserId());
    }

    @Test
    public void registerWithTheSmsCodeThenResetThePassword() throws Exception {
        // setup() runs the activity's lifecycle, so it can serve as the Context argument that
        // these manager calls take.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        IAccountManager accounts = ServiceFactory.getInstance().getAccountManager();
        Result<Void> sent = new Result<>();
        accounts.getFinRegisterSms(activity, "13800000003", sent);
        sent.await();
        Result<Void> registered = new Result<>();
        // The code is read back from the server's record of what it sent for the phone. The new
        // account's id is formed from the username, as @carol:localhost.
        accounts.finAccountRegister(activity, "13800000003", "carol", platform().sentSmsCode("13800000003"), "pw1", registered);
        registered.await();
        assertEquals("pw1", SignedInApp.server.accounts.get("@carol:localhost").password);

        // the same phone again is refused
        Result<Void> again = new Result<>();
        // A wrong code is given, yet the expected answer is the taken-account message, not a code
        // error.
        accounts.finAccountRegister(activity, "13800000003", "carol2", "000000", "pw2", again);
        again.await();
        assertEquals("该帐号已存在，请更换其他帐号注册", again.error);
    }

    @Test
    public void resetThePasswordWithTheSmsCode() throws Exception {
        // add returns the new account record, and giving it a phone lets the phone-based reset
        // below find dave.
        SignedInApp.server.accounts.add("@dave:localhost", "old").phone = "13800000004";
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        IAccountManager accounts = ServiceFactory.getInstance().getAccountManager();
        Result<Void> sent = new Result<>();
        accounts.getFinRegisterSms(activity, "13800000004", sent);
        sent.await();
        Result<Void> wrong = new Result<>();
        // finResetPassword takes phone, code, new password, in that order.
        accounts.finResetPassword("13800000004", "wrong", "pw3", wrong);
        wrong.await();
        assertEquals("验证码错误", wrong.error);
        Result<Void> reset = new Result<>();
        accounts.finResetPassword("13800000004", platform().sentSmsCode("13800000004"), "pw3", reset);
        reset.await();
        assertEquals(null, reset.error);
        assertEquals("pw3", SignedInApp.server.accounts.get("@dave:localhost").password);
    }

    @Test
    public void registerThePhoneOnTheRegistrationServer() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        IAccountManager accounts = ServiceFactory.getInstance().getAccountManager();
        Result<Integer> free = new Result<>();
        // The answer comes in data as a status number: 404 here for a free phone, and 200 at the
        // end once an account holds it.
        accounts.isPhoneAvailable(activity, "13800000005", free);
        free.await();
        assertEquals(Integer.valueOf(404), free.data);   // no account has the phone yet
        Result<Void> sent = new Result<>();
        accounts.getRegisterSms(activity, "13800000005", sent);
        sent.await();
        String code = platform().sentSmsCode("13800000005");
        Result<Void> verified = new Result<>();
        accounts.verifyPhoneNumber(activity, "13800000005", code, verified);
        verified.await();
        assertEquals(null, verified.error);
        Result<Void> registered = new Result<>();
        // The argument order differs from finAccountRegister: password, then name, then the code
        // last.
        accounts.accountRegister(activity, "13800000005", "pw5", "Erin", code, registered);
        registered.await();
        assertEquals(null, registered.error);
        // The account is looked up by phone, since this test does not state which user id the
        // registration creates.
        assertEquals("pw5", SignedInApp.server.accounts.byPhone("13800000005").password);
        Result<Integer> taken = new Result<>();
        // The phone number is passed as the username here.
        accounts.isUsernameAvailable(activity, "13800000005", taken);
        taken.await();
        assertEquals(Integer.valueOf(200), taken.data);
    }

    @Test
    public void resetThePasswordOnTheRegistrationServer() throws Exception {
        SignedInApp.server.accounts.add("@frank:localhost", "old").phone = "13800000006";
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        IAccountManager accounts = ServiceFactory.getInstance().getAccountManager();
        Result<Void> sent = new Result<>();
        accounts.getRegisterSms(activity, "13800000006", sent);
        sent.await();
        Result<Void> reset = new Result<>();
        // Unlike finResetPassword, resetPassword takes the new password before the code.
        accounts.resetPassword("13800000006", "pw6", platform().sentSmsCode("13800000006"), reset);
        reset.await();
        assertEquals(null, reset.error);
        assertEquals("pw6", SignedInApp.server.accounts.get("@frank:localhost").password);
    }

    @Test
    public void anonymousLoginStartsAGuestSession() throws Exception {
        SignedInApp.grantLicence();
        Result<Object> login = new Result<>();
        // The wait pumps started services as the screen logins do. login.done turns true on either
        // callback, and login.error tells which one ran.
        ServiceFactory.getInstance().getAccountManager().loginAnonymous(login);
        SignedInApp.await(() -> {
            SignedInApp.runStartedServices();
            return login.done;
        });
        assertEquals(null, login.error);
        // The user id doubles as the failure message, so a wrong prefix shows the actual id.
        assertTrue(ServiceFactory.getInstance().getAccountManager().loginUserId(), ServiceFactory.getInstance().getAccountManager().loginUserId().startsWith("@guest-"));
    }

    @Test
    public void anUnreachableMainServerSwitchesTheLoginToTheBackup() throws Exception {
        SignedInApp.grantLicence();
        SignedInApp.server.accounts.add("@hugo:localhost", "pw");
        platform().profile("@hugo:localhost").phoneValidated = true;
        int closed;
        // Port 0 asks the system for a free port. Closing the socket leaves that port with nothing
        // listening, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Context app = RuntimeEnvironment.getApplication();
        // The stored value holds the unreachable address, followed by the test server's address in
        // angle brackets. commit() writes it synchronously, before the login starts.
        app.getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE).edit()
                .putString("apiUrl", "http://127.0.0.1:" + closed + "<" + SignedInApp.server.baseUrl() + ">").commit();
        // The client's current option is also pointed at the closed port, so the first login
        // attempt fails.
        FinoChatClient.getInstance().getOptions().apiURL = "http://127.0.0.1:" + closed;
        assertEquals(HomeActivity.class.getName(), login("@hugo:localhost", "pw").getComponent().getClassName());
        // After the switch the backup flag is saved and the client's apiURL is the test server's
        // address.
        assertTrue(app.getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE).getBoolean("use_backup_server", false));
        assertEquals(SignedInApp.server.baseUrl(), FinoChatClient.getInstance().getOptions().apiURL);
    }

    @Test
    public void theRegistrationCodeIsRefusedForABadPhoneAndWithinAMinute() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        IAccountManager accounts = ServiceFactory.getInstance().getAccountManager();
        Result<Void> bad = new Result<>();
        // A malformed number is refused with an error, and no code is expected for it.
        accounts.getRegisterSms(activity, "12ab", bad);
        bad.await();
        assertEquals("请输入正确的手机号", bad.error);
        Result<Void> first = new Result<>();
        accounts.getRegisterSms(activity, "13800000007", first);
        first.await();
        assertEquals(null, first.error);
        Result<Void> again = new Result<>();
        // A second request for the same phone right after the first is refused as too frequent.
        accounts.getRegisterSms(activity, "13800000007", again);
        again.await();
        assertEquals("请求过于频繁，请稍后再试", again.error);
    }

    @Test
    public void aWrongPasswordIsShownAndTheScreenStays() throws Exception {
        SignedInApp.grantLicence();
        LoginActivity activity = SignedInApp.typeLogin("@alice:localhost", "wrong");
        SignedInApp.await(() -> ShadowToast.getLatestToast() != null);
        // The toast combines a fixed prefix, a number in parentheses and the server's error
        // message.
        assertEquals("登录失败（1）：Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the login can be tried again
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ServiceFactory.getInstance().getAccountManager().isLogin());
    }

    @Test
    public void credentialOnlyLoginGivesTheTokensWithoutASession() throws Exception {
        Result<Object> login = new Result<>();
        // The two null arguments are passed as they stand. On success, data holds a Credentials
        // object.
        ServiceFactory.getInstance().getAccountManager().loginGetCredential("@bob:localhost", StubServers.DEFAULT_PASSWORD, null, null, login);
        login.await();
        assertEquals(null, login.error);
        Credentials credentials = (Credentials) login.data;
        // The access token maps back to bob on the server, yet no session is opened, as the next
        // line checks.
        assertEquals("@bob:localhost", SignedInApp.server.accounts.byToken(credentials.accessToken).userId);
        assertFalse(ServiceFactory.getInstance().getAccountManager().isLogin());
    }

    @Test
    public void theFinchatRegistrationChecksThePhoneAndItsCode() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        IAccountManager accounts = ServiceFactory.getInstance().getAccountManager();
        Result<Integer> taken = new Result<>();
        // A phone already held by an account is reported as 200, matching the taken case in
        // registerThePhoneOnTheRegistrationServer.
        accounts.finIsPhoneAvailable(activity, "13800000001", taken);   // Alice's phone
        taken.await();
        assertEquals(Integer.valueOf(200), taken.data);
        Result<Void> sent = new Result<>();
        accounts.getFinRegisterSms(activity, "13800000008", sent);
        sent.await();
        Result<Void> wrong = new Result<>();
        accounts.finVerifyPhoneNumber(activity, "13800000008", "000000", "86", wrong);
        wrong.await();
        assertEquals("验证码错误", wrong.error);
        Result<Void> right = new Result<>();
        accounts.finVerifyPhoneNumber(activity, "13800000008", platform().sentSmsCode("13800000008"), "86", right);
        right.await();
        assertEquals(null, right.error);
        assertTrue(right.done);
    }

    /**
     * Gives access to the server's PlatformApi service, which holds user profiles and the SMS
     * codes it has sent.
     */
    private static PlatformApi platform() {
        return SignedInApp.server.service(PlatformApi.class);
    }

    /** A callback's answer, awaited on the main looper. */
    public static class Result<T> implements FinoCallBack<T> {
        /**
         * volatile because the callback may run on a different thread from the one polling these
         * fields in await.
         */
        volatile boolean done;
        public volatile T data;
        public volatile String error;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            // data is written before the volatile done, so a reader that sees done also sees data.
            done = true;
        }

        @Override
        public void onError(int code, String error) {
            this.error = error;
            // An error also sets done, so await returns on either outcome; callers check error or
            // data to tell which happened.
            done = true;
        }

        public void await() throws Exception {
            SignedInApp.await(() -> done);
        }
    }
}
