/*
 * Logs users in to a home server through LoginRestClient in several ways: plain password,
 * anonymous, and typed password, token or SMS requests. Each entry point builds a
 * HomeServerConnectionConfig with getHomeServerConfig and sends one request. Its callback adapter
 * forwards every error kind unchanged to the caller. Success usually goes through onLoginSucceed,
 * which records the login time, rejects an empty userId and adds a new MXSession to the shared
 * ServiceFactory session manager unless a matching one exists. It then returns the config.
 * initWithAccessToken and loginSimple take shorter paths described at each.
 */
package com.syvonix.finochat.repository.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.syvonix.finochat.components.content.ContextKt;
import com.syvonix.finochat.repository.login.interfaces.ILoginHandler;
import com.syvonix.finochat.repository.login.models.UserLogin;
import com.syvonix.finochat.sdk.FinoCallBack;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.AppUtils;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.client.LoginRestClient;
import org.gallarel.androidsdk.rest.model.MatrixError;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.rest.model.login.LoginUser;

public class LoginHandler implements ILoginHandler {
    // identity server url
    private static final String IDENTITY_SERVER_URL = "https://vector.im";

    /**
     * Common processing after a successful login
     *
     * @param context     context used to store the login time
     * @param credentials credentials returned by the server
     * @param hsConfig    home server config
     * @param callback    result callback
     */
    private void onLoginSucceed(Context context, Credentials credentials, HomeServerConnectionConfig hsConfig, SimpleApiCallback<HomeServerConnectionConfig> callback) {
        //add login time
        String userId = credentials.userId;
        String homeServer = credentials.homeServer;
        String accessToken = credentials.accessToken;

        // The login time is written before the userId check, so it is recorded even when the
        // method then reports M_FORBIDDEN; apply writes asynchronously.
        SharedPreferences loginPref = context.getSharedPreferences("pref_persist", Context.MODE_PRIVATE);
        // 登录成功存储登录时间
        loginPref.edit()
                .putLong("login_time", System.currentTimeMillis())
                .apply();
        // A null or empty userId ends the flow with a MatrixError; no session is created and
        // hsConfig gets no credentials.
        if (TextUtils.isEmpty(userId)) {
            callback.onMatrixError(new MatrixError("M_FORBIDDEN", "userId is empty"));
            return;
        }

        boolean isSameAccount = false;

        // any session in the list that matches marks the account as already present
        for (MXSession session : ServiceFactory.getInstance().getSessionManager().getSessions()) {
            Credentials sessionCredentials = session.getCredentials();

            // With ||, once one session matches, the later ones are not compared. A match needs
            // userId, homeServer and accessToken all equal, so the same user with a new token
            // still gets a second session.
            isSameAccount = isSameAccount || (TextUtils.equals(userId, sessionCredentials.userId) && TextUtils.equals(homeServer, sessionCredentials.homeServer) && TextUtils.equals(accessToken, sessionCredentials.accessToken));
        }

        if (!isSameAccount) {
            // Credentials are attached before createSession because the session is built from this
            // config; the same config object is then handed to the caller.
            hsConfig.setCredentials(credentials);
            MXSession session = ServiceFactory.getInstance().getSessionManager().createSession(hsConfig);
            ServiceFactory.getInstance().getSessionManager().addSession(session);
        }

        // everything is ok
        callback.onSuccess(hsConfig);
    }

    /**
     * Pairs the API URL with the fixed identity server and takes the fingerprint list and pinning
     * flag from FinoChatClient.mOptions. The config has no credentials until a login sets them.
     */
    public HomeServerConnectionConfig getHomeServerConfig(String apiUrl) {
        Uri apiUri = Uri.parse(apiUrl);
        return new HomeServerConnectionConfig(apiUri, Uri.parse(IDENTITY_SERVER_URL), null, FinoChatClient.mOptions.getAllowedFingerprints(), FinoChatClient.mOptions.isPin());
    }

    /**
     * Registers a session from credentials the caller already has, without a network call. The
     * config's URL comes from the ServiceFactory options rather than from homeServer, and
     * callBack.onSuccess(null) fires whether a session was added or an existing one matched.
     */
    @Override
    public void initWithAccessToken(String accessToken, String authorization, String deviceId, String homeServer, String userId, FinoCallBack callBack) {
        Credentials credentials = new Credentials();
        credentials.userId = userId;
        credentials.accessToken = accessToken;
        credentials.deviceId = deviceId;
        credentials.homeServer = homeServer;
        credentials.authorization = authorization;

        HomeServerConnectionConfig hsConfig = getHomeServerConfig(ServiceFactory.getInstance().getOptions().getApiURL());
        boolean isSameAccount = false;
        for (MXSession session : ServiceFactory.getInstance().getSessionManager().getSessions()) {
            Credentials sessionCredentials = session.getCredentials();
            // Matches are OR-ed across all sessions and, unlike onLoginSucceed, the access token is
            // ignored. Any session with the same userId and homeServer suppresses a new one.
            isSameAccount = isSameAccount | (TextUtils.equals(userId, sessionCredentials.userId) && TextUtils.equals(homeServer, sessionCredentials.homeServer));
        }

        if (!isSameAccount) {
            hsConfig.setCredentials(credentials);
            MXSession session = ServiceFactory.getInstance().getSessionManager().createSession(hsConfig);
            ServiceFactory.getInstance().getSessionManager().addSession(session);
        }
        callBack.onSuccess(null);
    }

