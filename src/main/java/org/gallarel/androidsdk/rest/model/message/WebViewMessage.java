package org.gallarel.androidsdk.rest.model.message;

/**
 * A web page shown inside the message (m.webview).
 */
public class WebViewMessage extends Message {
    public static final String MSGTYPE_WEBVIEW = "m.webview";

    public String url;

    public WebViewMessage() {
        msgtype = MSGTYPE_WEBVIEW;
    }
}
