package org.gallarel.androidsdk.rest.model.message;

/**
 * An image with a title and a description (m.image_text).
 */
public class ImageTextMessage extends Message {
    public static final String MSGTYPE_IMAGE_TEXT = "m.image_text";

    public ImageTextInfo info;

    public ImageTextMessage() {
        msgtype = MSGTYPE_IMAGE_TEXT;
    }
}
