package org.gallarel.androidsdk.rest.api;

import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.rest.model.login.LoginUser;
import org.gallarel.androidsdk.rest.model.login.RefreshTokenParams;
import org.gallarel.androidsdk.rest.model.login.RefreshTokenResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The logins: the Matrix password login, and the platform's own logins and token refresh.
 */
public interface LoginApi {

    @POST("_matrix/client/r0/login")
    Call<Credentials> login(@Body Map<String, Object> params);

    /**
     * The platform login: a password, token or SMS code.
     */
    @POST("_matrix/client/r0/login/kong")
    Call<Credentials> loginKong(@Body LoginUser loginUser);

    /**
     * A login without account, for a device.
     */
    @POST("_matrix/client/r0/login/anonymous")
    Call<Credentials> loginAnonymous(@Body Map<String, Object> params);

    @POST("_matrix/client/r0/token/refresh")
    Call<RefreshTokenResponse> refreshToken(@Body RefreshTokenParams params);

    /**
     * Ends the session of the access token.
     */
    @POST("_matrix/client/r0/logout")
    Call<Void> logout(@Body Map<String, Object> params);
}
