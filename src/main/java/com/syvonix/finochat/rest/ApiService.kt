/*
 * Declares the app's main REST endpoints as a Retrofit interface with RxJava 2 or coroutine return
 * types. It covers registration and SMS checks, identity verification, profiles and organizations,
 * sensitive words, stocks, QQ bridging, QR codes and push reporting. Retrofit builds the
 * implementation from these annotations. The apiService property at the end calls api(), which
 * asks RetrofitUtil.retrofit() for a new proxy on every read. Each return type sets how HTTP
 * failures reach the caller: Completable and Single signal an error on a non-2xx status, while
 * Response-wrapped results emit for any status and leave the check to the caller.
 */
package com.syvonix.finochat.rest

import com.syvonix.finochat.model.AppConfigRsp
import com.syvonix.finochat.model.CommonRsp
import com.syvonix.finochat.model.DeleteAliasReq
import com.syvonix.finochat.model.ReportActiveReq
import com.syvonix.finochat.model.SenseIdReq
import com.syvonix.finochat.model.SenseIdRsp
import com.syvonix.finochat.model.Share
import com.syvonix.finochat.model.account.AddMemberForcedRequest
import com.syvonix.finochat.model.account.AuthenticationUserInfo
import com.syvonix.finochat.model.account.FinPhoneVerify
import com.syvonix.finochat.model.account.FinRegister
import com.syvonix.finochat.model.account.LogoutAuthCenter
import com.syvonix.finochat.model.account.PasswordExistRep
import com.syvonix.finochat.model.account.Payload
import com.syvonix.finochat.model.account.PhoneVerify
import com.syvonix.finochat.model.account.RealnameAuthenticationInfo
import com.syvonix.finochat.model.account.Register
import com.syvonix.finochat.model.account.ResetPassword
import com.syvonix.finochat.model.account.ResetPasswordReq
import com.syvonix.finochat.model.account.RsaPublicKeyRsp
import com.syvonix.finochat.model.account.SliderResponse
import com.syvonix.finochat.model.account.SmsCodeResponse
import com.syvonix.finochat.model.account.TagsResponse
import com.syvonix.finochat.model.account.TransposingOrderRetailRequest
import com.syvonix.finochat.model.account.TransposingOrderRetailResponse
import com.syvonix.finochat.model.account.UpdatePassword
import com.syvonix.finochat.model.account.UserVerifyState
import com.syvonix.finochat.model.account.ValidateResponse
import com.syvonix.finochat.model.account.VerificationRsp
import com.syvonix.finochat.model.account.VerifyCodeReq
import com.syvonix.finochat.model.contact.FscUser
import com.syvonix.finochat.model.contact.RoomId
import com.syvonix.finochat.model.contact.SendInvitation
import com.syvonix.finochat.model.contact.profile.MinVersionResp
import com.syvonix.finochat.model.contact.profile.OrganizationNameResp
import com.syvonix.finochat.model.contact.profile.ProfileFederationReq
import com.syvonix.finochat.model.contact.profile.ProfileResp
import com.syvonix.finochat.model.contact.profile.QQBindState
import com.syvonix.finochat.model.contact.profile.QQRemark
import com.syvonix.finochat.model.contact.profile.QQResp
import com.syvonix.finochat.model.contact.profile.QQRoom
import com.syvonix.finochat.model.contact.profile.QQState
import com.syvonix.finochat.model.contact.profile.StatisticReq
import com.syvonix.finochat.model.contact.profile.TagsRequest
import com.syvonix.finochat.model.db.GroupBusiness
import com.syvonix.finochat.model.db.Stock
import com.syvonix.finochat.model.federation.FederationResp
import com.syvonix.finochat.model.qrcode.QRCodeChannelResp
import com.syvonix.finochat.model.qrcode.QRCodeResp
import com.syvonix.finochat.model.room.UrlPreviewReq
import com.syvonix.finochat.model.room.UrlPreviewResp
import com.syvonix.finochat.model.sensitive.SensitiveByType
import com.syvonix.finochat.model.sensitive.SensitiveWords
import com.syvonix.finochat.services.ServiceFactory

