/*
 * Owns the main Retrofit and OkHttpClient for the app's REST API, built once under SYNC on the
 * first retrofit() call. Requests pass through application interceptors in this order: API
 * statistics, token refresh, credentials (host rewrite, jwt and access_token query parameters,
 * consumer headers), then the bridge host rewrite. In debug builds a body-level logging network
 * interceptor is added, and optional SSL is configured. Responses are converted with Gson, and
 * calls can be adapted to RxJava2 types or coroutines. reset() also resets UserAvatarLoader and
 * RetrofitGlideUtil, so all of them are rebuilt on next use.
 */
package com.syvonix.finochat.rest;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.syvonix.finochat.repository.SessionKt;
import com.syvonix.finochat.repository.image.loader.implement.UserAvatarLoader;
import com.syvonix.finochat.repository.model.ConsumerUserMeta;
import com.syvonix.finochat.repository.statistics.StatisticsManager;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.AppUtils;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.util.ContentUtils;
import org.gallarel.androidsdk.util.SSLUtils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtil {

    /**
     * Public and mutable, but the Retrofit base URL is fixed when it is built. A changed prefix
     * takes effect only after reset() and a rebuild.
     */
    public static String PREFIX = ServiceFactory.getInstance().getOptions().getApiPrefix();
    /**
     * Volatile for the unlocked first check in retrofit(); cleared by reset().
     */
    private static volatile Retrofit retrofit;
    private static OkHttpClient client;
    private static final Object SYNC = new Object();

    public static String apiHost() {
        return AppUtils.getApiURL(ServiceFactory.getInstance().getSessionManager().getContext()) + PREFIX;
    }

    public static ApiService apiService() {
        return retrofit().create(ApiService.class);
    }

    public static OkHttpClient client() {
        return client;
    }

    private static String genConsumerUserMeta(String userId) {
        String appId = FinoChatClient.getInstance().getOptions().getAppType();
        String allianceUid = userId.substring(userId.indexOf(":") + 1);
        ConsumerUserMeta userMeta = new ConsumerUserMeta(appId, "native", "android", allianceUid);
        Gson gson = new Gson();
        String userMetaStr = gson.toJson(userMeta);
        return Base64.encodeToString(userMetaStr.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Only the Retrofit references are dropped. client keeps pointing at the old client until
     * retrofit() builds a new one.
     */
    public static void reset() {
        retrofit = null;
        UserAvatarLoader.reset();
        RetrofitGlideUtil.reset();
    }

    public static Retrofit retrofit() {
        if (retrofit == null) {
            synchronized (SYNC) {
                if (retrofit == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(30L, TimeUnit.SECONDS);
                    builder.readTimeout(30L, TimeUnit.SECONDS);
                    builder.writeTimeout(30L, TimeUnit.SECONDS);
                    // Added first, so the statistics see every request's original encoded path,
                    // before any rewriting.
                    builder.addInterceptor(chain -> {
                        Request request = chain.request();
                        StatisticsManager.INSTANCE.onApiInvoke(request.url().encodedPath());
                        return chain.proceed(request);
                    });
                    builder.addInterceptor(new RefreshTokenInterceptor());
                    builder.addInterceptor(chain -> {
                        MXSession mxSession = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
                        if (mxSession != null) {
                            Credentials credentials = mxSession.getCredentials();
                            if (credentials != null) {
                                Context context = ServiceFactory.getInstance().getSessionManager().getContext();
                                Request request = chain.request();
                                String url = request.url().toString();
                                // Same host rewrite as in RetrofitGlideUtil: the false variant is
                                // checked before the true one, and nothing changes when the
                                // request already uses the current API URL.
                                if (!"".equals(ContentUtils.getBackupOrMainApiURL(context, true))) {
                                    if (!request.url().toString().contains(ContentUtils.getApiURL(context))) {
                                        if (request.url().toString().contains(ContentUtils.getBackupOrMainApiURL(context, false))) {
                                            url = request.url().toString().replace(ContentUtils.getBackupOrMainApiURL(context, false), ContentUtils.getApiURL(context));
                                        } else if (request.url().toString().contains(ContentUtils.getBackupOrMainApiURL(context, true))) {
                                            url = request.url().toString().replace(ContentUtils.getBackupOrMainApiURL(context, true), ContentUtils.getApiURL(context));
                                        }
                                    }
                                }
                                HttpUrl.Builder httpUrlBuilder = request.url().newBuilder(url);
                                // Both tokens are checked against the original request. A
                                // parameter the caller already set is kept, and an empty
                                // credential is never added.
                                if (!TextUtils.isEmpty(credentials.authorization) && request.url().queryParameter("jwt") == null) {
                                    httpUrlBuilder.addQueryParameter("jwt", credentials.authorization);
                                }
                                if (!TextUtils.isEmpty(credentials.accessToken) && request.url().queryParameter("access_token") == null) {
                                    httpUrlBuilder.addQueryParameter("access_token", credentials.accessToken);
                                }
                                HttpUrl newUrl = httpUrlBuilder.build();
                                Request.Builder requestBuilder = request.newBuilder();
                                // header() replaces any existing header of that name, so each
                                // request carries exactly one id and one meta value taken from the
                                // current credentials.
                                requestBuilder.header("X-Consumer-Custom-ID", credentials.userId);
                                requestBuilder.header("X-Consumer-User-Meta", genConsumerUserMeta(credentials.userId));
                                requestBuilder.url(newUrl);
                                return chain.proceed(requestBuilder.build());
                            }
                        }
                        return chain.proceed(chain.request());
                    });
                    // The QQ bridge's calls name a fixed address (ApiService, SearchApi): the setting
                    // finochat.bridge.url (default: this machine) says where the bridge is.
                    HttpUrl bridge = HttpUrl.parse(System.getProperty("finochat.bridge.url", "http://127.0.0.1:8080"));
                    // Runs after the credentials interceptor, so the rewritten request keeps the
                    // added query parameters and headers. Only scheme, host and port change, and
                    // requests for any other host proceed untouched.
                    builder.addInterceptor(chain -> {
                        Request request = chain.request();
                        if (!"203.0.113.10".equals(request.url().host())) return chain.proceed(request);
                        return chain.proceed(request.newBuilder().url(request.url().newBuilder()
                                .scheme(bridge.scheme()).host(bridge.host()).port(bridge.port()).build()).build());
                    });
                    // Added as a network interceptor, so it logs the request as finally sent after
                    // every application interceptor. Only in debug builds, because BODY level logs
                    // full bodies.
                    if (SessionKt.getFinoOptions().isAppDebug()) {
                        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                        builder.addNetworkInterceptor(interceptor);
                    }
                    Context context = ServiceFactory.getInstance().getSessionManager().getContext();
                    if (ServiceFactory.getInstance().getOptions().getSettings().sslCertName != null &&
                            !TextUtils.isEmpty(ServiceFactory.getInstance().getOptions().getSettings().sslCertName)) {
                        SSLUtils.setSSL(context, builder, ServiceFactory.getInstance().getOptions().getSettings().sslCertName);
                    }
                    client = builder.build();
                    // Call-adapter factories are tried in the order added, so RxJava2 return types
                    // are matched before the coroutine adapter.
                    retrofit = new Retrofit.Builder()
                            .client(client)
                            .baseUrl(apiHost())
                            .addConverterFactory(GsonConverterFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .addCallAdapterFactory(com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory.create())
                            .build();
                }
            }
        }
        return retrofit;
    }

}
