/*
 * An applet card message; the constructor sets msgtype to fc.applet, so its JSON names this kind.
 */
package org.gallarel.androidsdk.rest.model.message;

/**
 * An applet card (fc.applet).
 */
public class AppletMessage extends Message {
    public static final String MSGTYPE_APPLET = "fc.applet";

    public AppletInfo info;

    public AppletMessage() {
        msgtype = MSGTYPE_APPLET;
    }
}
