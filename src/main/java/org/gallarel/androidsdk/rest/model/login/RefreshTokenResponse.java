package org.gallarel.androidsdk.rest.model.login;

public class RefreshTokenResponse {
}
