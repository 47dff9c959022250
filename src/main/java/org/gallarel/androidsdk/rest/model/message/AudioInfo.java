package org.gallarel.androidsdk.rest.model.message;

/**
 * The sound of an audio message.
 */
public class AudioInfo {
    public String mimetype;
    public Long size;
    // length in ms
    public Long duration;

    public AudioInfo deepCopy() {
        AudioInfo copy = new AudioInfo();
        copy.mimetype = mimetype;
        copy.size = size;
        copy.duration = duration;
        return copy;
    }
}
