package org.gallarel.androidsdk.ssl;

import java.security.cert.CertificateException;

/**
 * The home server showed a certificate that is neither trusted by the system nor among the
 * fingerprints of its config.
 */
public class UnrecognizedCertificateException extends CertificateException {

    public UnrecognizedCertificateException(String message) {
        super(message);
    }
}
