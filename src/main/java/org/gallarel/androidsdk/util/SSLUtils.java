/*
 * Pins an OkHttp client to one certificate read from the app's assets. The certificate goes into
 * an empty in-memory key store, and a trust manager built from that store becomes the client's TLS
 * trust. A custom hostname check is installed next to it. Any failure along the way is logged and
 * rethrown as IllegalStateException, with the asset name in the message.
 */
package org.gallarel.androidsdk.util;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Trust of a server certificate that the app carries in its assets.
 */
public class SSLUtils {
    private static final String LOG_TAG = "SSLUtils";

    /**
     * Makes the client trust only the certificate in the asset certName. That certificate itself (self-signed) passes
     * whatever its name; any other certificate must name the host.
     */
    public static void setSSL(Context context, OkHttpClient.Builder builder, String certName) {
        try (InputStream stream = context.getAssets().open(certName)) {
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(stream);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store, so the asset certificate is its
            // only entry and the only trust anchor.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", certificate);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            X509TrustManager trustManager = null;
            // If the factory returns several X509 managers, the last one wins.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                }
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean the client presents no certificate of its own, and a null
            // random lets the provider choose its source.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            builder.hostnameVerifier((host, sslSession) -> {
                try {
                    // The first peer certificate is the leaf, and comparing its subject with its
                    // issuer is how the self-signed case is detected.
                    X509Certificate peer = (X509Certificate) sslSession.getPeerCertificates()[0];
                    return peer.getSubjectX500Principal().equals(peer.getIssuerX500Principal())
                            || HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
                } catch (Exception e) {
                    // An empty chain, a certificate that is not X.509, or any other error while
                    // reading the session fails verification instead of propagating.
                    return false;
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "setSSL failed " + certName + " : " + e.getMessage(), e);
            // The exception carries the original error as its cause, so callers see why the setup
            // failed.
            throw new IllegalStateException("setSSL failed " + certName, e);
        }
    }
}
