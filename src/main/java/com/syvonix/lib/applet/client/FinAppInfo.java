/*
 * Holds one applet's description as the applet server returns it, read by Gson through the
 * SerializedName keys, plus the fields the runtime fills in while starting the applet.
 * BaseAppActivity receives it from getAppletInfo, sets appPath to the unpacked source folder and
 * startParams from the launching intent, then hands the whole object on as JSON to
 * startHomeActivity. AppletManager copies the id, title, avatar, type, description, version and
 * sequence into a FinApplet row when the applet's page starts.
 */
package com.syvonix.lib.applet.client;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain;

/**
 * An applet as the runtime starts it: the store's description of it, where its package is, and how it was started.
 */
public class FinAppInfo {

    @SerializedName("appId")
    private String appId;
    @SerializedName("name")
    private String appTitle;
    @SerializedName("logo")
    private String appAvatar;
    @SerializedName("desc")
    private String appDescription;
    @SerializedName("version")
    private String appVersion;
    /**
     * Boxed so that a missing "sequence" key stays null; the callers shown read null as 0.
     */
    @SerializedName("sequence")
    private Integer sequence;
    @SerializedName("appType")
    private String appType;
    @SerializedName("downUrl")
    private String downUrl;
    @SerializedName("isGrayVersion")
    private boolean isGrayVersion;
    @SerializedName("runtimeDomain")
    private AppRuntimeDomain runtimeDomain;
    @SerializedName("finStoreConfig")
    private String finStoreConfig;
    /**
     * These four have no SerializedName, so Gson matches them by field name; appPath and
     * startParams are set by BaseAppActivity after loading rather than taken from the server
     * response.
     */
    private String appThumbnail;
    private String userId;
    private String appPath;
    private StartParams startParams;

    public String getAppId() {
        return appId;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public String getAppAvatar() {
        return appAvatar;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Integer getSequence() {
        return sequence;
    }

    public String getAppType() {
        return appType;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public boolean isGrayVersion() {
        return isGrayVersion;
    }

    public AppRuntimeDomain getRuntimeDomain() {
        return runtimeDomain;
    }

    public String getFinStoreConfig() {
        return finStoreConfig;
    }

    public String getAppThumbnail() {
        return appThumbnail;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public StartParams getStartParams() {
        return startParams;
    }

    public void setStartParams(StartParams startParams) {
        this.startParams = startParams;
    }

    /**
     * The page an applet opens on, its query, the scene, and what the applet that opened it passes (referrer).
     */
    public static class StartParams {
        /**
         * The fields are final and set only here or by Gson. AppletManager fills pageURL from the
         * "path" extra and launchParams from "query", and leaves scene and referrerInfo null.
         */
        public final String pageURL;
        public final String launchParams;
        public final String scene;
        public final JsonObject referrerInfo;

        public StartParams(String pageURL, String launchParams, String scene, JsonObject referrerInfo) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            this.referrerInfo = referrerInfo;
        }
    }
}
