/*
 * Declares the Retrofit endpoints for a user's own disk: paged and time-ranged file lists,
 * per-person and per-room lists, per-file attributes (public flag, tag, security wall, operation
 * monitor) and the user's capacity. Reads return an RxJava Single and writes return a Completable.
 * The companion object does not make calls. It builds absolute download and thumbnail URL strings
 * by putting RetrofitUtil.apiHost() in front of a relative path.
 */
package com.syvonix.finochat.netdisk.rest

import com.syvonix.finochat.components.text.toRequestParams
import com.syvonix.finochat.model.space.Capacity
import com.syvonix.finochat.model.space.EnableTraceReq
import com.syvonix.finochat.model.space.EnableTraceRes
import com.syvonix.finochat.model.space.PublicFile
import com.syvonix.finochat.model.space.SecurityWallBody
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.TagBody
import com.syvonix.finochat.rest.RetrofitUtil

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface NetDiskApi {
    /**
     * 获取私有文件
     */
    @GET("netdisk/list/self")
    fun privateFiles(
        @Query("start") start: Long? = null,
        @Query("page") page: Long? = null,
        @Query("length") length: Int? = null
    ): Single<List<SpaceFile>>

    /**
     * 获取私有文件
     */
    @GET("netdisk/event/self")
    fun privateFiles(
        @Query("start") start: Long? = null,
        @Query("end") end: Long? = null
    ): Single<List<SpaceFile>>

    /**
     * 获取公有文件
     */
    @GET("netdisk/list/people/{fcid}")
    fun publicFiles(
        @Path("fcid") fcid: String,
        @Query("start") start: Long? = null,
        @Query("page") page: Long? = null,
        @Query("limit") limit: Int? = null
    ): Single<List<SpaceFile>>

    /**
     * 获取房间文件
     */
    @GET("netdisk/list/room/{roomId}")
    fun roomFiles(
        @Path("roomId") roomId: String,
        @Query("start") start: Long? = null,
        @Query("page") page: Long? = null,
        @Query("limit") limit: Int? = null
    ): Single<List<SpaceFile>>

    /**
     * 设置公有
     */
    @PUT("netdisk/attributes/public/{netdiskID}")
    fun `public`(
        @Path("netdiskID") netdiskID: String,
        @Body file: PublicFile = PublicFile(true)
    ): Completable

    /**
     * 获取标记
     */
    @GET("netdisk/attributes/tag/{netdiskID}")
    fun tag(@Path("netdiskID") netdiskID: String): Single<TagBody>

    /**
     * 标记操作*/
    @PUT("netdisk/attributes/tag/{netdiskID}")
    fun putTag(@Path("netdiskID") netdiskID: String, @Body body: TagBody): Completable

    /**
     * 设置为安全区
     */
    @PUT("netdisk/attributes/securityWall/{netdiskID}")
    fun putSecurityWall(
        @Path("netdiskID") netdiskID: String,
        @Body body: SecurityWallBody
    ): Completable

    /**
     * 设置/获取开启操作监控
     */
    @GET("netdisk/attributes/monitor/{netdiskID}")
    fun getOperationMonitor(@Path("netdiskID") netdiskID: String): Single<EnableTraceRes>

    /**
     * Write side of getOperationMonitor: it sends an EnableTraceReq to the same monitor path,
     * while the read returns an EnableTraceRes.
     */
    @PUT("netdisk/attributes/monitor/{netdiskID}")
    fun putOperationMonitor(
        @Path("netdiskID") netdiskID: String,
        @Body body: EnableTraceReq
    ): Completable

    /**
     * Takes no id or query values, unlike the per-file attribute calls; the path ends in self,
     * like the personal list calls.
     */
    @GET("netdisk/capacity/self")
    fun capacity(): Single<Capacity>

    /**
     * Both helpers join RetrofitUtil.apiHost() directly to a relative path, so apiHost() must end
     * with a slash for the joined URL to be well formed.
     */
    companion object {
        // Relative path whose trailing slash is followed directly by the file id.
        private val downloadUrl = "netdisk/download/"

        // Format template with one %s for the file id; width and height are fixed at 200 in its
        // query.
        private val thumbnailUrl = "netdisk/thumbnail/%s?width=200&height=200"

        /**
         * 获取下载地址
         */
        fun downloadUrl(netdiskID: String, password: String? = null, jwt: String? = null): String {
            // Holds only the optional credentials that were given, so the query gets zero, one or
            // two entries; mutableMapOf keeps insertion order, so password comes before jwt.
            val map = mutableMapOf<String, String>()
            // Blank counts as absent: a password of only spaces is skipped, just like null.
            if (!password.isNullOrBlank()) {
                map["password"] = password
            }
            if (!jwt.isNullOrBlank()) {
                map["jwt"] = jwt
            }
            // Example: id abc with only jwt t gives apiHost() + "netdisk/download/abc" followed by
            // what toRequestParams() renders for {jwt=t}. When neither value is set, its output
            // for an empty map is appended.
            return RetrofitUtil.apiHost() + downloadUrl + netdiskID +
                map.toRequestParams()
        }

        /**
         * 获取缩略图地址
         */
        fun thumbnailUrl(netdiskID: String): String {
            // format puts the id in place of the single %s; any % characters inside the id are
            // copied as they are and not read as format codes.
            return RetrofitUtil.apiHost() + thumbnailUrl.format(netdiskID)
        }
    }
}
