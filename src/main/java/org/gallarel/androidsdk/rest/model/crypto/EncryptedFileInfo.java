package org.gallarel.androidsdk.rest.model.crypto;

public class EncryptedFileInfo {
    public String url;
    public EncryptedFileInfo deepCopy() { return this; }
}
