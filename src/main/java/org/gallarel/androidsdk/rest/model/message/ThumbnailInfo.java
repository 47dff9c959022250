package org.gallarel.androidsdk.rest.model.message;

/**
 * The size and type of a thumbnail.
 */
public class ThumbnailInfo {
    public Integer w;

    public Integer h;

    public Long size;

    public String mimetype;
}