import java.util.HashMap

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Relative paths resolve against the base URL of the Retrofit instance that api() uses; only the
 * methods with absolute URLs bypass it.
 */
interface ApiService {
    /**
     * The fcid value fills the path segment, and jwt travels as a query parameter, so it is part
     * of the request URL.
     */
    @GET("finchat/contact/manager/tags/{fcid}")
    fun getSingleChatStatementTags(@Path("fcid") fcid: String, @Query("jwt") jwt: String): Single<TagsResponse>

    /**
     * Both appType and room_id are path segments; the Void-typed Response carries only the status
     * code and headers, which the caller must inspect.
     */
    @POST("platform/{appType}/rooms/{room_id}/add")
    fun addMemberForced(
        @Path("appType") appType: String, @Path("room_id") roomId: String, @Body addMemberForcedRequest: AddMemberForcedRequest
    ): Observable<Response<Void>>

    /**
     * The appConfigType value selects which configuration the server returns; a non-2xx reply
     * becomes an error in the Single.
     */
    @GET("finchat-control/appConfig/app")
    fun appConfig(@Query("appConfigType") appConfigType: String): Single<AppConfigRsp>

    /**
     * Suspend twin of getSingleChatStatementTags on the same path and parameters, for callers
     * running in coroutines instead of RxJava.
     */
    @GET("finchat/contact/manager/tags/{fcid}")
    suspend fun getSingleChatStatementTagsSuspend(@Path("fcid") fcid: String, @Query("jwt") jwt: String): TagsResponse?

    /**
     * 验证码
     */
    @GET("provider/sms")
    fun fetchVerifyCode(@Query("mobile") mobile: String): Completable

    /**
     * 验证码
     */
    @POST("provider/sms/verify")
    fun verfiySms(@Body verifyCodeReq: VerifyCodeReq): Completable

    /**
     * The Completable finishes with no value on success and signals an error for any non-2xx
     * status.
     */
    @PUT("fsc/users/{fcid}/password")
    fun updatePassword(@Path("fcid") fcid: String, @Body updateRequest: UpdatePassword): Completable

    /**
     * 拿到敏感词Id下的词组及版本号
     */
    @GET("swan/sensitive/types/{typeId}/words")
    fun fetchSensitiveByType(@Path("typeId") typeId: String): Observable<SensitiveByType>

    /**
     * 根据groupId获取敏感词
     */
    @GET("swan/sensitive/groups/{groupId}/words")
    fun getSensitiveWordsWithGroupId(
        @Path("groupId") groupId: Int,
        @Query("lastVersion") lastVersion: Long? = null
    ): Single<SensitiveWords>

    /**
     * 身份证认证
     */
    @POST("identity/validate?type=phone")
    fun startRealnameAuthentication(@Body realnameAuthenticationInfo: RealnameAuthenticationInfo): Observable<Response<Void>>

    /**
     * Same path as startRealnameAuthentication, but read with GET, and here the caller supplies
     * type instead of it being fixed in the URL.
     */
    @GET("identity/validate")
    fun getRealnameAuthentication(@Query("jwt") jwt: String, @Query("type") type: String):Single<ValidateResponse>

    // 拿到短信验证码相关资产接口
    @GET("sms/slider")
    fun getSliderResources(@Query("mobile") mobile: String, @Query("type") type: String): Single<SliderResponse>

    //获取短信验证码
    @GET("identity/validate/sms")
    fun getVerificationCode(@Query("type") type: String, @Query("mobile") mobile: String, @Query("sliderid") sliderid: String, @Query("sliderpos") sliderpos: Float): Observable<SmsCodeResponse>

    // 发送个人实名认证
    @POST("identity/apply/user")
    fun authenticationRequest(@Body requeust: AuthenticationUserInfo): Observable<Response<Void>>

