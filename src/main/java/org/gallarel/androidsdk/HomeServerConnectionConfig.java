package org.gallarel.androidsdk;

import android.net.Uri;

import org.gallarel.androidsdk.rest.model.login.Credentials;

import java.util.List;

/**
 * How to reach a home server: its url, the identity server, the certificates to trust and the
 * credentials of the user logged in there.
 */
public class HomeServerConnectionConfig {
    private Uri mHsUri;
    private Uri mIdentityServerUri;
    private Credentials mCredentials;
    // SHA-256 fingerprints (hex) of the server certificates to trust
    private List<String> mAllowedFingerprints;
    // true: trust only these certificates
    private boolean mPin;

    public HomeServerConnectionConfig(Uri hsUri, Uri identityServerUri, Credentials credentials,
                                      List<String> allowedFingerprints, boolean pin) {
        if (null == hsUri || (!"http".equals(hsUri.getScheme()) && !"https".equals(hsUri.getScheme()))) {
            throw new RuntimeException("Invalid home server URI: " + hsUri);
        }
        mHsUri = hsUri;
        mIdentityServerUri = identityServerUri;
        mCredentials = credentials;
        mAllowedFingerprints = allowedFingerprints;
        mPin = pin;
    }

    public Uri getHomeserverUri() {
        return mHsUri;
    }

    public Uri getIdentityServerUri() {
        return mIdentityServerUri;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public void setCredentials(Credentials credentials) {
        mCredentials = credentials;
    }

    public List<String> getAllowedFingerprints() {
        return mAllowedFingerprints;
    }

    public boolean shouldPin() {
        return mPin;
    }
}
