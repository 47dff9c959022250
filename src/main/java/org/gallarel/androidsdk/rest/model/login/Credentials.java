package org.gallarel.androidsdk.rest.model.login;

public class Credentials {
    public String userId;
    public String homeServer;
    public String accessToken;
    public String deviceId;
    public String authorization;
}