    /**
     * Password login through loginWithUser against the given config. Success goes through
     * onLoginSucceed, so the session is registered before callback.onSuccess receives the config.
     */
    @Override
    public void login(final Context context, UserLogin userLogin, final HomeServerConnectionConfig config, final SimpleApiCallback<HomeServerConnectionConfig> callback) {
        SimpleApiCallback<Credentials> apiCallback = new SimpleApiCallback<Credentials>() {
            @Override
            public void onSuccess(Credentials credentials) {
                onLoginSucceed(context, credentials, config, callback);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                callback.onMatrixError(e);
            }

            @Override
            public void onNetworkError(Exception e) {
                callback.onNetworkError(e);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                callback.onUnexpectedError(e);
            }
        };
        LoginRestClient client = new LoginRestClient(config);
        client.loginWithUser(userLogin.getUserId(), userLogin.getPassword(), apiCallback);

    }

    /**
     * Anonymous login for deviceId with a config built from apiUrl. identityUrl is passed only to
     * LoginRestClient, and success runs onLoginSucceed like the other full logins.
     */
    @Override
    public void loginAnonymous(Context context, String apiUrl, String identityUrl, String deviceId, SimpleApiCallback<HomeServerConnectionConfig> callback) {
        final HomeServerConnectionConfig config = getHomeServerConfig(apiUrl);
        SimpleApiCallback<Credentials> apiCallback = new SimpleApiCallback<Credentials>() {
            @Override
            public void onSuccess(Credentials credentials) {
                onLoginSucceed(context, credentials, config, callback);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                callback.onMatrixError(e);
            }

            @Override
            public void onNetworkError(Exception e) {
                callback.onNetworkError(e);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                callback.onUnexpectedError(e);
            }
        };
        LoginRestClient client = new LoginRestClient(config, identityUrl);
        client.loginAnonymous(deviceId, apiCallback, "loginAnonymous:" + deviceId);

    }

    /**
     * Unlike realLogin, success here only sets the credentials on config and returns it: no login
     * time is stored and no session is checked or created. loginOut is not read, and loginKong is
     * always used.
     */
    @Override
    public void loginSimple(Context context, UserLogin userLogin, String apiUrl, String identityUrl, boolean loginOut, final SimpleApiCallback<HomeServerConnectionConfig> callback) {
        final HomeServerConnectionConfig config = getHomeServerConfig(apiUrl);

        SimpleApiCallback<Credentials> simpleApiCallback = new SimpleApiCallback<Credentials>() {
            @Override
            public void onSuccess(Credentials credentials) {
                config.setCredentials(credentials);
                callback.onSuccess(config);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                callback.onMatrixError(e);
            }

            @Override
            public void onNetworkError(Exception e) {
                callback.onNetworkError(e);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                callback.onUnexpectedError(e);
            }
        };

        // deviceId is the Android ID taken from the session manager's context, not from the
        // context passed in; the display name sent is the device's name.
        String deviceId = ContextKt.androidId(ServiceFactory.getInstance().getSessionManager().getContext());
        String deviceName = AppUtils.getDeviceDisplayName();
        LoginUser loginUser = new LoginUser(userLogin.getUserId(), userLogin.getPassword(), null, "pwd", "Android", userLogin.getAppType(), userLogin.getAccountType());
        loginUser.deviceId = deviceId;
        loginUser.displayName = deviceName;
        loginUser.organization = userLogin.getOrganization();

        LoginRestClient client = new LoginRestClient(config, identityUrl);
        client.loginKong(loginUser, simpleApiCallback, "loginWithUserId : " + loginUser.userId);

    }

