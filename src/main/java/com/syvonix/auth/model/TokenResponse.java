/*
 * Holds the access token, its expiration time, ID token and refresh token, copied from an AppAuth
 * token response into final public fields.
 */
package com.syvonix.auth.model;

public class TokenResponse {

    public final String accessToken;

    public final Long accessTokenExpirationTime;

    public final String idToken;

    public final String refreshToken;

    /**
     * A null argument throws NullPointerException on the first field read.
     */
    public TokenResponse(net.openid.appauth.TokenResponse tokenResponse) {
        this.accessToken = tokenResponse.accessToken;
        this.accessTokenExpirationTime = tokenResponse.accessTokenExpirationTime;
        this.idToken = tokenResponse.idToken;
        this.refreshToken = tokenResponse.refreshToken;
    }
}
