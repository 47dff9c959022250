package org.gallarel.androidsdk.rest.model.message;

public class FileInfo {
    public String mimetype;
    public Long size;
}
