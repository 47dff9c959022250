package org.gallarel.androidsdk.rest.model.login;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The answer of a login: who is logged in on which server and device, the tokens, and the
 * platform's own data (payload).
 */
public class Credentials {
    @SerializedName("user_id")
    public String userId;

    @SerializedName("home_server")
    public String homeServer;

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("device_id")
    public String deviceId;

    // the platform token (jwt) of the other services
    @SerializedName("authorization")
    public String authorization;

    // the lifetime of the access token, in seconds; 0 when it does not expire
    @SerializedName("expires_in")
    public long expiresIn;

    // when the tokens were last given, in ms since the epoch (set here, not by the server)
    @SerializedName("refresh_time")
    public long refreshTime;

    // the device the user used last before this login
    @SerializedName("last_active_device_id")
    public String lastActiveDeviceId;

    // the platform's data about the user, handed to the app as is
    @SerializedName("payload")
    public Map<String, Object> payload;
}
