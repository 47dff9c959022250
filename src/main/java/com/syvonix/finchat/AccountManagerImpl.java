/*
 * Implements the SDK's account operations: the login variants, registration, SMS codes, password
 * resets, logout, cache management and a few profile and notification settings. Each login path
 * checks the licence, builds a UserLogin request, sends it through one shared LoginHandler, and on
 * success calls initFinoChatSession before it reports the credentials' payload to the caller.
 * After a session starts, checkInitPassword asks the server whether the account still uses its
 * initial password and, if so, shows a reminder dialog on the current activity. Registration, SMS,
 * availability and verification calls go through the Retrofit api service on the io scheduler and
 * deliver results on the main thread, turning HTTP status codes into callback error codes. For
 * Swan builds with the RETAIL app type, the login paths first run logout to wipe the previous
 * account's local state.
 */
package com.syvonix.finchat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.syvonix.finochat.components.app.TaskManager;
import com.syvonix.finochat.components.content.ActivityKt;
import com.syvonix.finochat.components.content.ContextKt;
import com.syvonix.finochat.model.account.FinPhoneVerify;
import com.syvonix.finochat.model.account.FinRegister;
import com.syvonix.finochat.model.account.PasswordExistRep;
import com.syvonix.finochat.model.account.PhoneVerify;
import com.syvonix.finochat.model.account.Register;
import com.syvonix.finochat.model.account.ResetPassword;
import com.syvonix.finochat.model.account.RsaPublicKeyRsp;
import com.syvonix.finochat.modules.base.BaseActivity;
import com.syvonix.finochat.repository.CacheManagerKt;
import com.syvonix.finochat.repository.DbService;
import com.syvonix.finochat.repository.Preferences;
import com.syvonix.finochat.repository.SessionKt;
import com.syvonix.finochat.repository.contacts.ContactsCache;
import com.syvonix.finochat.repository.login.LoginHandler;
import com.syvonix.finochat.repository.login.LoginStorage;
import com.syvonix.finochat.repository.login.interfaces.ILoginStorage;
import com.syvonix.finochat.repository.login.models.UserLogin;
import com.syvonix.finochat.repository.statistics.StatisticsManager;
import com.syvonix.finochat.repository.upload.FileUploadService;
import com.syvonix.finochat.rest.RetrofitUtil;
import com.syvonix.finochat.sdk.FinoCallBack;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.sdk.FinoChatOption;
import com.syvonix.finochat.sdk.IAccountManager;
import com.syvonix.finochat.services.AppType;
import com.syvonix.finochat.services.EventStreamService;
import com.syvonix.finochat.services.ICallsManager;
import com.syvonix.finochat.services.IPushManager;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.AppUtils;
import com.syvonix.finochat.utils.JpushUtil;
import com.syvonix.finochat.utils.Log;
import com.syvonix.finochat.utils.MD5Utils;
import com.syvonix.finochat.utils.RsaUtils;
import com.syvonix.finochat.utils.WatermarkUtil;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import org.json.JSONException;
import org.json.JSONObject;
import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.model.MatrixError;

/**
 * The lint suppression covers the subscribe calls throughout the class, whose returned Disposable
 * is never kept; several streams are tied to an activity through bindToLifecycle instead.
 */
@SuppressLint("CheckResult")
public class AccountManagerImpl implements IAccountManager {

    private static final String LOG_TAG = "AccountManagerImpl";
    /**
     * One handler serves every login path and loginGetCredential, so all requests share whatever
     * state it keeps between calls.
     */
    private LoginHandler loginHandler = new LoginHandler();

    /**
     * Does nothing. Every other method reaches its dependencies through ServiceFactory or
     * FinoChatClient when it is called, so no setup is needed here first.
     */
    @Override
    public void init(Context context) {
    }