    /**
     * Reads back the state stored by authenticationRequest, which posts to the same path.
     */
    @GET("identity/apply/user")
    fun getUserAuthentication(@Query("fcid") fcid:String):Observable<UserVerifyState>

    /**
     * HEAD returns no body, so availability can only be read from the status code of the Response.
     */
    @HEAD("fdc/register/user_id/{userId}")
    fun isUsernameAvailable(@Path("userId") userId: String): Observable<Response<Void?>>

    /**
     * Like isUsernameAvailable, the answer is the status code, because HEAD carries no body.
     */
    @HEAD("fdc/register/phone/{phone}")
    fun isPhoneAvailable(@Path("phone") phone: String): Observable<Response<Void?>>

    /**
     * The Response wrapper means a rejected registration still emits, and the caller has to check
     * isSuccessful or code().
     */
    @POST("fdc/register")
    fun register(@Body personal: Register): Observable<Response<Void?>>

    /**
     * The code is sent to the given phone; success or failure shows only in the status code.
     */
    @GET("fdc/register/sms")
    fun getRegisterSms(@Query("phone") phone: String): Observable<Response<Void?>>

    /**
     * The PhoneVerify body is serialized by the converter registered on the Retrofit instance.
     */
    @POST("fdc/register/verification/sms/check")
    fun verifyCaptcha(@Body phoneVerify: PhoneVerify): Observable<Response<Void?>>

    /**
     * The typed body is present only on success; on a non-2xx status it is null and the error body
     * holds the server reply.
     */
    @POST("swan/bot/dispatch/transposing")
    fun transposingOrderRetail(@Body requeust: TransposingOrderRetailRequest): Observable<Response<TransposingOrderRetailResponse>>

    /**
     * Same path as fetchVerifyCode, but wrapping the result in Response exposes both the status
     * code and a parsed VerificationRsp.
     */
    @GET("provider/sms")
    fun getLoginSms(@Query("mobile") mobile: String): Observable<Response<VerificationRsp>>

    /**
     * Overloads the other resetPassword: this one puts the phone number in the path and returns a
     * raw Response, while the other posts a ResetPasswordReq to a different path and returns a
     * Single.
     */
    @POST("fdc/users/reset-password/{phoneNumber}")
    fun resetPassword(@Path("phoneNumber") phoneNumber: String, @Body resetPassword: ResetPassword): Observable<Response<Void?>>

    /**
     * The caller reads the outcome from the status code, since no body type is declared.
     */
    @POST("registry/homeserver/logout")
    fun logoutAuthCenter(@Body logoutAuthCenter: LogoutAuthCenter): Observable<Response<Void?>>

    /**
     * Posts to the same path and request type as getOrganizationName but parses the reply as
     * ProfileResp, so the server reply must fit whichever type is used.
     */
    @POST("p2p-server/external")
    fun gerOrgProfileFederation(@Body profileFederationReq: ProfileFederationReq): Observable<ProfileResp>

    /**
     * The default myid is evaluated on each call that omits it; with no current session the !!
     * throws before any request is made.
     */
    @GET("fsc/users/{fcid}/profiles")
    fun getOrgProfile(@Path("fcid") fcid: String, @Query("myid") myid: String = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId): Observable<ProfileResp>

    /**
     * Takes no parameters; the tenant answer is read from the Response body, or from the status
     * code when the body is null.
     */
    @GET("fsc/tenant")
    fun isMultiTenant(): Observable<Response<OrganizationNameResp>>

    /**
     * business：获取是否是单组织还是多组织的配置
     */
    @GET("p2p-server/federation/config")
    fun getFederationName(): Single<FederationResp>

    /**
     * Same endpoint as gerOrgProfileFederation, but wrapped in Response so a non-2xx status does
     * not end the stream with an error.
     */
    @POST("p2p-server/external")
    fun getOrganizationName(@Body profileFederationReq: ProfileFederationReq): Observable<Response<OrganizationNameResp>>

