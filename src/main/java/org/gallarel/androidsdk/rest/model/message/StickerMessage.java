/*
 * An image message tagged with its own msgtype, which can be copied or built from a
 * StickerJsonMessage.
 */
package org.gallarel.androidsdk.rest.model.message;

import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo;

public class StickerMessage extends ImageMessage {

    public StickerMessage() {
        msgtype = "org.gallarel.android.sdk.sticker";
    }

    /**
     * Deep copy of the object
     *
     * @return deep copy of the object
     */
    @Override
    public StickerMessage deepCopy() {
        StickerMessage imageMessage = new StickerMessage();

        // info is passed by reference, so the copy and the source share it; only file gets its own
        // deepCopy below.
        imageMessage.info = info;
        imageMessage.url = url;
        imageMessage.body = body;
        imageMessage.format = format;

        EncryptedFileInfo file = this.file;
        if (null != file) {
            imageMessage.file = file.deepCopy();
        }

        return imageMessage;
    }

    public StickerMessage(StickerJsonMessage stickerJsonMessage) {
        // this() sets msgtype first; file is left unset here.
        this();
        info = stickerJsonMessage.info;
        url = stickerJsonMessage.url;
        body = stickerJsonMessage.body;
        format = stickerJsonMessage.format;
    }
}
