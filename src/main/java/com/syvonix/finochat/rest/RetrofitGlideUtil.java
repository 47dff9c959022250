/*
 * Builds the Retrofit instance and OkHttpClient that FinoChatClient hands to Glide for image
 * loading. Both are built lazily on the first retrofit() call. The client gets 30-second timeouts,
 * the token-refresh interceptor, an interceptor that moves requests onto the current API host and
 * appends the jwt parameter, and, if configured, SSL setup. client() returns whatever the last
 * retrofit() call built, so it is null until retrofit() has run. reset() clears only the Retrofit
 * field, so the next retrofit() builds a fresh client and Retrofit pair.
 */
package com.syvonix.finochat.rest;

import android.content.Context;
import android.text.TextUtils;

import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.AppUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.util.ContentUtils;
import org.gallarel.androidsdk.util.SSLUtils;

import retrofit2.Retrofit;

public class RetrofitGlideUtil {

    /**
     * Volatile, so the unlocked first check in retrofit() sees only a fully built instance
     * published by another thread.
     */
    private static volatile Retrofit retrofit;
    /**
     * Written only inside the locked block. It is never cleared by reset(), so client() keeps
     * returning the previous client until retrofit() rebuilds.
     */
    private static OkHttpClient client;
    /**
     * Read once when the class initializes, so a later change to the options' API prefix is not
     * picked up here.
     */
    private static String PREFIX = ServiceFactory.getInstance().getOptions().getApiPrefix();
    private static final Object SYNC = new Object();

    /**
     * Base URL is the context's API URL followed by PREFIX. Retrofit's baseUrl rejects a URL whose
     * path does not end in "/", so the result must end in one.
     */
    public static String apiHost() {
        return AppUtils.getApiURL(ServiceFactory.getInstance().getSessionManager().getContext()) + PREFIX;
    }

    /**
     * Each call creates a new service proxy over the shared Retrofit, building that Retrofit first
     * if needed.
     */
    public static ApiService apiService() {
        return retrofit().create(ApiService.class);
    }

    public static OkHttpClient client() {
        return client;
    }

    public static void reset() {
        retrofit = null;
    }

    /**
     * Double-checked locking on SYNC, so concurrent first callers build the client and Retrofit
     * only once.
     */
    public static Retrofit retrofit() {
        if (retrofit == null) {
            synchronized (SYNC) {
                if (retrofit == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(30L, TimeUnit.SECONDS);
                    builder.readTimeout(30L, TimeUnit.SECONDS);
                    builder.writeTimeout(30L, TimeUnit.SECONDS);
                    // Application interceptors run in the order added, so the token-refresh
                    // interceptor sees the request before the jwt parameter is appended.
                    builder.addInterceptor(new RefreshTokenInterceptor());
                    // Without a current session or credentials, the request passes through
                    // unchanged.
                    builder.addInterceptor(chain -> {
                        MXSession mxSession = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
                        Context context = ServiceFactory.getInstance().getSessionManager().getContext();
                        if (mxSession != null) {
                            Credentials credentials = mxSession.getCredentials();
                            if (credentials != null) {
                                Request request = chain.request();
                                String url = request.url().toString();
                                // Host rewriting applies only when a backup or main URL is
                                // configured and the request is not already on the current API
                                // URL. The false variant is checked first. Example: a request on
                                // the false variant's host has that part replaced by getApiURL,
                                // and the rest of the URL is kept.
                                if (!"".equals(ContentUtils.getBackupOrMainApiURL(context, true))) {
                                    if (!request.url().toString().contains(ContentUtils.getApiURL(context))) {
                                        if (request.url().toString().contains(ContentUtils.getBackupOrMainApiURL(context, false))) {
                                            url = request.url().toString().replace(ContentUtils.getBackupOrMainApiURL(context, false), ContentUtils.getApiURL(context));
                                        } else if (request.url().toString().contains(ContentUtils.getBackupOrMainApiURL(context, true))) {
                                            url = request.url().toString().replace(ContentUtils.getBackupOrMainApiURL(context, true), ContentUtils.getApiURL(context));
                                        }
                                    }
                                }
                                // The possibly rewritten string is resolved as a link against the
                                // original request URL.
                                HttpUrl.Builder httpUrlBuilder = request.url().newBuilder(url);
                                String api = httpUrlBuilder.toString();
                                // jwt is added only for URLs under the options' API URL with a
                                // non-empty authorization. The "jwt" test checks the whole URL
                                // text, so any path or value containing "jwt" also stops the
                                // parameter from being added.
                                if (api.contains(ServiceFactory.getInstance().getOptions().getApiURL()) && !TextUtils.isEmpty(credentials.authorization) &&
                                        !api.contains("jwt")) {
                                    httpUrlBuilder.addQueryParameter("jwt", credentials.authorization);
                                }
                                Request.Builder requestBuilder = request.newBuilder();
                                requestBuilder.url(httpUrlBuilder.build());
                                return chain.proceed(requestBuilder.build());
                            }
                        }
                        return chain.proceed(chain.request());
                    });
                    // SSL setup runs only when a non-empty certificate name is set in the options'
                    // settings.
                    if (ServiceFactory.getInstance().getOptions().getSettings().sslCertName != null &&
                            !TextUtils.isEmpty(ServiceFactory.getInstance().getOptions().getSettings().sslCertName)) {
                        Context context = ServiceFactory.getInstance().getSessionManager().getContext();
                        SSLUtils.setSSL(context, builder, ServiceFactory.getInstance().getOptions().getSettings().sslCertName);
                    }
                    // client is assigned before the volatile retrofit write, so any thread that
                    // sees a non-null retrofit also sees this client.
                    client = builder.build();
                    // No converter or call-adapter factory is added here, unlike RetrofitUtil.
                    retrofit = new Retrofit.Builder()
                            .client(client)
                            .baseUrl(apiHost())
                            .build();
                }
            }
        }

        return retrofit;
    }

}
