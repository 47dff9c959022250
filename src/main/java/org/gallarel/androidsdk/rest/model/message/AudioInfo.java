package org.gallarel.androidsdk.rest.model.message;

public class AudioInfo {
    public String mimetype;
    public Long size;
    public Long duration;
}
