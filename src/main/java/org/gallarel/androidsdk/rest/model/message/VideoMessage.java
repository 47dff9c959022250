/*
 * Models an m.video message, whose thumbnail url and mime type come from its optional info. The
 * thumbnail setter works like MediaMessage.setUrl, and the deep copy adds a copy of info.
 */
package org.gallarel.androidsdk.rest.model.message;

import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo;

/**
 * A video (m.video), with its thumbnail image.
 */
public class VideoMessage extends MediaMessage {

    public VideoInfo info;

    public VideoMessage() {
        msgtype = MSGTYPE_VIDEO;
    }

    @Override
    public String getThumbnailUrl() {
        if (null != info) {
            if (null != info.thumbnail_file) {
                return info.thumbnail_file.url;
            }
            return info.thumbnail_url;
        }
        return null;
    }

    @Override
    public void setThumbnailUrl(EncryptedFileInfo encryptedFileInfo, String url) {
        // Creates info when it is missing, so a thumbnail can be set on a message built without
        // one.
        if (null == info) {
            info = new VideoInfo();
        }
        if (null != encryptedFileInfo) {
            encryptedFileInfo.url = url;
            info.thumbnail_file = encryptedFileInfo;
            // Cleared so that only the encrypted url remains set.
            info.thumbnail_url = null;
        } else {
            // A thumbnail_file that is already present is kept, so getThumbnailUrl still returns
            // its url rather than this one.
            info.thumbnail_url = url;
        }
    }

    @Override
    public String getMimeType() {
        return null != info ? info.mimetype : null;
    }

    @Override
    public VideoMessage deepCopy() {
        VideoMessage copy = new VideoMessage();
        copyTo(copy);
        if (null != info) {
            copy.info = info.deepCopy();
        }
        return copy;
    }
}
