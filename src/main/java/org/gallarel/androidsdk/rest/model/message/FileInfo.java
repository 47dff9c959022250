package org.gallarel.androidsdk.rest.model.message;

/**
 * The file of a file message.
 */
public class FileInfo {
    public String mimetype;
    public Long size;
    // length in ms, for the sound files
    public Long duration;

    public FileInfo deepCopy() {
        FileInfo copy = new FileInfo();
        copy.mimetype = mimetype;
        copy.size = size;
        copy.duration = duration;
        return copy;
    }
}
