/*
 * Carries the fields of a platform login request, which Gson writes with the snake_case names the
 * annotations give. The first constructor fills the fields that every login type shares. The
 * second adds the mobile number and verification value of an SMS login. Fields neither constructor
 * takes, such as code, organization, deviceId or version, stay null unless set directly.
 */
package org.gallarel.androidsdk.rest.model.login;

import com.google.gson.annotations.SerializedName;

/**
 * The body of the platform login (loginKong): a password, token or SMS login, with the device and
 * the account's kind.
 */
public class LoginUser {
    @SerializedName("user_id")
    public String userId;

    public String password;

    public String token;

    public String mobile;

    public String verification;

    public String code;

    // "pwd", "token" or "new_sms"
    public String login_type;

    public String device_type;

    @SerializedName("app_type")
    public String appType;

    public String account_type;

    @SerializedName("device_id")
    public String deviceId;

    /**
     * Written as initial_device_display_name, the Matrix login field that names the new device.
     */
    @SerializedName("initial_device_display_name")
    public String displayName;

    public String organization;

    public String mid;

    public String taskId;

    public String version;

    public LoginUser(String userId, String password, String token, String loginType, String deviceType,
                     String appType, String accountType) {
        this.userId = userId;
        this.password = password;
        this.token = token;
        this.login_type = loginType;
        this.device_type = deviceType;
        this.appType = appType;
        this.account_type = accountType;
    }

    /**
     * Here mobile and verification come before token, unlike the first constructor; every argument
     * is a string, so a misplaced one still compiles.
     */
    public LoginUser(String userId, String password, String mobile, String verification, String token,
                     String loginType, String deviceType, String appType, String accountType) {
        this(userId, password, token, loginType, deviceType, appType, accountType);
        this.mobile = mobile;
        this.verification = verification;
    }
}