    /**
     * Picks the request by userLogin.getLoginType(), matched case-insensitively against pwd, token
     * or sms. In every branch, loginOut true calls loginKong and false calls
     * loginKongWithoutRetry; success then goes through onLoginSucceed.
     */
    public void realLogin(final Context context, UserLogin userLogin, String apiUrl, String identityUrl, boolean loginOut, final SimpleApiCallback<HomeServerConnectionConfig> callback) {
        final HomeServerConnectionConfig config = getHomeServerConfig(apiUrl);

        SimpleApiCallback<Credentials> simpleApiCallback = new SimpleApiCallback<Credentials>() {
            @Override
            public void onSuccess(Credentials credentials) {
                onLoginSucceed(context, credentials, config, callback);
            }

            @Override
            public void onMatrixError(MatrixError e) {
                callback.onMatrixError(e);
            }

            @Override
            public void onNetworkError(Exception e) {
                callback.onNetworkError(e);
            }

            @Override
            public void onUnexpectedError(Exception e) {
                callback.onUnexpectedError(e);
            }
        };

        String deviceId = ContextKt.androidId(ServiceFactory.getInstance().getSessionManager().getContext());
        String deviceName = AppUtils.getDeviceDisplayName();

        // getLoginType() must not return null, since equalsIgnoreCase is called on it directly.
        if (userLogin.getLoginType().equalsIgnoreCase("pwd")) {
            // The SDK version is set both on userLogin and on the outgoing request.
            userLogin.setVersion(ServiceFactory.getInstance().getOptions().getSdkVersion());

            LoginUser loginUser = new LoginUser(userLogin.getUserId(), userLogin.getPassword(), null, "pwd", "Android", userLogin.getAppType(), userLogin.getAccountType());
            loginUser.version = ServiceFactory.getInstance().getOptions().getSdkVersion();
            loginUser.deviceId = deviceId;
            // Password login sends the user's display name, while the token branch sends the
            // device's name.
            loginUser.displayName = userLogin.getDisplayName();
            loginUser.organization = userLogin.getOrganization();
            loginUser.mid = userLogin.getMid();
            loginUser.login_type = userLogin.getLoginType();
            loginUser.taskId = userLogin.getTaskId();
            loginUser.code = userLogin.getVerification();
            loginUser.verification = userLogin.getVerification();
            loginUser.device_type = "Android";

            if (loginOut) {
                LoginRestClient client = new LoginRestClient(config, identityUrl);
                client.loginKong(loginUser, simpleApiCallback, "loginWithUserId : " + loginUser.userId);
            } else {
                LoginRestClient client = new LoginRestClient(config, identityUrl);
                client.loginKongWithoutRetry(loginUser, simpleApiCallback, "loginWithUserId : " + loginUser.userId);
            }
        } else if (userLogin.getLoginType().equalsIgnoreCase("token")) {
            String code = userLogin.getToken();
            // Token login sends an empty user id and password with the token, and sets no
            // organization.
            LoginUser loginUser = new LoginUser("", "", userLogin.getToken(), "token", "Android", userLogin.getAppType(), userLogin.getAccountType());
            loginUser.deviceId = deviceId;
            loginUser.displayName = deviceName;

            if (loginOut) {
                LoginRestClient client = new LoginRestClient(config, identityUrl);
                client.loginKong(loginUser, simpleApiCallback, "loginWithUserToken : " + code);
            } else {
                LoginRestClient client = new LoginRestClient(config, identityUrl);
                client.loginKongWithoutRetry(loginUser, simpleApiCallback, "loginWithUserToken : " + code);
            }
        } else if (userLogin.getLoginType().equalsIgnoreCase("sms")) {
            String code = userLogin.getToken();

            // SMS login uses the longer constructor with mobile, verification and token.
            // login_type is then overwritten with new_sms, so the request carries that value
            // instead of the type matched above.
            LoginUser loginUser = new LoginUser("", "", userLogin.getMobile(), userLogin.getVerification(), userLogin.getToken(), userLogin.getLoginType(), "Android", userLogin.getAppType(), userLogin.getAccountType());
            loginUser.deviceId = deviceId;
            loginUser.displayName = userLogin.getDisplayName();
            loginUser.organization = userLogin.getOrganization();
            loginUser.account_type = userLogin.getAccountType();
            loginUser.code = userLogin.getVerification();
            loginUser.verification = userLogin.getVerification();
            loginUser.login_type = "new_sms";
            loginUser.taskId = userLogin.getTaskId();

            if (loginOut) {
                LoginRestClient client = new LoginRestClient(config, identityUrl);
                client.loginKong(loginUser, simpleApiCallback, "loginWithSms : " + code);
            } else {
                LoginRestClient client = new LoginRestClient(config, identityUrl);
                client.loginKongWithoutRetry(loginUser, simpleApiCallback, "loginWithSms : " + code);
            }
        } else {
            // Unknown login types are reported through the error callback and no request is sent.
            callback.onUnexpectedError(new Exception("不支持的登录方式"));
        }

    }

    /**
     * Resolves apiUrl to a config and defers to the config-based password login.
     */
    @Override
    public void login(Context context, UserLogin userLogin, String apiUrl, final SimpleApiCallback<HomeServerConnectionConfig> callback) {
        login(context, userLogin, getHomeServerConfig(apiUrl), callback);
    }

    /**
     * Entry point for typed logins; it delegates straight to realLogin.
     */
    @Override
    public void login(Context context, UserLogin userLogin, String apiUrl, String identityUrl, boolean loginOut, final SimpleApiCallback<HomeServerConnectionConfig> callback) {
        realLogin(context, userLogin, apiUrl, identityUrl, loginOut, callback);
    }
}
