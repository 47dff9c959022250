/*
 * Declares Retrofit endpoints for shared disks under swan/manager/netdisk: multipart upload, file
 * detail, paged listing and name search within a group, paged group listing, and deletion. The
 * list calls page with "page" and "size" query values and return wrapper types instead of bare
 * lists. Upload and delete return Completable; the reads return Single.
 */
package com.syvonix.finochat.netdisk.rest

import com.syvonix.finochat.model.space.SharedDiskFile
import com.syvonix.finochat.model.space.SharedDiskFiles
import com.syvonix.finochat.model.space.SharedDiskGroups

import io.reactivex.Completable
import io.reactivex.Single

import okhttp3.MultipartBody

import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * files and searchFile call the same path and differ only in the fileName filter and the default
 * page size, 20 versus 50. netdiskType is sent only when it is not null.
 */
interface SharedDiskApi {
    /**
     * 上传
     */
    @Multipart
    @POST("swan/manager/netdisk/file/upload")
    fun upload(@Part formData: MultipartBody.Part): Completable

    /**
     * 获取详情
     */
    @GET("swan/manager/netdisk/file/{id}")
    fun fileById(@Path("id") id: String): Single<SharedDiskFile>

    /**
     * 获取文件列表
     */
    @GET("swan/manager/netdisk/file")
    fun files(
        @Query("group") group: String,
        @Query("page") page: Int = 0,
        @Query("size") size: Int = 20,
        @Query("netdiskType") netdiskType: Int? = null
    ): Single<SharedDiskFiles>

    /**
     * 搜索文件
     */
    @GET("swan/manager/netdisk/file")
    fun searchFile(
        @Query("group") group: String,
        @Query("page") page: Int = 0,
        @Query("size") size: Int = 50,
        @Query("fileName") fileName: String,
        @Query("netdiskType") netdiskType: Int? = null
    ): Single<SharedDiskFiles>

    /**
     * 获取共享空间
     */
    @GET("swan/manager/netdisk/group")
    fun groups(@Query("page") page: Int = 0, @Query("size") size: Int = 20): Single<SharedDiskGroups>

    /**
     * 删除文件
     */
    @DELETE("swan/manager/netdisk/file/{id}")
    fun delete(@Path("id") id: String): Completable

    /**
     * 统计空间数据详情
     */
    @GET("swan/manager/netdisk/file")
    fun capacityDetail()
}
