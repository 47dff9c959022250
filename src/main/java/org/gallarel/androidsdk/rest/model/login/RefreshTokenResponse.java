package org.gallarel.androidsdk.rest.model.login;

import com.google.gson.annotations.SerializedName;

/**
 * The new tokens, and the new lifetime of the access token in seconds.
 */
public class RefreshTokenResponse {
    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("authorization")
    public String authorization;

    @SerializedName("expires_in")
    public long expiresIn;
}
