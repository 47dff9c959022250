package org.gallarel.androidsdk.rest.model.message;

/**
 * A voice message or sound file (m.audio).
 */
public class AudioMessage extends MediaMessage {

    public AudioInfo info;

    public AudioMessage() {
        msgtype = MSGTYPE_AUDIO;
    }

    @Override
    public String getMimeType() {
        return null != info ? info.mimetype : null;
    }

    @Override
    public AudioMessage deepCopy() {
        AudioMessage copy = new AudioMessage();
        copyTo(copy);
        if (null != info) {
            copy.info = info.deepCopy();
        }
        return copy;
    }
}
