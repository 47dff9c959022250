/*
 * Stand-in for the crypto errors of the Matrix SDK crypto module (see MXCrypto): the stand-in
 * raises none.
 */
package org.gallarel.androidsdk.crypto;

import org.gallarel.androidsdk.rest.model.MatrixError;

public class MXCryptoError extends MatrixError {
    public static final String UNKNOWN_DEVICES_CODE = "UNKNOWN_DEVICES_CODE";
}
