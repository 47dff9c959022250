package org.gallarel.androidsdk.rest.model.message;

public class FileMessage extends MediaMessage {
    public FileInfo info;
}
