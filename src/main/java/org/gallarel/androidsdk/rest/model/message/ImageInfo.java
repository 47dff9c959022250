/*
 * Holds the type, size, rotation and thumbnail of an image message's media, and deep copies itself
 * for ImageMessage.deepCopy. The thumbnail is either a plain thumbnail_url or an encrypted
 * thumbnail_file, and the getters return only the plain fields.
 */
package org.gallarel.androidsdk.rest.model.message;

import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo;

/**
 * The image of an image message, and its thumbnail.
 */
public class ImageInfo {
    public String mimetype;
    public Integer w;
    public Integer h;
    public Long size;
    public Integer rotation;
    public Integer orientation;

    public String thumbnail_url;
    public ThumbnailInfo thumbnail_info;
    public EncryptedFileInfo thumbnail_file;

    public String getThumbnailUrl() {
        return thumbnail_url;
    }

    public ThumbnailInfo getThumbnailInfo() {
        return thumbnail_info;
    }

    public ImageInfo deepCopy() {
        ImageInfo copy = new ImageInfo();
        copy.mimetype = mimetype;
        copy.w = w;
        copy.h = h;
        copy.size = size;
        copy.rotation = rotation;
        copy.orientation = orientation;
        copy.thumbnail_url = thumbnail_url;
        // Assigned by reference, unlike thumbnail_file, so the copy and the original share one
        // ThumbnailInfo object.
        copy.thumbnail_info = thumbnail_info;
        if (null != thumbnail_file) {
            copy.thumbnail_file = thumbnail_file.deepCopy();
        }
        return copy;
    }
}
