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

import o.d0;
import o.g0;
import o.o0.a;
import o.z;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.util.ContentUtils;
import org.gallarel.androidsdk.util.SSLUtils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtil {

    public static String PREFIX = ServiceFactory.getInstance().getOptions().getApiPrefix();
    private static volatile Retrofit retrofit;
    private static d0 client;
    private static final Object SYNC = new Object();

    public static String apiHost() {
        return AppUtils.getApiURL(ServiceFactory.getInstance().getSessionManager().getContext()) + PREFIX;
    }

    public static ApiService apiService() {
        return retrofit().create(ApiService.class);
    }

    public static d0 client() {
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

    public static void reset() {
        retrofit = null;
        UserAvatarLoader.reset();
        RetrofitGlideUtil.reset();
    }

    public static Retrofit retrofit() {
        if (retrofit == null) {
            synchronized (SYNC) {
                if (retrofit == null) {
                    d0.b builder = new d0.b();
                    builder.a(30L, TimeUnit.SECONDS);
                    builder.b(30L, TimeUnit.SECONDS);
                    builder.c(30L, TimeUnit.SECONDS);
                    builder.a(chain -> {
                        g0 request = chain.request();
                        StatisticsManager.INSTANCE.onApiInvoke(request.g().c());
                        return chain.a(request);
                    });
                    builder.a(new RefreshTokenInterceptor());
                    builder.a(chain -> {
                        MXSession mxSession = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
                        if (mxSession != null) {
                            Credentials credentials = mxSession.getCredentials();
                            if (credentials != null) {
                                Context context = ServiceFactory.getInstance().getSessionManager().getContext();
                                g0 request = chain.request();
                                String url = request.g().toString();
                                if (!"".equals(ContentUtils.getBackupOrMainApiURL(context, true))) {
                                    if (!request.g().toString().contains(ContentUtils.getApiURL(context))) {
                                        if (request.g().toString().contains(ContentUtils.getBackupOrMainApiURL(context, false))) {
                                            url = request.g().toString().replace(ContentUtils.getBackupOrMainApiURL(context, false), ContentUtils.getApiURL(context));
                                        } else if (request.g().toString().contains(ContentUtils.getBackupOrMainApiURL(context, true))) {
                                            url = request.g().toString().replace(ContentUtils.getBackupOrMainApiURL(context, true), ContentUtils.getApiURL(context));
                                        }
                                    }
                                }
                                z.a httpUrlBuilder = request.g().a(url);
                                if (!TextUtils.isEmpty(credentials.authorization) && request.g().b("jwt") == null) {
                                    httpUrlBuilder.b("jwt", credentials.authorization);
                                }
                                if (!TextUtils.isEmpty(credentials.accessToken) && request.g().b("access_token") == null) {
                                    httpUrlBuilder.b("access_token", credentials.accessToken);
                                }
                                z newUrl = httpUrlBuilder.a();
                                g0.a requestBuilder = request.f();
                                requestBuilder.a("X-Consumer-Custom-ID", credentials.userId);
                                requestBuilder.a("X-Consumer-User-Meta", genConsumerUserMeta(credentials.userId));
                                requestBuilder.a(newUrl);
                                return chain.a(requestBuilder.a());
                            }
                        }
                        return chain.a(chain.request());
                    });
                    if (SessionKt.getFinoOptions().isAppDebug()) {
                        a interceptor = new a();
                        interceptor.a(a.a_2.BODY);
                        builder.b(interceptor);
                    }
                    Context context = ServiceFactory.getInstance().getSessionManager().getContext();
                    if (ServiceFactory.getInstance().getOptions().getSettings().sslCertName != null &&
                            !TextUtils.isEmpty(ServiceFactory.getInstance().getOptions().getSettings().sslCertName)) {
                        builder.a((s, sslSession) -> true);
                        SSLUtils.setSSL(context, builder, ServiceFactory.getInstance().getOptions().getSettings().sslCertName);
                    }
                    client = builder.a();
                    retrofit = new Retrofit.Builder()
                            .client(client)
                            .baseUrl(apiHost())
                            .addConverterFactory(GsonConverterFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .addCallAdapterFactory(j.h.a.a.a.a.a.create())
                            .build();
                }
            }
        }
        return retrofit;
    }

}
