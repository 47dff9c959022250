package org.gallarel.androidsdk.rest.model.message;

public class StickerJsonMessage {
    public ImageInfo info;
    public String url;
    public String body;
    public String format;
}
