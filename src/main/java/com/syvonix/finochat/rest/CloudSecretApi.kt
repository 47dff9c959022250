/*
 * Declares the Retrofit endpoints for cloud-stored keys and password hashes. They check and change
 * the password, open, upload, download and query the key, and look up app updates. The
 * cloudSecretApi property below builds a new proxy through api() on every read.
 */
package com.syvonix.finochat.rest

import com.syvonix.finochat.model.ChangePasswordReq
import com.syvonix.finochat.model.CloudSecretState
import com.syvonix.finochat.model.UserPassword
import com.syvonix.finochat.model.version.VersionResp

import io.reactivex.Completable
import io.reactivex.Single

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The upload method places userId and userPwdHash in the path, while download sends them as query
 * parameters. The download method returns a raw ResponseBody, which the caller must read and
 * close. Kotlin callers of updateVersion that omit typeList send "apk".
 */
interface CloudSecretApi {
    /**
     * 检查密码
     */
    @POST("finchat-control/userPwdHash/check")
    fun checkPassword(@Body userPassword: UserPassword): Completable

    /**
     * 改变密码
     */
    @PUT("finchat-control/userPwdHash/modify")
    fun changePassword(@Body changePasswordReq: ChangePasswordReq): Completable

    /**
     * 打开安全证书
     */
    @POST("finchat-control/cloudKey/open")
    fun openCloudSecret(@Body userPassword: UserPassword): Completable

    /**
     * 上传证书
     */
    @POST("finchat-control/cloudKey/upload/{userId}/{userPwdHash}")
    fun upload(@Path("userId") userId: String, @Path("userPwdHash") userPwdHash: String, @Body requestBody: RequestBody): Completable

    /**
     * 查询证书状态
     */
    @GET("finchat-control/cloudKey/query/state")
    fun isCloudSecretOn(@Query("userId") userId: String): Single<CloudSecretState>

    /**
     * 更新
     */
    @GET("finchat-control/updateApp/query")
    fun updateVersion(@Query("typeList") typeList: String = "apk"): Single<VersionResp>

    /**
     * 下载证书
     */
    @GET("finchat-control/cloudKey/download")
    fun download(@Query("userId") userId: String, @Query("userPwdHash") userPwdHash: String): Single<ResponseBody>


}

/**
 * A proxy over the current RetrofitUtil.retrofit(), made anew on each read.
 */
val cloudSecretApi: CloudSecretApi
    get() = api()
