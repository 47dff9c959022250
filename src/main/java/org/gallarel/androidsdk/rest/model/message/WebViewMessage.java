package org.gallarel.androidsdk.rest.model.message;

public class WebViewMessage extends Message {
}
