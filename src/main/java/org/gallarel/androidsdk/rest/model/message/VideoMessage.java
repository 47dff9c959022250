package org.gallarel.androidsdk.rest.model.message;

public class VideoMessage extends MediaMessage {
    public VideoInfo info;
}