    /**
     * business：获取同域员工的组织名称
     */
    @GET("finchat/contact/manager/staff/{fcid}")
    fun getSameDomainOrganizationName(@Path("fcid") fcid: String): Observable<Response<OrganizationNameResp>>

    /**
     * 获取最低版本
     */
    @GET("finchat-control/version/supported")
    fun getMinimumVersionNumber(@Query("platform") platform: String): Observable<Response<MinVersionResp>>

    /**
     * Both this and stocks return List<Stock>, but from different paths, so their contents come
     * from different services.
     */
    @GET("knowledge/stockCodeList")
    fun getStockList(): Observable<List<Stock>>

    /**
     * Emits the full list in one onNext and then completes; a non-2xx status becomes an error.
     */
    @GET("system/adapter/hq/all")
    fun stocks(): Observable<List<Stock>>

    /**
     * FinStore：webApp统计上报
     */
    @POST("finstore/statistic")
    fun webappStatistic(@Body webappStatisticsReq:StatisticReq):Observable<Response<Void>>

    /**
     * 查询通讯录
     */
    @GET("platform/users/{fcid}/contacts")
    fun getContactsAggregation(@Path("fcid") fcid: String): Observable<GroupBusiness>

    /**
     * The staffId fills the path; the reply body says whether a password exists.
     */
    @GET("swan/manager/staff/{staffId}/password/_exist")
    fun isPasswordExist(@Path("staffId") staffId: String): Single<PasswordExistRep>

    /**
     * Returns every FscUser the server lists, in a single emission.
     */
    @GET("fsc/users")
    fun getFscUsers(): Single<List<FscUser>>



    /**
     * 注册，验证修改手机号专用
     */
    @HEAD("finchat/contact/manager/register/phone/{phone}")
    fun finIsPhoneRegistered(@Path("phone") phone: String): Observable<Response<Void>>

    /**
     * 注册，验证修改手机号专用
     */
    @GET("finchat/contact/manager/register/phone/{phone}")
    fun finSmsCode(@Path("phone") phone: String): Observable<Response<Void?>>


    /**
     * 注册，验证修改手机号专用
     */
    @POST("finchat/contact/manager/register/verify")
    fun finVerifyCaptcha(@Body phoneVerify: FinPhoneVerify): Observable<Response<Void?>>


    /**
     * 注册，验证修改手机号专用
     */
    @PUT("finchat/contact/manager/register/changeBySms")
    fun finChangeBySms(@Body request: FinRegister): Observable<Response<Void?>>

    /**
     * 重置密码 申请
     */
    @POST("provider/reset-password")
    fun resetPassword(@Body resetPasswordReq: ResetPasswordReq): Single<CommonRsp>

    /**
     * 注册，正常注册流程
     */
    @POST("finchat/contact/manager/register")
    fun finRegister(@Body request: FinRegister): Observable<Response<Void?>>

    @Multipart
    @POST("http://203.0.113.10:30002/remote_msg/desktop/uploads")
    fun sendImageToQQ(
        @Query("type") type: Int,
        @Query("sendQQ") sendQQID: String,//发送者QQ
        @Query("loginQQ") loginQQID: String,
        @Query("toQQ") retailQQ: String,//对话框id
        @Query("qqServerMode") qqServerMode: String,
        @Query("imageType") imageType: Int,
        @Part imageToQQ: MultipartBody.Part
    ): Observable<Response<Void>>

    /**
     * Also uses an absolute URL, so it reaches the same host as sendImageToQQ whatever base URL
     * the Retrofit instance has.
     */
    @POST("http://203.0.113.10:30002/remote_msg/desktop/sendMessage")
    fun sendTextToQQ(@Body qqTextRequest: Payload): Observable<Response<Void>>


