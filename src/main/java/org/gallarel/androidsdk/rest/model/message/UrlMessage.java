package org.gallarel.androidsdk.rest.model.message;

/**
 * A link card (m.url): the page title, description, image and url in info.
 */
public class UrlMessage extends Message {
    public static final String MSGTYPE_URL = "m.url";

    public UrlInfo info;

    public UrlMessage() {
        msgtype = MSGTYPE_URL;
    }
}
