package org.gallarel.androidsdk.rest.model.crypto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An encrypted attachment: its url, the AES-CTR key and iv, and the SHA-256 hash of the
 * encrypted data.
 */
public class EncryptedFileInfo implements Serializable {
    public String url;
    public String mimetype;
    public EncryptedFileKey key;
    public String iv;
    public Map<String, String> hashes;
    public String v;

    public EncryptedFileInfo deepCopy() {
        EncryptedFileInfo copy = new EncryptedFileInfo();
        copy.url = url;
        copy.mimetype = mimetype;
        if (null != key) {
            copy.key = key.deepCopy();
        }
        copy.iv = iv;
        if (null != hashes) {
            copy.hashes = new HashMap<>(hashes);
        }
        copy.v = v;
        return copy;
    }
}
