/*
 * Stand-in for the attachment encryption of the Matrix SDK crypto module (see MXCrypto): callers
 * encrypt only when MXSession.isCryptoEnabled(), which the stand-in never is; it encrypts nothing.
 */
package org.gallarel.androidsdk.crypto;

import java.io.InputStream;

import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo;

public class MXEncryptedAttachments {
    /**
     * An encrypted stream and what decrypts it.
     */
    public static class EncryptionResult {
        public EncryptedFileInfo mEncryptedFileInfo;

        public InputStream mEncryptedStream;
    }

    /**
     * @return null: nothing is encrypted
     */
    public static EncryptionResult encryptAttachment(InputStream attachmentStream, String mimetype) {
        return null;
    }
}
