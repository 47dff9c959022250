package com.syvonix.finochat.rest;

import android.content.Context;
import android.text.TextUtils;

import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.AppUtils;

import java.util.concurrent.TimeUnit;

import o.d0;
import o.g0;
import o.z;

import org.gallarel.androidsdk.MXSession;
import org.gallarel.androidsdk.rest.model.login.Credentials;
import org.gallarel.androidsdk.util.ContentUtils;
import org.gallarel.androidsdk.util.SSLUtils;

import retrofit2.Retrofit;

public class RetrofitGlideUtil {

    private static volatile Retrofit retrofit;
    private static d0 client;
    private static String PREFIX = ServiceFactory.getInstance().getOptions().getApiPrefix();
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

    public static void reset() {
        retrofit = null;
    }

    public static Retrofit retrofit() {
        if (retrofit == null) {
            synchronized (SYNC) {
                if (retrofit == null) {
                    d0.b builder = new d0.b();
                    builder.a(30L, TimeUnit.SECONDS);
                    builder.b(30L, TimeUnit.SECONDS);
                    builder.c(30L, TimeUnit.SECONDS);
                    builder.a(new RefreshTokenInterceptor());
                    builder.a(chain -> {
                        MXSession mxSession = ServiceFactory.getInstance().getSessionManager().getCurrentSession();
                        Context context = ServiceFactory.getInstance().getSessionManager().getContext();
                        if (mxSession != null) {
                            Credentials credentials = mxSession.getCredentials();
                            if (credentials != null) {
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
                                String api = httpUrlBuilder.toString();
                                if (api.contains(ServiceFactory.getInstance().getOptions().getApiURL()) && !TextUtils.isEmpty(credentials.authorization) &&
                                        !api.contains("jwt")) {
                                    httpUrlBuilder.b("jwt", credentials.authorization);
                                }
                                g0.a requestBuilder = request.f();
                                requestBuilder.a(httpUrlBuilder.a());
                                return chain.a(requestBuilder.a());
                            }
                        }
                        return chain.a(chain.request());
                    });
                    if (ServiceFactory.getInstance().getOptions().getSettings().sslCertName != null &&
                            !TextUtils.isEmpty(ServiceFactory.getInstance().getOptions().getSettings().sslCertName)) {
                        Context context = ServiceFactory.getInstance().getSessionManager().getContext();
                        builder.a((s, sslSession) -> true);
                        SSLUtils.setSSL(context, builder, ServiceFactory.getInstance().getOptions().getSettings().sslCertName);
                    }
                    client = builder.a();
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