    /**
     * Runs after every successful session start that has credentials. The org profile lookup
     * passes the user id as both arguments, and an initialPass flag of true brings up the reminder
     * dialog. A failure is only logged, so a profile error never affects a login result that has
     * already been reported.
     */
    private void checkInitPassword(String userId) {
        RetrofitUtil.apiService()
                .getOrgProfile(userId, userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                    // Runs on the main thread because of observeOn, which the dialog code below
                    // needs.
                    if (resp.initialPass) {
                        showInitPasswordDialog();
                    }
                }, e -> {
                    Log.e(LOG_TAG, "getOrgProfile", e);
                });
    }

    /**
     * Shows a one-button reminder on whichever activity is in front when the profile reply
     * arrives. The dialog appears only if that activity is alive, qualifies as a place to show it,
     * and no real-name verification is in progress.
     */
    private void showInitPasswordDialog() {
        Activity activity = TaskManager.INSTANCE.currentActivity();
        // Showing a dialog on an activity that is finishing or destroyed makes the Android window
        // manager throw, so such activities are skipped.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // A BaseActivity other than the home screen is skipped. The reminder therefore appears
            // only on the home activity or on an activity that is not a BaseActivity.
            if (ActivityKt.isBaseActivity(activity) && !AppUtils.isHomeActivity(activity)) {
                return;
            }

            // The flag lives in the "pref_persist" file, not the default preferences. Logout and
            // the Swan anonymous login clear only the default preferences, so this flag survives
            // them.
            SharedPreferences sharedPreferences = activity.getSharedPreferences("pref_persist", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("is_in_realname_verification", false)) {
                return;
            }

            // The positive button's listener is empty. The dialog closes through AlertDialog's
            // default dismiss-on-click, and the user is only informed.
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.initial_password_change))
                    .setPositiveButton(activity.getString(R.string.confirm), (di, i) -> {})
                    .show();
        }
    }

    /**
     * Anonymous login. If the licence check fails, error 10000 is reported and nothing is sent.
     * Otherwise the handler's result goes through a callback that maps failures to codes 1 or 2
     * and, on success, starts the session before it reports.
     */
    @Override
    public void loginAnonymous(FinoCallBack finoCallBack) {
        // Every login entry point except loginGetCredential starts with this same licence gate.
        if (!FinoChatClient.getInstance().getSessionManager().isLicensed()) {
            finoCallBack.onError(10000, "appkey校验失败");
            return ;
        }
        // This app type goes to the handler. The success callback reads the type again from
        // FinoChatClient's options rather than reusing this value.
        String appType = ServiceFactory.getInstance().getOptions().getAppType();
        SimpleApiCallback<HomeServerConnectionConfig> apiCallback = new SimpleApiCallback<HomeServerConnectionConfig>() {
            @Override
            public void onMatrixError(MatrixError e) {
                // The server error text may hold a JSON object after some prefix. Everything from
                // the first "{" is parsed and its "error" field is reported. For example, text
                // like 'failed {"error":"x"}' yields "x". With no "{", indexOf returns -1 and
                // substring throws a RuntimeException; a null error or a missing field also
                // throws. Any of these falls back to e.getMessage().
                try {
                    String matrixError = e.error.substring(e.error.indexOf("{"));
                    JSONObject jsonObject = new JSONObject(matrixError);
                    String message = jsonObject.get("error").toString();
                    finoCallBack.onError(1, message);
                } catch (JSONException | RuntimeException ex) {
                    finoCallBack.onError(1, e.getMessage());
                }
            }

            // Code 2 marks network failures and code 1 marks server or unexpected failures, the
            // same split the other login paths use.
            @Override
            public void onNetworkError(Exception e) {
                finoCallBack.onError(2, e.getLocalizedMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                finoCallBack.onError(1, e.getLocalizedMessage());
            }

            @Override
            public void onSuccess(HomeServerConnectionConfig c) {
                // For Swan with the RETAIL app type and credentials present, this switches the
                // current session to the new user id, drops every database table's data and clears
                // the default preferences. The anonymous account then starts with no data left by
                // an earlier user.
                if (SessionKt.getFinoFeature().isSwan()) {
                    String appType = FinoChatClient.getInstance().getOptions().getAppType();
                    if (AppType.RETAIL.getValue().equals(appType) && c.getCredentials() != null) {
                        ServiceFactory.getInstance().getSessionManager().setCurrentSession(c.getCredentials().userId);
                        DbService.INSTANCE.dropAllData();
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ServiceFactory.getInstance().getSessionManager().getContext());
                        sharedPreferences.edit().clear().apply();
                    }
                }
                // Session start wraps the caller's callback. Errors and progress are forwarded
                // unchanged, and the login counts as done only when this inner onSuccess fires.
                ServiceFactory.getInstance().getSessionManager().initFinoChatSession(new FinoCallBack() {
                    @Override
                    public void onError(int errCode, String err) {
                        if (finoCallBack != null) {
                            finoCallBack.onError(errCode, err);
                        }
                    }

                    @Override
                    public void onProgress(int progress, String msg) {
                        if (finoCallBack != null) {
                            finoCallBack.onProgress(progress, msg);
                        }
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Object data) {
                        // The initial-password check is started first but runs asynchronously, so
                        // the caller usually gets its result before any dialog appears.
                        if (c.getCredentials() != null) {
                            checkInitPassword(c.getCredentials().userId);
                        }
                        if (finoCallBack != null) {
                            // Credentials missing after a successful session start are reported as
                            // error 1 with an empty message. Otherwise the caller gets the
                            // credentials' payload map, or null when there is no payload.
                            if (c.getCredentials() == null) {
                                finoCallBack.onError(1, "");
                            } else if (c.getCredentials().payload != null){
                                finoCallBack.onSuccess(c.getCredentials().payload);
                            } else {
                                finoCallBack.onSuccess(null);
                            }
                        }
                    }
                });
            }
        };

        // The same api URL is passed for both URL arguments of the handler.
        Context context = ServiceFactory.getInstance().getSessionManager().getApplicationContext();
        FinoChatOption options = ServiceFactory.getInstance().getOptions();
        loginHandler.loginAnonymous(context, options.getApiURL(), options.getApiURL(), appType, apiCallback);
    }

    /**
     * The password overloads chain downward, each filling the next missing argument with null,
     * until they reach the six-argument login, which does the real work.
     */
    @Override
    public void login(String username, String password, FinoCallBack finoCallBack) throws IllegalArgumentException {
        login(username, password, null, finoCallBack);
    }

    @Override
    public void login(String username, String password, String accountType, FinoCallBack finoCallBack) throws IllegalArgumentException {
        login(username, password, accountType, null, finoCallBack);
    }

    @Override
    public void login(String username, String password, String accountType, String miniaO, FinoCallBack finoCallBack) throws IllegalArgumentException {
        login(username, password, accountType, miniaO, null, finoCallBack);
    }

    /**
     * Uses a null account type.
     */
    @Override
    public void loginWithToken(String token, FinoCallBack finoCallBack) throws IllegalArgumentException {
        loginWithToken(token, null, finoCallBack);
    }

    /**
     * Token login. It has the same shape as anonymous login, but the request carries a token and,
     * for Swan RETAIL, the old state is removed through logout before the request is sent.
     */
    @Override
    public void loginWithToken(String token, String accountType, FinoCallBack finoCallBack) throws IllegalArgumentException {
        if (!FinoChatClient.getInstance().getSessionManager().isLicensed()) {
            finoCallBack.onError(10000, "appkey校验失败");
            return ;
        }
        String appType = ServiceFactory.getInstance().getOptions().getAppType();
        // The request is tagged "token" and carries the token, app type, account type and the
        // device description JSON from getDisplayName. The other fields are empty strings or null.
        UserLogin userLogin = new UserLogin("token", "", "", "", "", token, appType, accountType, null, null, null, getDisplayName(),null);
        SimpleApiCallback<HomeServerConnectionConfig> apiCallback = new SimpleApiCallback<HomeServerConnectionConfig>() {
            @Override
            public void onMatrixError(MatrixError e) {
                // Unlike anonymous login, the server error is reported as its localized message,
                // without any JSON extraction.
                finoCallBack.onError(1, e.getLocalizedMessage());
            }

            @Override
            public void onNetworkError(Exception e) {
                finoCallBack.onError(2, e.getLocalizedMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                finoCallBack.onError(1, e.getLocalizedMessage());
            }

            @Override
            public void onSuccess(HomeServerConnectionConfig c) {
                // For Swan RETAIL, the returned credential is stored in the login storage before
                // the session starts. This happens after the logout below has cleared the storage,
                // so the new credential is the one that remains.
                if (SessionKt.getFinoFeature().isSwan()) {
                    String appType = FinoChatClient.getInstance().getOptions().getAppType();
                    if (AppType.RETAIL.getValue().equals(appType)) {
                        ServiceFactory.getInstance().getSessionManager().getLoginStorage().addCredential(c);
                    }
                }
                ServiceFactory.getInstance().getSessionManager().initFinoChatSession(new FinoCallBack() {
                    @Override
                    public void onError(int errCode, String err) {
                        if (finoCallBack != null) {
                            finoCallBack.onError(errCode, err);
                        }
                    }

                    @Override
                    public void onProgress(int progress, String msg) {
                        if (finoCallBack != null) {
                            finoCallBack.onProgress(progress, msg);
                        }
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Object data) {
                        if (c.getCredentials() != null) {
                            checkInitPassword(c.getCredentials().userId);
                        }
                        if (finoCallBack != null) {
                            if (c.getCredentials() == null) {
                                finoCallBack.onError(1, "");
                            } else if (c.getCredentials().payload != null){
                                finoCallBack.onSuccess(c.getCredentials().payload);
                            } else {
                                finoCallBack.onSuccess(null);
                            }
                        }
                    }
                });
            }
        };

        Context context = ServiceFactory.getInstance().getSessionManager().getApplicationContext();
        FinoChatOption options = ServiceFactory.getInstance().getOptions();
        // Swan RETAIL logs out first, which clears sessions, credentials, the database and the
        // default preferences, and then passes false as the handler's flag. Every other
        // configuration keeps the current state and passes true.
        if (SessionKt.getFinoFeature().isSwan()
                && AppType.RETAIL.getValue().equals(appType)) {
            logout();
            loginHandler.login(context, userLogin, options.getApiURL(), options.getApiURL(), false, apiCallback);
        } else {
            loginHandler.login(context, userLogin, options.getApiURL(), options.getApiURL(), true, apiCallback);
        }

    }

    /**
     * Uses an empty chcode.
     */
    @Override
    public void loginWithSms(String phone, String smsCode, String captcha, String mid, String accountType, FinoCallBack finoCallBack) throws IllegalArgumentException {
        loginWithSms(phone, smsCode, captcha, "", mid, accountType, finoCallBack);
    }

    /**
     * SMS code login. The flow matches token login; only the request contents and the error text
     * differ.
     */
    @Override
    public void loginWithSms(String phone, String smsCode, String captcha, String chcode, String mid, String accountType, FinoCallBack finoCallBack) throws IllegalArgumentException {
        if (!FinoChatClient.getInstance().getSessionManager().isLicensed()) {
            finoCallBack.onError(10000, "appkey校验失败");
            return ;
        }
        String appType = ServiceFactory.getInstance().getOptions().getAppType();
        // The request is tagged "sms" and carries the phone, SMS code, captcha, chcode, the device
        // description, and mid as the last argument.
        UserLogin userLogin = new UserLogin("sms", "", "", phone, smsCode, "", appType, captcha, chcode, null, null, getDisplayName(),mid);
        SimpleApiCallback<HomeServerConnectionConfig> apiCallback = new SimpleApiCallback<HomeServerConnectionConfig>() {
            @Override
            public void onMatrixError(MatrixError e) {
                // The raw server error text goes to the caller, with no parsing.
                finoCallBack.onError(1, e.error);
            }

            @Override
            public void onNetworkError(Exception e) {
                finoCallBack.onError(2, e.getLocalizedMessage());
            }

            @Override
            public void onUnexpectedError(Exception e) {
                finoCallBack.onError(1, e.getLocalizedMessage());
            }

            @Override
            public void onSuccess(HomeServerConnectionConfig c) {
                if (SessionKt.getFinoFeature().isSwan()) {
                    String appType = FinoChatClient.getInstance().getOptions().getAppType();
                    if (AppType.RETAIL.getValue().equals(appType)) {
                        ServiceFactory.getInstance().getSessionManager().getLoginStorage().addCredential(c);
                    }
                }
                ServiceFactory.getInstance().getSessionManager().initFinoChatSession(new FinoCallBack() {
                    @Override
                    public void onError(int errCode, String err) {
                        if (finoCallBack != null) {
                            finoCallBack.onError(errCode, err);
                        }
                    }

                    @Override
                    public void onProgress(int progress, String msg) {
                        if (finoCallBack != null) {
                            finoCallBack.onProgress(progress, msg);
                        }
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Object data) {
                        if (c.getCredentials() != null) {
                            checkInitPassword(c.getCredentials().userId);
                        }
                        if (finoCallBack != null) {
                            if (c.getCredentials() == null) {
                                finoCallBack.onError(1, "");
                            } else if (c.getCredentials().payload != null){
                                finoCallBack.onSuccess(c.getCredentials().payload);
                            } else {
                                finoCallBack.onSuccess(null);
                            }
                        }
                    }
                });
            }
        };

        Context context = ServiceFactory.getInstance().getSessionManager().getApplicationContext();
        FinoChatOption options = ServiceFactory.getInstance().getOptions();
        if (SessionKt.getFinoFeature().isSwan()
                && AppType.RETAIL.getValue().equals(appType)) {
            logout();
            loginHandler.login(context, userLogin, options.getApiURL(), options.getApiURL(), false, apiCallback);
        } else {
            loginHandler.login(context, userLogin, options.getApiURL(), options.getApiURL(), true, apiCallback);
        }
    }

    /**
     * Password login. Before anything is sent, the password may be turned into a SHA-256 hash and
     * may then be RSA-encrypted with a key fetched from the server. Both steps depend on
     * configuration.
     */
    @Override
    public void login(String username, String password, String accountType, String organization, String mid, FinoCallBack finoCallBack) throws IllegalArgumentException {
        if (!FinoChatClient.getInstance().getSessionManager().isLicensed()) {
            finoCallBack.onError(10000, "appkey校验失败");
            return ;
        }

        // A setting of null counts as false through Boolean.TRUE.equals, and the password is then
        // sent as given.
        Boolean encryptWithSha256 = FinoChatClient.getInstance().getOptions().getSettings().encryptPasswordWithSha256;
        String pwd = Boolean.TRUE.equals(encryptWithSha256) ? MD5Utils.getSha256String(password) : password;
        // RSA encryption applies only when the app config asks for it and the build is Swan. The
        // key request has no observeOn, so in this branch loginWithPw runs on an io thread instead
        // of the caller's thread.
        if (SessionKt.getFinoOptions().appConfig.setting.encryptPassword
                && SessionKt.getFinoFeature().isSwan()) {
            String finalPwd = pwd;
            RetrofitUtil.apiService()
                    .getRsaPublicKey()
                    .subscribeOn(Schedulers.io())
                    .subscribe(new SingleObserver<RsaPublicKeyRsp>() {
                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

                        }

                        @Override
                        public void onSuccess(RsaPublicKeyRsp rsp) {
                            // The server's crypto flag decides per request. When it is true, the
                            // already-hashed or plain password is encrypted with the returned
                            // public key.
                            if (rsp.getCrypto()) {
                                String encryptPwd = RsaUtils.encrypt(rsp.getPublicKey(), finalPwd);
                                loginWithPw(username, encryptPwd, accountType, organization, mid, finoCallBack);
                            } else {
                                loginWithPw(username, finalPwd, accountType, organization, mid, finoCallBack);
                            }
                        }

                        // If the key request fails, the login still goes ahead with the
                        // unencrypted password rather than reporting an error.
                        @Override
                        public void onError(Throwable e) {
                            loginWithPw(username, finalPwd, accountType, organization, mid, finoCallBack);
                        }
                    });
        } else {
            loginWithPw(username, pwd, accountType, organization, mid, finoCallBack);
        }
    }

    /**
     * Sends the prepared password login and shares its success handling with the other paths. The
     * one difference is that the payload gets the last active device id added before it is
     * reported.
     */
    private void loginWithPw(String username, String password, String accountType, String organization, String mid, FinoCallBack finoCallBack) {
        String appType = ServiceFactory.getInstance().getOptions().getAppType();
        // A null password becomes an empty string, so the request always carries a string value.
        if (password == null) {
            password = "";
        }
        // The request is tagged "pwd" and carries the username, password, app type, account type,
        // organization and mid, plus the device description.
        UserLogin userLogin = new UserLogin("pwd", username, password, "", "", "", appType, accountType, organization, mid, null,getDisplayName(), null);
        SimpleApiCallback<HomeServerConnectionConfig> apiCallback = new SimpleApiCallback<HomeServerConnectionConfig>() {
            @Override
            public void onMatrixError(MatrixError e) {
                finoCallBack.onError(1, e.error);
            }

            @Override
            public void onNetworkError(Exception e) {
                // An SSLException gets a fixed message that blames the server certificate and
                // suggests checking the system time. Other network errors pass their localized
                // message through.
                if (e instanceof SSLException) {
                    finoCallBack.onError(2, "此服务器的证书无效(请尝试修改系统时间为当前时间)");
                } else {
                    finoCallBack.onError(2, e.getLocalizedMessage());
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                finoCallBack.onError(1, e.getLocalizedMessage());
            }

            @Override
            public void onSuccess(HomeServerConnectionConfig c) {
                if (SessionKt.getFinoFeature().isSwan()) {
                    String appType = FinoChatClient.getInstance().getOptions().getAppType();
                    if (AppType.RETAIL.getValue().equals(appType)) {
                        ServiceFactory.getInstance().getSessionManager().getLoginStorage().addCredential(c);
                    }
                }
                ServiceFactory.getInstance().getSessionManager().initFinoChatSession(new FinoCallBack() {
                    @Override
                    public void onError(int errCode, String err) {
                        if (finoCallBack != null) {
                            finoCallBack.onError(errCode, err);
                        }
                    }

                    @Override
                    public void onProgress(int progress, String msg) {
                        if (finoCallBack != null) {
                            finoCallBack.onProgress(progress, msg);
                        }
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Object data) {
                        if (c.getCredentials() != null) {
                            checkInitPassword(c.getCredentials().userId);
                        }
                        if (finoCallBack != null) {
                            if (c.getCredentials() == null) {
                                finoCallBack.onError(1, "");
                            } else if (c.getCredentials().payload != null){
                                // The caller receives the credentials' own payload map with the
                                // "last_active_device_id" entry added, not a separate copy.
                                Map<String, Object> payload = c.getCredentials().payload;
                                payload.put("last_active_device_id", c.getCredentials().lastActiveDeviceId);
                                finoCallBack.onSuccess(payload);
                            } else {
                                finoCallBack.onSuccess(null);
                            }
                        }
                    }
                });
            }
        };

        Context context = ServiceFactory.getInstance().getSessionManager().getApplicationContext();
        FinoChatOption options = ServiceFactory.getInstance().getOptions();
        // Same reset-then-login split as the token and SMS paths. Here logout always runs before
        // the request is sent, even when the RSA step delayed the call.
        if (SessionKt.getFinoFeature().isSwan()
                && AppType.RETAIL.getValue().equals(appType)) {
            logout();
            loginHandler.login(context, userLogin, options.getApiURL(), options.getApiURL(), false, apiCallback);
        } else {
            loginHandler.login(context, userLogin, options.getApiURL(), options.getApiURL(), true, apiCallback);
        }
    }

    /**
     * Only fetches credentials. There is no licence check, no hashing or RSA step, no session
     * start and no credential storage. The handler's loginSimple is called with false, and
     * whatever getCredentials returns is handed back, possibly null.
     */
    @Override
    public void loginGetCredential(String username, String password, String accountType, String organization, FinoCallBack finoCallBack) throws IllegalArgumentException {
        String appType = ServiceFactory.getInstance().getOptions().getAppType();
        // A null password becomes an empty string.
        if (password == null) {
            password = "";
        }
        UserLogin userLogin = new UserLogin("pwd", username, password, "", "", "", appType, accountType, organization, null, null,getDisplayName(), null);
        SimpleApiCallback<HomeServerConnectionConfig> apiCallback = new SimpleApiCallback<HomeServerConnectionConfig>() {
            @Override
            public void onMatrixError(MatrixError e) {
                finoCallBack.onError(1, e.error);
            }

            @Override
            public void onNetworkError(Exception e) {
                if (e instanceof SSLException) {
                    finoCallBack.onError(2, "此服务器的证书无效(请尝试修改系统时间为当前时间)");
                } else {
                    finoCallBack.onError(2, e.getLocalizedMessage());
                }
            }

            @Override
            public void onUnexpectedError(Exception e) {
                finoCallBack.onError(1, e.getLocalizedMessage());
            }

            @Override
            public void onSuccess(HomeServerConnectionConfig c) {

                // No dialog check and no payload unwrapping here. The caller gets the whole
                // credentials object.
                finoCallBack.onSuccess(c.getCredentials());

            }
        };

        Context context = ServiceFactory.getInstance().getSessionManager().getApplicationContext();
        FinoChatOption options = ServiceFactory.getInstance().getOptions();
        loginHandler.loginSimple(context, userLogin, options.getApiURL(), options.getApiURL(), false, apiCallback);
    }

    /**
     * Registers an account. The username is passed as both of the first two Register arguments.
     * The stream is bound to the given activity's lifecycle, so the callback may never fire once
     * that activity ends.
     */
    @Override
    public void accountRegister(BaseActivity context, String username, String password, String nickname, String captcha, FinoCallBack<Void> finoCallBack) {
        Register userRegister = new Register(username, username, nickname, captcha, password);
        RetrofitUtil.apiService()
                .register(userRegister)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(context.bindToLifecycle())
                .subscribe(response -> {
                    // Non-2xx replies still arrive here as Response objects, so the status is
                    // checked by hand. 200 means success, 404 gets a fixed failure text, and any
                    // other code reports the "error" field of the JSON error body with code 1.
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            finoCallBack.onSuccess(null);
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            finoCallBack.onError(1, "注册失败");
                            break;
                        default:
                            Log.e(LOG_TAG, response.toString());
                            JSONObject jsonObject = new JSONObject(response.errorBody().string());
                            finoCallBack.onError(1, jsonObject.get("error").toString());
                            break;
                    }
                }, e -> {
                    // Transport failures, rather than error statuses, all become code 2 with a
                    // fixed network message.
                    Log.e(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                    finoCallBack.onError(2, "网络错误，请检查网络");
                });
    }

    /**
     * Resets a password with an SMS code. No lifecycle binding is applied, so the callback can
     * arrive after the calling screen has gone.
     */
    @Override
    public void resetPassword(String username, String password,String smsCode, FinoCallBack<Void> finoCallBack) {
        ResetPassword resetPassword = new ResetPassword(smsCode, password);
        RetrofitUtil.apiService()
                .resetPassword(username, resetPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // 200 means success and 404 gets a fixed failure text. Any other status
                    // reports the "error" field parsed from the error body.
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            finoCallBack.onSuccess(null);
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            finoCallBack.onError(1, "密码重置失败");
                            break;
                        default:
                            JSONObject jsonObject = new JSONObject(response.errorBody().string());
                            finoCallBack.onError(1, jsonObject.get("error").toString());
                            break;
                    }
                }, e -> finoCallBack.onError(2, "网络错误，请检查网络"));
    }

    /**
     * Any exception while reading the current session, such as no session existing, yields an
     * empty string rather than an exception.
     */
    @Override
    public String loginUserId() {
        String userId;
        try {
            userId = ServiceFactory.getInstance().getSessionManager().getCurrentSession().getMyUserId();
        } catch (Exception e) {
            userId = "";
        }
        return userId;
    }

    /**
     * Checks stored credentials, not a live session. A fresh LoginStorage reads the saved list on
     * each call, and a null or empty list means logged out.
     */
    @Override
    public boolean isLogin() {
        LoginStorage storage = new LoginStorage(ServiceFactory.getInstance().getSessionManager().getContext());
        List<HomeServerConnectionConfig> list = storage.getCredentialsList();
        return !(list == null || list.isEmpty());
    }

    /**
     * Passes a null callback, which goes straight on to clearSessions.
     */
    @Override
    public void logout() {
        logout(null);
    }

    /**
     * Tears down everything tied to the account, in order. Caches and push state go first, then
     * calls, sessions and credentials, and then the database, preferences and background services.
     * The token, SMS and password logins call this before a Swan RETAIL login, so whatever it
     * clears is also cleared at the start of those logins.
     */
    @Override
    public void logout(FinoCallBack finoCallBack) {
        ContactsCache.Companion.clear();

        Context context = ServiceFactory.getInstance().getSessionManager().getContext();

        JpushUtil.INSTANCE.logoutReset();

        // commit writes the removal synchronously, so the backup-server flag is gone before the
        // rest of logout runs.
        context.getSharedPreferences("APP_SERVER_URL_SHARED_PREFS", Context.MODE_PRIVATE).edit()
                .remove("use_backup_server").commit();

        IPushManager pushManager = ServiceFactory.getInstance().getPushManager();
        if(pushManager != null) {
            pushManager.unregisterPushService(context);
        }
        // Statistics are reported and push is unregistered while the session still exists, before
        // clearSessions runs.
        StatisticsManager.INSTANCE.report();

        // A failure while resetting the badge listener is swallowed, so it cannot stop the rest of
        // logout.
        try {
            FinoChatClient.getInstance().getBadgeManager().resetBadgeCountListener();
        } catch (Exception ignored) {
        }
        // Ongoing calls are hung up ahead of clearSessions.
        ICallsManager callsManager = ServiceFactory.getInstance().getCallsManager();
        if (callsManager != null) {
            callsManager.hangUpSingleCall("logout");
            callsManager.hangUpJitSiCall(null, null);
        }

        // The callback, possibly null, goes here. Its outcome does not wait for the steps that
        // follow, which run right after this call returns.
        ServiceFactory.getInstance().getSessionManager().clearSessions(context, finoCallBack, true);

        // Credentials are cleared after the sessions. isLogin reads this storage, so from this
        // point it returns false.
        ILoginStorage loginStorage = ServiceFactory.getInstance().getSessionManager().getLoginStorage();
        if(loginStorage != null) {
            loginStorage.clearCredentials();
        }

        DbService.INSTANCE.stop();

        WatermarkUtil.INSTANCE.reset();

        // Clears the default preferences with apply, which writes in the background. The
        // "pref_persist" file read by the initial-password dialog is left alone.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().clear().apply();

        EventStreamService.removeNotification();
        // The stream service is stopped by sending it the STOP action. The action is passed as its
        // enum ordinal, so reordering StreamAction's constants would change which action the
        // service receives.
        Intent intent = new Intent(context, EventStreamService.class);
        intent.putExtra("EVENT_STREAM_SERVICE_STREAM_ACTION",
                EventStreamService.StreamAction.STOP.ordinal());
        // On newer Android versions, startService can throw when the app is in the background. The
        // failure is logged so that logout still finishes.
        try {
            context.startService(intent);
        } catch (Exception e) {
            Log.e("AccountManagerImpl", "kill StreamService", e);
        }

        FileUploadService.Companion.stopService(context);

        ServiceFactory.getInstance().getNetworkManager().stop();
    }

    /**
     * Reports the server's exists flag. Any failure, including one from the server, becomes code 2
     * with the network message.
     */
    @Override
    public void isPasswordExists(String userId, FinoCallBack<Boolean> finoCallBack) {
        RetrofitUtil.apiService()
                .isPasswordExist(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<PasswordExistRep>) rep -> {
                    finoCallBack.onSuccess(rep.getExist());
                }, throwable -> finoCallBack.onError(2, "网络错误，请检查网络"));
    }

    /**
     * Hands the raw HTTP status code to the caller without interpreting it. Only transport
     * failures go to onError, with code 2.
     */
    @Override
    public void isPhoneAvailable(BaseActivity context, String phone, FinoCallBack<Integer> finoCallBack) {
        RetrofitUtil.apiService()
                .isPhoneAvailable(phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(context.bindToLifecycle())
                .subscribe(response -> {
                    finoCallBack.onSuccess(response.code());
                }, e -> {
                    Log.e(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                    finoCallBack.onError(2, "网络错误，请检查网络");
                });
    }

    /**
     * Same pattern as isPhoneAvailable: the caller gets the status code of the username check.
     */
    @Override
    public void isUsernameAvailable(BaseActivity context, String username, FinoCallBack<Integer> finoCallBack) {
        RetrofitUtil.apiService()
                .isUsernameAvailable(username)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(context.bindToLifecycle())
                .subscribe(response -> {
                    finoCallBack.onSuccess(response.code());
                }, e -> {
                    Log.e(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                    finoCallBack.onError(2, "网络错误，请检查网络");
                });
    }

    /**
     * Requests a registration SMS. 200 means success, 400 reports code 10005 with an invalid-phone
     * message, 429 reports code 3 with a too-frequent message, and any other status reports code 1
     * with the code appended; for example, 500 ends in ": 500".
     */
    @Override
    public void getRegisterSms(BaseActivity context, String phone, FinoCallBack<Void> finoCallBack) {
        RetrofitUtil.apiService()
                .getRegisterSms(phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            finoCallBack.onSuccess(null);
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            finoCallBack.onError(10005, "请输入正确的手机号");
                            break;
                        case 429:
                            finoCallBack.onError(3, "请求过于频繁，请稍后再试");
                            break;
                        default:
                            Log.e(LOG_TAG, response.toString());
                            finoCallBack.onError(1, "未知错误: " + response.code());
                            break;
                    }
                }, e -> {
                    Log.e(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                    finoCallBack.onError(2, "网络错误，请检查网络");
                });
    }

    /**
     * Returns the raw status code of the registered-phone check, like isPhoneAvailable.
     */
    @Override
    public void finIsPhoneAvailable(BaseActivity context, String phone, FinoCallBack<Integer> finoCallBack) {
        RetrofitUtil.apiService()
                .finIsPhoneRegistered(phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(context.bindToLifecycle())
                .subscribe(response -> {
                    finoCallBack.onSuccess(response.code());
                }, e -> {
                    Log.e(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                    finoCallBack.onError(2, "网络错误，请检查网络");
                });
    }

    /**
     * Uses the same status mapping as getRegisterSms, including 10005 for 400 and 3 for 429.
     */
    @Override
    public void getFinRegisterSms(BaseActivity context, String phone, FinoCallBack<Void> finoCallBack) {
        RetrofitUtil.apiService()
                .finSmsCode(phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            finoCallBack.onSuccess(null);
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            finoCallBack.onError(10005, "请输入正确的手机号");
                            break;
                        case 429:
                            finoCallBack.onError(3, "请求过于频繁，请稍后再试");
                            break;
                        default:
                            Log.e(LOG_TAG, response.toString());
                            finoCallBack.onError(1, "未知错误: " + response.code());
                            break;
                    }
                }, e -> {
                    Log.e(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                    finoCallBack.onError(2, "网络错误，请检查网络");
                });
    }

    /**
     * Registers through the alternate endpoint, where success is 201 Created rather than 200. 400,
     * 409 and 429 report code 0 with fixed texts, 404 reports code 1, and any other status reports
     * the "error" field parsed from the error body.
     */
    @Override
    public void finAccountRegister(final BaseActivity context, String phone, String username, String vCode, String password, final FinoCallBack<Void> finoCallBack) {
        FinRegister finRegister = new FinRegister(username, phone, password, vCode);
        RetrofitUtil.apiService()
                .finRegister(finRegister)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(context.bindToLifecycle())
                .subscribe(response -> {
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_CREATED:
                            finoCallBack.onSuccess(null);
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            finoCallBack.onError(0, "手机号码格式有误");
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            finoCallBack.onError(1, "注册失败");
                            break;
                        case HttpURLConnection.HTTP_CONFLICT:
                            finoCallBack.onError(0, "该帐号已存在，请更换其他帐号注册");
                            break;
                        case 429:
                            finoCallBack.onError(0, "请求频率过高");
                            break;
                        default:
                            Log.e(LOG_TAG, response.toString());
                            JSONObject jsonObject = new JSONObject(response.errorBody().string());
                            finoCallBack.onError(1, jsonObject.get("error").toString());
                            break;
                    }
                }, e -> {
                    Log.e(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                    finoCallBack.onError(2, "网络错误，请检查网络");
                });
    }

    /**
     * The username slot of FinRegister is null because this request identifies the account by
     * phone and SMS code.
     */
    @Override
    public void finResetPassword(String phone, String code, String password, FinoCallBack<Void> finoCallBack) {
        FinRegister finRegister = new FinRegister(null, phone, password, code);
        RetrofitUtil.apiService()
                .finChangeBySms(finRegister)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // 200 means success and 404 gets a fixed failure text. Any other status
                    // reports the "error" field from the error body.
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            finoCallBack.onSuccess(null);
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            finoCallBack.onError(1, "密码重置失败");
                            break;
                        default:
                            JSONObject jsonObject = new JSONObject(response.errorBody().string());
                            finoCallBack.onError(1, jsonObject.get("error").toString());
                            break;
                    }
                }, e -> finoCallBack.onError(2, "网络错误，请检查网络"));
    }

    /**
     * Builds the device description JSON sent with every login request. Arguments land by
     * position, so the device model fills systemVersion and the "Android <release>" text fills
     * version; for release "13", version becomes "Android 13". Gson leaves null fields out by
     * default, so a device with no bluetooth_name setting sends no deviceName.
     */
    private String getDisplayName() {
        String deviceName = Settings.Secure.getString(ServiceFactory.getInstance().getSessionManager().getApplicationContext()
                .getContentResolver(), "bluetooth_name");
        String model = android.os.Build.MODEL;
        // Wall-clock milliseconds at the moment the request is built, not when the server accepts
        // it.
        Long loginTime = System.currentTimeMillis();
        String deviceId = ContextKt.androidId(ServiceFactory.getInstance().getSessionManager().getContext());
        String systemVersion = "Android " + Build.VERSION.RELEASE;
        String qmVersion = ServiceFactory.getInstance().getOptions().getSdkVersion();
        DisplayName displayName = new DisplayName(deviceName, model, "Android", loginTime, deviceId, "Android", systemVersion, qmVersion);
        return new Gson().toJson(displayName);
    }

    /**
     * Clears caches on an io thread. The dummy first emission reaches the caller as onProgress(0,
     * null) on the main thread before any clearing finishes, and completion then calls
     * onSuccess(null). Both branches clear the general cache; the media cache is cleared only when
     * a session exists. Any exception reaches onError with code 0.
     */
    @Override
    public void clearCacheSize(Context context, FinoCallBack<Void> finoCallBack) {
        Observable.create(emitter -> {
            emitter.onNext(new Object());
            MXSession mxSession = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
            if (mxSession != null) {
                mxSession.getMediasCache().clear();
                CacheManagerKt.clearCache(context);
                emitter.onComplete();
            } else {
                CacheManagerKt.clearCache(context);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                            finoCallBack.onProgress(0, null);
                        },
                        e -> finoCallBack.onError(0, "Clear cache throws exception:" + e),
                        () -> finoCallBack.onSuccess(null));
    }

    /**
     * Adds the session's media cache size to the general cache size. With a session, the sum is
     * built in a map on the io scheduler, bound to the activity's lifecycle, and delivered on the
     * main thread; for example, 3000 plus 2000 bytes gives 5000. Without a session, only the
     * general size is computed, synchronously on the caller's thread.
     */
    @Override
    public void getCacheSize(BaseActivity context, FinoCallBack<Long> finoCallBack) {
        MXSession mxSession = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
        if (mxSession != null) {
            mxSession.getMediasCache().getCachesSize(context, new SimpleApiCallback<Long>() {
                // Only success is overridden, so a failed media size lookup produces no callback
                // here.
                @Override
                public void onSuccess(Long l) {
                    Observable.just(l).compose(context.bindToLifecycle())
                            .map(size -> size + CacheManagerKt.getCacheSize(context))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(finoCallBack::onSuccess);
                }
            });
        } else {
            finoCallBack.onSuccess(CacheManagerKt.getCacheSize(context));
        }
    }

    @Override
    public boolean isNotificationEnabled() {
        return Preferences.INSTANCE.isShowNotification();
    }

    /**
     * Disabling also removes the notification already showing. Enabling only stores the preference
     * and posts nothing.
     */
    @Override
    public void setNotificationEnabled(boolean enabled) {
        Preferences.INSTANCE.setShowNotification(enabled);

        if (!enabled) {
            EventStreamService.removeNotification();
        }
    }

    /**
     * Needs a current session; getCurrentSession is dereferenced directly. Network failure maps to
     * code 2, and server or unexpected failures map to code 1, each with a fixed message.
     */
    @Override
    public void setDisplayName(String name, FinoCallBack<Void> finoCallBack) {
        ServiceFactory.getInstance().getSessionManager().getCurrentSession().getMyUser().updateDisplayName(name, new ApiCallback<Void>() {
            @Override
            public void onNetworkError(Exception e) {
                finoCallBack.onError(2, "网络异常，头像设置不成功");
            }

            @Override
            public void onMatrixError(MatrixError e) {
                finoCallBack.onError(1, "服务器异常，头像设置不成功");
            }

            @Override
            public void onUnexpectedError(Exception e) {
                finoCallBack.onError(1, "未知错误");
            }

            @Override
            public void onSuccess(Void aVoid) {
                finoCallBack.onSuccess(null);
            }
        });
    }

    /**
     * Any non-200 reply reports the HTTP status itself as the error code; for example, 400 becomes
     * onError(400, ...) with the message taken from the error body's "error" field. Transport
     * failures use code 2.
     */
    @Override
    public void verifyPhoneNumber(BaseActivity context, String phone, String code, FinoCallBack<Void> callBack) {
        PhoneVerify data = new PhoneVerify(phone, code);
        RetrofitUtil.apiService()
                .verifyCaptcha(data)
                .subscribeOn(Schedulers.io())
                .compose(context.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.code() != HttpURLConnection.HTTP_OK) {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        callBack.onError(response.code(), jsonObject.get("error").toString());
                    } else {
                        callBack.onSuccess(null);
                    }
                }, ex -> {
                    callBack.onError(2, "网络错误，请检查网络");
                });
    }

    /**
     * Same as verifyPhoneNumber, but sends the country code with the phone and code.
     */
    @Override
    public void finVerifyPhoneNumber(BaseActivity context, String phone, String code, String countryCode, FinoCallBack<Void> callBack) {
        FinPhoneVerify data = new FinPhoneVerify(phone, code, countryCode);
        RetrofitUtil.apiService()
                .finVerifyCaptcha(data)
                .subscribeOn(Schedulers.io())
                .compose(context.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.code() != HttpURLConnection.HTTP_OK) {
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        callBack.onError(response.code(), jsonObject.get("error").toString());
                    } else {
                        callBack.onSuccess(null);
                    }
                }, ex -> {
                    callBack.onError(2, "网络错误，请检查网络");
                });
    }

    /**
     * Gson serializes this holder to JSON by field name, so renaming a field changes the key the
     * server receives.
     */
    class DisplayName {
        public String deviceName; //设备名称
        /**
         * getDisplayName passes the device model here.
         */
        public String systemVersion;
        public String clientType; //客户端类型
        public Long loginTime;    //登录时间
        public String deviceId;  // 设备id
        public String system;  //操作系统
        /**
         * getDisplayName passes the "Android <release>" text here.
         */
        public String version; //版本
        public String qmVersion; //qmsdk版本号

        /**
         * Parameters are assigned in the order given. The mismatch between field names and the
         * values getDisplayName passes comes from that call's argument order.
         */
        public DisplayName(String deviceName, String systemVersion, String clientType, Long loginTime, String deviceId, String system, String version, String qmVersion){
            this.deviceName = deviceName;
            this.systemVersion = systemVersion;
            this.clientType = clientType;
            this.loginTime = loginTime;
            this.deviceId = deviceId;
            this.system = system;
            this.version = version;
            this.qmVersion = qmVersion;
        }

    }

}
