package org.gallarel.androidsdk.rest.model.message;

public class VideoInfo {
    public String mimetype;
    public Integer w;
    public Integer h;
    public Long size;
    public Long duration;
    public String thumbnail_url;
}
