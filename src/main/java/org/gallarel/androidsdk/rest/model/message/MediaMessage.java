package org.gallarel.androidsdk.rest.model.message;

import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo;

/**
 * A message whose content is a file on the media repository (mxc:// url), or on this device
 * (file:// url) while it is being uploaded. An encrypted file is described by file instead of url.
 */
public class MediaMessage extends Message {

    private static final String FILE_SCHEME = "file://";

    public String url;

    public EncryptedFileInfo file;

    /** the mxc:// url of the original media, set with url on unencrypted uploads */
    public String o_url;

    /**
     * @return the url of the media, also when it is encrypted
     */
    public String getUrl() {
        if (null != url) {
            return url;
        }
        if (null != file) {
            return file.url;
        }
        return null;
    }

    /**
     * @return the url of the original media (not of its thumbnail), also when it is encrypted
     */
    public String getOUrl() {
        return getUrl();
    }

    /**
     * Sets the media url: the encrypted file's url when there is one, else the plain url.
     */
    public void setUrl(EncryptedFileInfo encryptedFileInfo, String url) {
        if (null != encryptedFileInfo) {
            encryptedFileInfo.url = url;
            file = encryptedFileInfo;
            this.url = null;
        } else {
            this.url = url;
        }
    }

    /**
     * @return the url of the thumbnail, or null when the media has none
     */
    public String getThumbnailUrl() {
        return null;
    }

    /**
     * Sets the thumbnail url, for the media that have one.
     */
    public void setThumbnailUrl(EncryptedFileInfo encryptedFileInfo, String url) {
    }

    /**
     * @return true if the media is still a file on this device
     */
    public boolean isLocalContent() {
        String mediaUrl = getUrl();
        return null != mediaUrl && mediaUrl.startsWith(FILE_SCHEME);
    }

    /**
     * @return true if the thumbnail is still a file on this device
     */
    public boolean isThumbnailLocalContent() {
        String thumbUrl = getThumbnailUrl();
        return null != thumbUrl && thumbUrl.startsWith(FILE_SCHEME);
    }

    /**
     * @return the mime type of the media, or null
     */
    public String getMimeType() {
        return null;
    }

    /**
     * @return a copy of the message
     */
    public MediaMessage deepCopy() {
        MediaMessage copy = new MediaMessage();
        copyTo(copy);
        return copy;
    }

    protected void copyTo(MediaMessage copy) {
        copy.msgtype = msgtype;
        copy.body = body;
        copy.format = format;
        copy.formatted_body = formatted_body;
        copy.signals = signals;
        copy.extra = extra;
        copy.proxy_for = proxy_for;
        copy.flag = flag;
        copy.orderId = orderId;
        copy.fullwidth = fullwidth;
        copy.url = url;
        copy.o_url = o_url;
        if (null != file) {
            copy.file = file.deepCopy();
        }
    }
}
