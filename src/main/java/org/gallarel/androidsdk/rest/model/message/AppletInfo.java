package org.gallarel.androidsdk.rest.model.message;

import com.google.gson.JsonElement;

/**
 * The applet of an applet card.
 */
public class AppletInfo {
    public String appId;

    public String appTitle;

    public String appDescription;

    public String appAvatar;

    public String appThumbnail;

    public String appPath;

    // where the applet opens
    public AppStartParams appStartParams;

    // what the applet gave to show on its card (introText, payload)
    public JsonElement appInfo;

    /**
     * The page an applet card opens.
     */
    public static class AppStartParams {
        public String pageURL;
    }
}
