package com.syvonix.auth.model;

import net.openid.appauth.u;

public class TokenResponse {

    public final String accessToken;

    public final Long accessTokenExpirationTime;

    public final String idToken;

    public final String refreshToken;

    /**
     * Copies the four token fields once. A null argument throws NullPointerException.
     */
    public TokenResponse(u tokenResponse) {
        this.accessToken = tokenResponse.c_3;
        this.accessTokenExpirationTime = tokenResponse.d;
        this.idToken = tokenResponse.e;
        this.refreshToken = tokenResponse.f;
    }
}
