/*
 * Declares coroutine-based federation calls: one reads the federation config, the other posts a
 * P2pReq and returns matching external users; instances come from getFederationSearchApi.
 */
package com.syvonix.finochat.finocontacts.contact.rest

import com.syvonix.finochat.finocontacts.contact.relationship.adding.model.FederationConfigs
import com.syvonix.finochat.finocontacts.contact.relationship.adding.model.FederationSearchUser
import com.syvonix.finochat.finocontacts.contact.relationship.adding.model.P2pReq

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface FederationSearchApi {

   /**
    * Both return types are nullable, so an empty response body yields null rather than an
    * exception; non-2xx codes still throw HttpException from the suspend call.
    */
   @GET("p2p-server/federation/config")
   suspend fun federationConfig(): FederationConfigs?

   @POST("p2p-server/external")
   suspend fun federationSearch(@Body p2pReq: P2pReq): List<FederationSearchUser>?

}
