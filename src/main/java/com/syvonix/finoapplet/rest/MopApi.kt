/*
 * Talks to the mop-open-api service through its own Retrofit client, which is separate from
 * RetrofitUtil. Every request passes through an interceptor that appends a timestamp in seconds
 * and a random uuid. It then signs the sorted query string with the applet secret as an upper-case
 * MD5 and adds the SDK key header. Collect and uncollect calls also carry a body built by
 * colletReq, which is signed with the same scheme over its own fields.
 */
package com.syvonix.finoapplet.rest

import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finoapplet.model.AccessTokenRsp
import com.syvonix.finoapplet.model.CollectReq
import com.syvonix.finoapplet.model.Page
import com.syvonix.finoapplet.model.Resp
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.MD5Utils
import io.reactivex.Single
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * Every response is wrapped in Resp, and the list calls return a Page of Applet.
 */
interface MopApi {

    @PUT("mop-open-api/app/collect")
    fun collectApplet(@Body reqCollectApp: CollectReq): Single<Resp<Any>>

    @PUT("mop-open-api/app/cancelCollect")
    fun uncollectApplet(@Body reqCollectApp: CollectReq): Single<Resp<Any>>

    @GET("mop-open-api/app/selfCollect")
    fun getMyApplet(
        @Query("userId") userId: String
    ): Single<Resp<Page<Applet>>>

    /**
     * pageNo counts from 1 here, and a pageSize of Int.MAX_VALUE asks for all results in one page.
     */
    @GET("mop-open-api/app/all")
    fun getAllApplet(
        @Query("userId") userId: String,
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = Int.MAX_VALUE
    ): Single<Resp<Page<Applet>>>

    @GET("mop-open-api/app/search")
    fun searchApplet(
        @Query("searchTxt") searchTxt: String,
        @Query("pageNo") pageNo: Int = 1,
        @Query("pageSize") pageSize: Int = Int.MAX_VALUE
    ): Single<Resp<Page<Applet>>>

    /**
     * sdkKey and sdkSecret travel as query parameters, so they are also part of the signed string.
     */
    @GET("mop-open-api/accessToken")
    fun getToken(
        @Query("sdkKey") sdkKey: String,
        @Query("sdkSecret") sdkSecret: String,
        @Query("userId") userId: String
    ): Single<Resp<AccessTokenRsp>>
}

/**
 * Built when this file's top-level state is first touched. Later changes to the ServiceFactory
 * options therefore take effect only if mopApi is reassigned with createApi().
 */
var mopApi: MopApi = createApi()

/**
 * Fields are joined in alphabetical key order, matching the interceptor's sorted layout, with the
 * secret last. For appId a1, userId u1 and timestamp 1000, the content is
 * appId=a1&timestamp=1000&userId=u1&uuid=<uuid>&secret=<secret>, and its MD5 hex is upper-cased
 * into sign.
 */
fun colletReq(userId: String, appId: String): CollectReq {
    // The timestamp is in seconds, not milliseconds, the same unit the interceptor uses.
    val timestamp = System.currentTimeMillis() / 1000
    val uuid = UUID.randomUUID().toString()
    val content =
        "appId=$appId&timestamp=$timestamp&userId=$userId&uuid=$uuid&secret=${ServiceFactory.getInstance().options.appletAppSecret}"
    val sign = MD5Utils.getMD5String(content).toUpperCase()
    return CollectReq(userId, appId, timestamp, uuid, sign)
}

/**
 * Connect, read and write each time out after 30 seconds. The debug flag is read once here, so
 * body logging stays fixed for the life of this client. The base URL joins appletApiURL and
 * appletApiPrefix directly, and Retrofit rejects it unless it ends in a slash.
 */
fun createApi(): MopApi =
    Retrofit.Builder().client(OkHttpClient.Builder().apply {
        connectTimeout(30, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
        writeTimeout(30, TimeUnit.SECONDS)
        addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // timestamp and uuid are added before the query is read, so they become part of
                // the signed string.
                val timestamp = System.currentTimeMillis() / 1000
                val uuid = UUID.randomUUID().toString()
                var url = chain.request().url()
                // Only query parameters are signed, never a request body. Each name contributes
                // only its first decoded value. For example, ?userId=u1 becomes
                // timestamp=1000&userId=u1&uuid=<uuid> before the secret is appended.
                url = url.newBuilder()
                    .addQueryParameter(
                        "timestamp",
                        timestamp.toString()
                    )
                    .addQueryParameter("uuid", uuid)
                    .build()

                // Sorted query parameters, signed together with the app secret
                val params =
                    url.queryParameterNames().map { "$it=${url.queryParameter(it)}" }.sorted()
                        .joinToString(separator = "&")

                // The log is written before the secret is appended, so this line holds only the
                // query parameters.
                if (ServiceFactory.getInstance().options.isAppDebug) {
                    Log.d("okhttp", "query:$params")
                }

                val query = params + "&secret=${ServiceFactory.getInstance().options.appletAppSecret}"

                // sign is added to the URL after hashing, so it never enters its own input.
                val sign = MD5Utils.getMD5String(query).toUpperCase()

                // The rebuilt request keeps the original method, headers and body, and changes
                // only the URL and the mop-sdk-key header.
                val request = chain.request().newBuilder().apply {
                    url(url.newBuilder().addQueryParameter("sign", sign).build())
                    header("mop-sdk-key", ServiceFactory.getInstance().options.appletAppKey)
                }.build()

                return chain.proceed(request)
            }
        })
        // Network-level logging at BODY level prints full URLs, headers and bodies, including the
        // signed query.
        if (ServiceFactory.getInstance().options.isAppDebug) {
            val httpsLogInterceptor = HttpLoggingInterceptor()
            httpsLogInterceptor.level = HttpLoggingInterceptor.Level.BODY
            addNetworkInterceptor(httpsLogInterceptor)
        }
    }.build())
        .baseUrl(ServiceFactory.getInstance().options.appletApiURL + ServiceFactory.getInstance().options.appletApiPrefix)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
        .create(MopApi::class.java)

/**
 * Logos that start with http, which also covers https, are used as they are. Other logos are
 * appended to appletApiURL with no separator, so /a.png becomes appletApiURL followed by /a.png.
 */
val Applet.logoUrl: String
    get() = if (logo.startsWith("http")) logo else ServiceFactory.getInstance().options.appletApiURL + this.logo
