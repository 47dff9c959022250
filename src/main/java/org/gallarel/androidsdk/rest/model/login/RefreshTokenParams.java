package org.gallarel.androidsdk.rest.model.login;

import com.google.gson.annotations.SerializedName;

/**
 * Asks new tokens for the refresh token of a user.
 */
public class RefreshTokenParams {
    @SerializedName("user_id")
    public String userId;

    @SerializedName("refresh_token")
    public String refreshToken;

    @Override
    public String toString() {
        return "RefreshTokenParams{userId='" + userId + "'}";
    }
}
