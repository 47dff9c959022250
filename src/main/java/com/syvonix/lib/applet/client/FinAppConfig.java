package com.syvonix.lib.applet.client;

import java.util.Map;

/**
 * The applet runtime's settings given by the host app: the applet SDK key and secret, the applet server and its
 * API prefix, debug mode.
 */
public class FinAppConfig {

    private String appKey;
    private String appSecret;
    private String apiUrl;
    private String apiPrefix;
    private String encryptionType;
    private boolean debugMode;
    private boolean glideWithJWT;
    private Map<String, Object> apmExtendInfo;
    private UIConfig uiConfig;

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getApiPrefix() {
        return apiPrefix;
    }

    /** How the SDK key is encrypted: "SM" for the SM keys, otherwise MD5; null when the host gives none. */
    public String getEncryptionType() {
        return encryptionType;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isGlideWithJWT() {
        return glideWithJWT;
    }

    public Map<String, Object> getApmExtendInfo() {
        return apmExtendInfo;
    }

    /** Which built-in items the applet's more menu hides; null shows them all. */
    public UIConfig getUiConfig() {
        return uiConfig;
    }

    public static class UIConfig {

        private final boolean hideBackHome;
        private final boolean hideFeedbackAndComplaints;

        public UIConfig(boolean hideBackHome, boolean hideFeedbackAndComplaints) {
            this.hideBackHome = hideBackHome;
            this.hideFeedbackAndComplaints = hideFeedbackAndComplaints;
        }

        public boolean isHideBackHome() {
            return hideBackHome;
        }

        public boolean isHideFeedbackAndComplaints() {
            return hideFeedbackAndComplaints;
        }
    }

    public static class Builder {

        private final FinAppConfig config = new FinAppConfig();

        public Builder setAppKey(String appKey) {
            config.appKey = appKey;
            return this;
        }

        public Builder setAppSecret(String appSecret) {
            config.appSecret = appSecret;
            return this;
        }

        public Builder setApiUrl(String apiUrl) {
            config.apiUrl = apiUrl;
            return this;
        }

        public Builder setApiPrefix(String apiPrefix) {
            config.apiPrefix = apiPrefix;
            return this;
        }

        public Builder setEncryptionType(String encryptionType) {
            config.encryptionType = encryptionType;
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            config.debugMode = debugMode;
            return this;
        }

        public Builder setGlideWithJWT(boolean glideWithJWT) {
            config.glideWithJWT = glideWithJWT;
            return this;
        }

        public FinAppConfig build() {
            return config;
        }
    }
}
