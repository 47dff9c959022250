/*
 * Performs the login requests and the token refresh for one HomeServerConnectionConfig, which is
 * kept in mConfig even when the requests go to a separate login server. Every login wraps the
 * caller's callback in credentialsCallback. That wrapper fills in the home server host and stamps
 * refreshTime on the returned Credentials before passing them on. refreshToken is synchronous,
 * blocks the calling thread, and writes the new tokens into the config's own Credentials object.
 */
package org.gallarel.androidsdk.rest.client;

import android.net.Uri;
import android.text.TextUtils;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.RestClient;
import org.gallarel.androidsdk.network.UnsentEventsManager;
import org.gallarel.androidsdk.rest.api.LoginApi;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.RestAdapterCallback;
import org.gallarel.androidsdk.rest.callback.SimpleApiCallback;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.rest.model.login.LoginUser;
import org.gallarel.androidsdk.rest.model.login.RefreshTokenParams;
import org.gallarel.androidsdk.rest.model.login.RefreshTokenResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * The logins, and the refresh of the tokens of a logged in user.
 */
public class LoginRestClient extends RestClient<LoginApi> {

    // the config whose credentials a login or refresh sets
    private final HomeServerConnectionConfig mConfig;

    public LoginRestClient(HomeServerConnectionConfig hsConfig) {
        super(hsConfig, LoginApi.class, "", false);
        mConfig = hsConfig;
    }

    /**
     * @param loginUrl the server of the platform logins, in place of the home server
     */
    public LoginRestClient(HomeServerConnectionConfig hsConfig, String loginUrl) {
        // An empty or null loginUrl uses hsConfig as is. Otherwise a new config pointing at
        // loginUrl keeps the identity server, credentials, fingerprints and pinning of hsConfig,
        // so only the base address changes.
        super(TextUtils.isEmpty(loginUrl) ? hsConfig : new HomeServerConnectionConfig(Uri.parse(loginUrl),
                hsConfig.getIdentityServerUri(), hsConfig.getCredentials(), hsConfig.getAllowedFingerprints(),
                hsConfig.shouldPin()), LoginApi.class, "", false);
        // mConfig is the original config, not the login server copy. So credentialsCallback fills
        // in the home server's host, and refreshToken updates the credentials of that config.
        mConfig = hsConfig;
    }

    /**
     * Fills what the server leaves out: the home server, and when the tokens were given.
     */
    private ApiCallback<Credentials> credentialsCallback(final ApiCallback<Credentials> callback) {
        // The caller's callback is passed as the failure callback, so network, Matrix and
        // unexpected errors reach it unchanged; only success is intercepted.
        return new SimpleApiCallback<Credentials>(callback) {
            @Override
            public void onSuccess(Credentials credentials) {
                if (null != credentials) {
                    // getHost gives the host name only, without scheme or port.
                    if (TextUtils.isEmpty(credentials.homeServer)) {
                        credentials.homeServer = mConfig.getHomeserverUri().getHost();
                    }
                    // Set on every successful login, replacing whatever the server sent;
                    // refreshToken sets it the same way together with expiresIn.
                    credentials.refreshTime = System.currentTimeMillis();
                }
                // A null body is passed on to the caller as null.
                callback.onSuccess(credentials);
            }
        };
    }

    /**
     * Matrix password login.
     */
    public void loginWithUser(final String user, final String password, final ApiCallback<Credentials> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", "m.login.password");
        params.put("user", user);
        params.put("password", password);
        mApi.login(params).enqueue(new RestAdapterCallback<>("loginWithUser : " + user, null, credentialsCallback(callback),
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        loginWithUser(user, password, callback);
                    }
                }));
    }

    /**
     * Platform login; it is sent again a few times when the network fails.
     */
    public void loginKong(final LoginUser loginUser, final ApiCallback<Credentials> callback, final String description) {
        // Each call, each retry included, creates its own UnsentEventsManager for this request.
        mApi.loginKong(loginUser).enqueue(new RestAdapterCallback<>(description, new UnsentEventsManager(),
                credentialsCallback(callback), new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        loginKong(loginUser, callback, description);
                    }
                }));
    }

    /**
     * Platform login, failing at once when the network fails.
     */
    public void loginKongWithoutRetry(LoginUser loginUser, ApiCallback<Credentials> callback, String description) {
        // No retry callback is given, so nothing here sends the request again.
        mApi.loginKong(loginUser).enqueue(new RestAdapterCallback<>(description, null, credentialsCallback(callback), null));
    }

    /**
     * Login without account, for a device.
     */
    public void loginAnonymous(final String deviceId, final ApiCallback<Credentials> callback, final String description) {
        Map<String, Object> params = new HashMap<>();
        params.put("device_id", deviceId);
        mApi.loginAnonymous(params).enqueue(new RestAdapterCallback<>(description, null, credentialsCallback(callback),
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        loginAnonymous(deviceId, callback, description);
                    }
                }));
    }

    /**
     * Asks new tokens, waiting for the answer; on success the credentials of the config take them.
     */
    public Response<RefreshTokenResponse> refreshToken(RefreshTokenParams params) throws IOException {
        // execute() sends the request on the calling thread and waits. A network failure comes out
        // as IOException, while an HTTP error status comes back as an unsuccessful response, not
        // an exception.
        Response<RefreshTokenResponse> response = mApi.refreshToken(params).execute();
        RefreshTokenResponse tokens = response.body();
        Credentials credentials = mConfig.getCredentials();
        // The credentials change only with a 2xx status, a parsed body and credentials present in
        // the config. In every other case the response is returned untouched for the caller to
        // inspect.
        if (response.isSuccessful() && null != tokens && null != credentials) {
            credentials.accessToken = tokens.accessToken;
            // An empty refresh token or authorization in the answer keeps the current value, while
            // the access token and expiresIn are replaced whatever the answer holds.
            if (!TextUtils.isEmpty(tokens.refreshToken)) {
                credentials.refreshToken = tokens.refreshToken;
            }
            if (!TextUtils.isEmpty(tokens.authorization)) {
                credentials.authorization = tokens.authorization;
            }
            credentials.expiresIn = tokens.expiresIn;
            credentials.refreshTime = System.currentTimeMillis();
        }
        return response;
    }

    /**
     * Logs the user out: the access token is no longer valid.
     */
    public void logout(final ApiCallback<Void> callback) {
        // The body is an empty map, and no retry callback is given.
        mApi.logout(new HashMap<String, Object>()).enqueue(new RestAdapterCallback<Void>("logout", null, callback, null));
    }
}
