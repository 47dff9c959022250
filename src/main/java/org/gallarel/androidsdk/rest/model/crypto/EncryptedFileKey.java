/*
 * Holds the JSON web key of an encrypted attachment. deepCopy gives the copy its own key_ops list,
 * so changing one key's operations leaves the other's unchanged.
 */
package org.gallarel.androidsdk.rest.model.crypto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The key of an encrypted attachment, as a JSON web key.
 */
public class EncryptedFileKey implements Serializable {
    public String alg;
    public Boolean ext;
    public List<String> key_ops;
    public String kty;
    public String k;

    public EncryptedFileKey deepCopy() {
        EncryptedFileKey copy = new EncryptedFileKey();
        copy.alg = alg;
        copy.ext = ext;
        // A null key_ops stays null in the copy.
        if (null != key_ops) {
            copy.key_ops = new ArrayList<>(key_ops);
        }
        copy.kty = kty;
        copy.k = k;
        return copy;
    }
}
