package org.gallarel.androidsdk.rest.model.message;

public class ImageMessage extends MediaMessage {
    public ImageInfo info;
    public ImageMessage deepCopy() { return null; }
}
