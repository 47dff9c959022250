/*
 * Builds, for a Retrofit interface T, an OkHttp client and a Retrofit api rooted at the homeserver
 * URI plus a path prefix. An interceptor reports each call's path. It also appends the config's
 * current access token as a query parameter, unless the request already has one. When the config
 * lists certificate fingerprints, the TLS layer gets a trust manager that accepts a leaf
 * certificate with a matching fingerprint. For any other leaf it falls back to the system check,
 * unless pinning is on. setConnectionTimeout rebuilds both the client and mApi, so mApi is a
 * different object after a timeout change.
 */
package org.gallarel.androidsdk;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.ssl.UnrecognizedCertificateException;
import org.gallarel.androidsdk.util.Injection;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The base of the REST clients: a Retrofit api of type T on the home server, whose requests carry
 * the user's access token.
 */
public class RestClient<T> {
    /**
     * Reads and writes share the 60-second limit; connecting has 30 seconds.
     */
    private static final int CONNECTION_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    protected HomeServerConnectionConfig mHsConfig;
    protected T mApi;

    private final Class<T> mType;
    private final String mUriPrefix;
    private final Gson mGson;
    private OkHttpClient mOkHttpClient;

    /**
     * withNullSerialization makes Gson write null fields as JSON null instead of leaving them out.
     * HTML escaping is off, so characters such as < and = are sent as they are.
     */
    public RestClient(HomeServerConnectionConfig hsConfig, Class<T> type, String uriPrefix, boolean withNullSerialization) {
        mHsConfig = hsConfig;
        mType = type;
        mUriPrefix = uriPrefix;
        GsonBuilder gsonBuilder = new GsonBuilder().disableHtmlEscaping();
        if (withNullSerialization) {
            gsonBuilder.serializeNulls();
        }
        mGson = gsonBuilder.create();

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws java.io.IOException {
                        Request request = chain.request();
                        // The reporter is optional; with none registered, nothing is reported.
                        Injection.Reporter reporter = Injection.get(Injection.Reporter.class);
                        if (null != reporter) {
                            reporter.onApiInvoke(request.url().encodedPath());
                        }
                        // the credentials of the config: a refreshed token is used at once
                        Credentials credentials = mHsConfig.getCredentials();
                        // A request that already has an access_token parameter keeps it. Otherwise
                        // "sync?since=x" becomes "sync?since=x&access_token=T".
                        if (null != credentials && !TextUtils.isEmpty(credentials.accessToken)
                                && null == request.url().queryParameter("access_token")) {
                            HttpUrl url = request.url().newBuilder().addQueryParameter("access_token", credentials.accessToken).build();
                            request = request.newBuilder().url(url).build();
                        }
                        return chain.proceed(request);
                    }
                });
        // Called before build because it sets the socket factory on the builder.
        trustCertificates(builder, hsConfig);
        mOkHttpClient = builder.build();
        buildApi();
    }

    private void buildApi() {
        String baseUrl = mHsConfig.getHomeserverUri().toString();
        // Retrofit needs a base URL that ends in a slash; for example, a homeserver URI "h" and
        // the prefix "p/" give "h/p/".
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl + mUriPrefix)
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .client(mOkHttpClient)
                .build();
        mApi = retrofit.create(mType);
    }

    /**
     * Sets the time to wait for the server to connect, for the next requests.
     */
    public void setConnectionTimeout(int timeoutMs) {
        // Rebuilds only when the value changes. newBuilder keeps the interceptor and the TLS
        // setup, and buildApi then replaces mApi.
        if (mOkHttpClient.connectTimeoutMillis() != timeoutMs) {
            mOkHttpClient = mOkHttpClient.newBuilder().connectTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
            buildApi();
        }
    }

    /**
     * With fingerprints in the config, the server certificates having them are trusted too; with
     * pinning, only they are.
     */
    private static void trustCertificates(OkHttpClient.Builder builder, HomeServerConnectionConfig hsConfig) {
        final List<String> fingerprints = hsConfig.getAllowedFingerprints();
        // With no fingerprints, the builder keeps the platform's default TLS handling.
        if (null == fingerprints || fingerprints.isEmpty()) {
            return;
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initialises the factory with the system's trusted CAs; the last
            // X509TrustManager found is kept.
            factory.init((KeyStore) null);
            X509TrustManager systemTrustManager = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    systemTrustManager = (X509TrustManager) manager;
                }
            }
            final X509TrustManager defaultTrustManager = systemTrustManager;
            final boolean pin = hsConfig.shouldPin();
            X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Only the leaf certificate, chain[0], is compared with the fingerprints.
                    if (isAllowed(chain[0], fingerprints)) {
                        return;
                    }
                    // Without pinning, a certificate the system check refuses is rethrown as
                    // UnrecognizedCertificateException with the same message.
                    if (!pin) {
                        try {
                            defaultTrustManager.checkServerTrusted(chain, authType);
                            return;
                        } catch (CertificateException e) {
                            throw new UnrecognizedCertificateException(e.getMessage());
                        }
                    }
                    // With pinning, a leaf that matches no fingerprint is refused without asking
                    // the system.
                    throw new UnrecognizedCertificateException("certificate not pinned");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(context.getSocketFactory(), trustManager);
        } catch (Exception e) {
            // Setup failures come out of the constructor as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    private static boolean isAllowed(X509Certificate certificate, List<String> fingerprints) throws CertificateException {
        try {
            // The fingerprint is SHA-256 over the DER encoding, written as 64 lowercase hex
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            for (String fingerprint : fingerprints) {
                // Colons and spaces are stripped and case is ignored, so "AB:CD..." and "abcd..."
                // match the same digest.
                if (hex.toString().equalsIgnoreCase(fingerprint.replace(":", "").replace(" ", ""))) {
                    return true;
                }
            }
            return false;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }
}