    //根据qq号码获取备注
    @GET("qbridge/cust/{userId}")
    fun getQQName(@Path("userId") qq: String): Observable<HashMap<String, QQRemark>>

    // 获取微信小程序Session
    @POST("wechat-service/wxa/share")
    fun getWechatSenseId(@Body code: SenseIdReq): Single<SenseIdRsp>

    /**
     * Absolute URL like the QQ upload calls; access_token is placed in the query string.
     */
    @GET("http://203.0.113.10:30002/_matrix/client/r0/voip/turnServer")
    fun turnServer(@Query("access_token") access_token: String): Observable<Response<Void?>>

    /**
     * The method shares its name with its path parameter; myid is an explicit query argument here,
     * with no default.
     */
    @GET("qbridge/contact/{bfcid}/profile")
    fun bfcid(@Path("bfcid") bfcid: String, @Query("myid") myid: String): Observable<QQRoom>

    /**
     * Both the Response and its body are nullable in the declared type, so callers must handle
     * null at two levels.
     */
    @POST("qmPush/mobile/report")
    fun reportActiveRequest(@Body reportActive: ReportActiveReq): Observable<Response<Void?>?>

    /**
     * Declared with the same nullable Response shape as reportActiveRequest.
     */
    @POST("qmPush/mobile/deleteAlia")
    fun deleteAliasRequest(@Body deleteAlias: DeleteAliasReq): Observable<Response<Void?>?>

    /**
     * 二维码通道信息
     */
    @GET("qr/channel/info")
    fun getQRCodeChannelInfo(@Query("code") code: String): Single<QRCodeChannelResp>

    /**
     * 二维码信息
     */
    @GET("qr/code/info")
    fun getQRCodeUserInfo(@Query("code") code: String): Single<QRCodeResp>

    /**
     * Looks up the QQ binding by fcid in the path, whereas getUserQQState looks it up by QQ number
     * in the query.
     */
    @GET("qbridge/bind/fcid/{fcid}")
    fun getUserQQ(@Path("fcid") fcid: String): Observable<QQResp>

    /**
     * Uses the qbridge/bind/state path, unlike getQQBindState, which queries qbridge/user/status
     * and returns a different type.
     */
    @GET("qbridge/bind/state")
    fun getUserQQState(@Query("qq") qq: String): Observable<QQState>

    /**
     * The server converts the stored audio named by netdiskId and returns the result as a list of
     * strings.
     */
    @GET("platform/transfer")
    fun audioToText(@Query("netdiskId") netdiskId: String): Single<List<String>>

    // url预览
    @POST("knowledge/inputing")
    fun getUrlPreview(@Body body: UrlPreviewReq): Observable<UrlPreviewResp>

    /**
     * 绑定QQ
     */
    @POST("qbridge/bind")
    fun qqBind(@Body qqState: QQState): Observable<QQState>

    /**
     * 上传用户机构标签
     */
    @POST("fsc/tags")
    fun putAgreementReadTags(@Body statement: TagsRequest): Observable<Response<Void?>>

    /**
     * Completes with no value on success; the Share is sent as the request body.
     */
    @POST("adviserZone/share")
    fun createShare(@Body share: Share): Completable

    /**
     * The server's reply is parsed as a RoomId and emitted once.
     */
    @POST("fed/friendship/invite")
    fun addFriend(@Body invitation: SendInvitation): Observable<RoomId>

    /**
     * Takes the same qq query parameter as getUserQQState, but calls a different path and returns
     * QQBindState.
     */
    @GET("qbridge/user/status")
    fun getQQBindState(@Query("qq") qq: String): Observable<QQBindState>

    /**
     * Takes no parameters; a non-2xx status fails the Single instead of emitting a key.
     */
    @GET("platform/crypto/public")
    fun getRsaPublicKey(): Single<RsaPublicKeyRsp>

}

/**
 * A proxy over the current RetrofitUtil.retrofit(), made anew on each read.
 */
val apiService: ApiService
    get() = api()
