package org.gallarel.androidsdk.rest.model.message;

/**
 * A voice message or sound file (m.audio): a file whose info also gives its duration.
 */
public class AudioMessage extends FileMessage {

    public AudioMessage() {
        msgtype = MSGTYPE_AUDIO;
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
