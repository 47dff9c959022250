package org.gallarel.androidsdk.rest.model.message;

public class ImageInfo {
    public String mimetype;
    public Integer w;
    public Integer h;
    public Long size;
    public String thumbnail_url;
}
