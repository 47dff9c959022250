/*
 * Holds the type, size, duration and thumbnail of a video message's media, and deep copies itself
 * for VideoMessage. The thumbnail is a plain thumbnail_url or an encrypted thumbnail_file.
 */
package org.gallarel.androidsdk.rest.model.message;

import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo;

/**
 * The video of a video message, and its thumbnail.
 */
public class VideoInfo {
    public String mimetype;
    public Integer w;
    public Integer h;
    public Long size;
    // length in ms
    public Long duration;

    public String thumbnail_url;
    public ThumbnailInfo thumbnail_info;
    public EncryptedFileInfo thumbnail_file;

    public VideoInfo deepCopy() {
        VideoInfo copy = new VideoInfo();
        copy.mimetype = mimetype;
        copy.w = w;
        copy.h = h;
        copy.size = size;
        copy.duration = duration;
        copy.thumbnail_url = thumbnail_url;
        // Assigned by reference, so the copy shares this ThumbnailInfo with the original.
        copy.thumbnail_info = thumbnail_info;
        if (null != thumbnail_file) {
            copy.thumbnail_file = thumbnail_file.deepCopy();
        }
        return copy;
    }
}
