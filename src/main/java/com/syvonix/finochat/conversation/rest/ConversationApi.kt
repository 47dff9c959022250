/*
 * Declares a Retrofit interface with three POST calls, for listing public rooms and for accepting
 * or rejecting friend invitations.
 */
package com.syvonix.finochat.conversation.rest

import com.syvonix.finochat.model.contact.AcceptInvitation
import com.syvonix.finochat.model.contact.RejectInvitation
import com.syvonix.finochat.model.contact.RoomId

import io.reactivex.Observable

import org.gallarel.androidsdk.rest.model.publicroom.PublicRoomsParams
import org.gallarel.androidsdk.rest.model.publicroom.PublicRoomsResponse

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Paths have no leading slash, so Retrofit resolves them against the full base URL, path included.
 */
interface ConversationApi {

    /**
     * The params object is sent as the request body, and the Observable emits the decoded rooms
     * response.
     */
    @POST("channel/publicRooms")
    fun publicRooms(@Body body: PublicRoomsParams): Observable<PublicRoomsResponse>

    /**
     * The accept and reject calls both return the RoomId from the response.
     */
    @POST("fed/friendship/accept")
    fun acceptFriend(@Body body: AcceptInvitation): Observable<RoomId>

    @POST("fed/friendship/reject")
    fun rejectFriend(@Body body: RejectInvitation): Observable<RoomId>
}
