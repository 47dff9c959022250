package org.gallarel.androidsdk.rest.model.message;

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
}
