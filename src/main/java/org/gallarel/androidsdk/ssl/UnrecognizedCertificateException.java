package org.gallarel.androidsdk.ssl;

public class UnrecognizedCertificateException extends java.security.cert.CertificateException {
}
