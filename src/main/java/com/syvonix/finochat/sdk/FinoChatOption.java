/*
 * Holds the settings the host app fills in before starting the SDK. These cover server and applet
 * addresses and keys, the app type, certificate pinning, logging, and grouped sub-settings for
 * notifications, sharing, the web view and the Swan features. Every field is public and mutable
 * and starts at a default, so anything left unset keeps that default. The getters return fields as
 * they stand, except getApiURLTrimmed.
 */
package com.syvonix.finochat.sdk;

import android.util.Log;

import com.syvonix.finochat.services.AppType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the host app gives FinoChatClient.init: the server addresses, the app key and type, and
 * the settings of the SDK's parts.
 */
public class FinoChatOption {

    // 服务器地址，不以"/"结尾
    public String apiURL = "";

    /**
     * The default begins and ends with "/", so it can be put between a trimmed apiURL and a
     * relative path.
     */
    public String apiPrefix = "/api/v1/";

    public String appKey = "";

    // AppType的值
    public String appType = AppType.STAFF.getValue();

    public String sdkVersion = "";

    public String appConfigType = "";

    public boolean isAppDebug = false;

    // 证书指纹
    public List<String> allowedFingerprints = new ArrayList<>();

    public boolean isPin = false;

    // android.util.Log的级别，低于它的日志不输出
    public int logLevel = Log.DEBUG;

    public String logTagPrefix = "";

    // 功能开关，init时取defaultConfig
    public AppConfig appConfig;

    public AppConfig defaultConfig = new AppConfig();

    // 小程序
    public String appletApiURL = "";
    public String appletApiPrefix = "/api/v1/";
    public String appletAppKey = "";
    public String appletAppSecret = "";

    public Settings settings = new Settings();

    public Notification notification = new Notification();

    public ShareParams shareParams = new ShareParams();

    public FinoWebView finoWebView = new FinoWebView();

    public Swan swan = new Swan();

    public String getApiURL() {
        return apiURL;
    }

    /**
     * apiURL without a trailing "/", for joining with paths that start with "/".
     */
    public String getApiURLTrimmed() {
        // Only one trailing slash is removed: "host/" gives "host", "host//" gives "host/", and an
        // empty apiURL stays empty.
        return apiURL.endsWith("/") ? apiURL.substring(0, apiURL.length() - 1) : apiURL;
    }

    public String getApiPrefix() {
        return apiPrefix;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppType() {
        return appType;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public boolean isAppDebug() {
        return isAppDebug;
    }

    public List<String> getAllowedFingerprints() {
        return allowedFingerprints;
    }

    public boolean isPin() {
        return isPin;
    }

    public Settings getSettings() {
        return settings;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * File name, secret and hashing switches, all off or null by default.
     */
    public static class Settings {
        // assets下的证书文件名，为空时不设置
        public String sslCertName = null;
        // 业务服务器管理密钥
        public boolean isCloudSecret = false;
        public boolean encryptPasswordWithSha256 = false;
        public boolean isSaas = false;
    }

    /**
     * An icon of 0 and empty strings are the defaults; notificationForeground starts as true.
     */
    public static class Notification {
        public int notificationIcon = 0;
        // 为空时用应用名
        public String notificationTitle = "";
        public String notificationSubtitle = "";
        public boolean notificationForeground = true;
    }

    public static class ShareParams {
        public String qqAppId = null;
    }

    /**
     * Web view switches, all false by default.
     */
    public static class FinoWebView {
        public boolean isUrlPreview = false;
        public boolean isWebFullScreen = false;
        public boolean isHideWebTitle = false;
        public boolean isSkipWebHistory = false;
    }

    public static class Swan {
        // 派单模式 "A"/"B"
        public String dispatchMode = "";
        public String businessType = "";
        /**
         * The default callback returns null, which the InviteCallback contract reads as the host
         * having no links to give.
         */
        public InviteCallback inviteCallback = () -> null;
        /**
         * Empty by default; callbacks are looked up by a string key.
         */
        public Map<String, ShareAppletCallback> shareAppletParams = new HashMap<>();
        // 合规敏感词提醒
        public boolean sensitiveWords = false;
        public boolean isDisableServiceBotRoomJump = false;
        public boolean isDisableCustomerCard = false;
    }

    /**
     * Asked each time an invitation is sent; null when the host has no links to give.
     */
    public interface InviteCallback {
        InviteParams params();
    }

    public static class InviteParams {
        public String loginUrl;
        public String openAccountUrl;
    }

    public interface ShareAppletCallback {
        ShareAppletParams params();
    }

    public static class ShareAppletParams {
        public String shareType;
        public String miniProgramId;
        public String title;
        public String description;
        public String type;
    }
}
