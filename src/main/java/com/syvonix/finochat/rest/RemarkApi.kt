/*
 * Retrofit endpoints that read and save the customer remarks map, keyed by string, for a user id.
 * Calling getRemark without an id throws when no session exists, because of the !! on the current
 * session.
 */
package com.syvonix.finochat.rest

import com.syvonix.finochat.model.contact.Remark
import com.syvonix.finochat.services.ServiceFactory

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface RemarkApi {
    @GET("remark/cust/{fcid}")
    fun getRemark(@Path("fcid") fcid: String = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId)
            : Single<HashMap<String, Remark>>

    @POST("remark/cust/{fcid}")
    fun putRemark(@Path("fcid") fcid: String, @Body remarks: Map<String, Remark>): Completable
}
