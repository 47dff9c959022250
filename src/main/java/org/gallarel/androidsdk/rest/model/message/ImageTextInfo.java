package org.gallarel.androidsdk.rest.model.message;

/**
 * The image, title and description of an image text message.
 */
public class ImageTextInfo {
    public String title;

    public String desc;

    public String image;

    public String url;
}
