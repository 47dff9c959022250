/*
 * The login overloads differ in how the homeserver is given: a ready HomeServerConnectionConfig,
 * an API URL alone, or API and identity URLs with a loginOut flag. Each of these reports its
 * result through a SimpleApiCallback.
 */
package com.syvonix.finochat.repository.login.interfaces;

import android.content.Context;

import com.syvonix.finochat.repository.login.models.UserLogin;
import com.syvonix.finochat.sdk.FinoCallBack;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;

/**
 * Logs in on the homeserver; callback gets the HomeServerConnectionConfig with the new credentials.
 */
public interface ILoginHandler {

    void login(Context context, UserLogin userLogin, HomeServerConnectionConfig config, SimpleApiCallback<HomeServerConnectionConfig> callback);

    void login(Context context, UserLogin userLogin, String apiUrl, SimpleApiCallback<HomeServerConnectionConfig> callback);

    void login(Context context, UserLogin userLogin, String apiUrl, String identityUrl, boolean loginOut, SimpleApiCallback<HomeServerConnectionConfig> callback);

    /**
     * Takes no UserLogin; the login uses only the two URLs and the given deviceId.
     */
    void loginAnonymous(Context context, String apiUrl, String identityUrl, String deviceId, SimpleApiCallback<HomeServerConnectionConfig> callback);

    /**
     * Gets the credentials only, without adding a session.
     */
    void loginSimple(Context context, UserLogin userLogin, String apiUrl, String identityUrl, boolean loginOut, SimpleApiCallback<HomeServerConnectionConfig> callback);

    /**
     * Takes an access token, device, homeserver and user id instead of a UserLogin, and reports
     * through a raw FinoCallBack rather than a SimpleApiCallback.
     */
    void initWithAccessToken(String accessToken, String authorization, String deviceId, String homeServer, String userId, FinoCallBack callBack);
}
