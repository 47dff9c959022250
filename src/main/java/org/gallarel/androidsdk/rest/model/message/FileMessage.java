/*
 * Models an m.file message: a media message whose mime type comes from its optional info, and
 * whose deep copy copies the base fields and then a copy of info.
 */
package org.gallarel.androidsdk.rest.model.message;

/**
 * A file (m.file).
 */
public class FileMessage extends MediaMessage {

    public FileInfo info;

    public FileMessage() {
        msgtype = MSGTYPE_FILE;
    }

    @Override
    public String getMimeType() {
        return null != info ? info.mimetype : null;
    }

    @Override
    public FileMessage deepCopy() {
        FileMessage copy = new FileMessage();
        copyTo(copy);
        if (null != info) {
            copy.info = info.deepCopy();
        }
        return copy;
    }
}
