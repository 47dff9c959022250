package org.gallarel.androidsdk.rest.model.message;

/**
 * The content of a sticker event (m.sticker), which carries no msgtype.
 */
public class StickerJsonMessage {
    public ImageInfo info;
    public String url;
    public String body;
    public String format;
}
