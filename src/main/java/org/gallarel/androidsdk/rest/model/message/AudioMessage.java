package org.gallarel.androidsdk.rest.model.message;

public class AudioMessage extends MediaMessage {
    public AudioInfo info;
}
