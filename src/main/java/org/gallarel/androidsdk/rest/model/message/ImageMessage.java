/*
 * Models an m.image message: a media message whose thumbnail url and mime type come from its
 * optional info. Its deep copy also carries hasOriginalImage and a copy of info.
 */
package org.gallarel.androidsdk.rest.model.message;

/**
 * An image (m.image).
 */
public class ImageMessage extends MediaMessage {

    public ImageInfo info;

    // the sender sent the original image, not a compressed one
    public boolean hasOriginalImage;

    public ImageMessage() {
        msgtype = MSGTYPE_IMAGE;
    }

    @Override
    public String getThumbnailUrl() {
        if (null != info) {
            // When both are set, the encrypted thumbnail's url wins over thumbnail_url.
            if (null != info.thumbnail_file) {
                return info.thumbnail_file.url;
            }
            return info.thumbnail_url;
        }
        return null;
    }

    @Override
    public String getMimeType() {
        return null != info ? info.mimetype : null;
    }

    @Override
    public ImageMessage deepCopy() {
        ImageMessage copy = new ImageMessage();
        copyTo(copy);
        copy.hasOriginalImage = hasOriginalImage;
        if (null != info) {
            copy.info = info.deepCopy();
        }
        return copy;
    }
}
