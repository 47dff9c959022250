package org.gallarel.androidsdk.rest.model.message;

public class UrlMessage extends Message {
    public UrlInfo info;
}
