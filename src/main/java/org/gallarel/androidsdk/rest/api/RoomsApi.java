/*
 * Declares the Retrofit calls on rooms: sending and redacting events, paging messages and reading
 * an event's context, typing, membership changes, state events, power levels, tags and room
 * creation. Each method returns a Retrofit Call that the caller runs. Room, event and user ids go
 * into the path, and the caller builds the JSON bodies.
 */
package org.gallarel.androidsdk.rest.api;

import com.google.gson.JsonObject;

import org.gallarel.androidsdk.rest.model.CreateRoomResponse;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.EventContext;
import org.gallarel.androidsdk.rest.model.PowerLevels;
import org.gallarel.androidsdk.rest.model.RoomResponse;
import org.gallarel.androidsdk.rest.model.TokensChunkEvents;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The rooms API: events, state, membership, read markers, typing, tags and room creation.
 */
public interface RoomsApi {

    /**
     * txId comes first in the parameter list but third in the URL; Retrofit matches path segments
     * by name, so the argument order matters only to callers.
     */
    @PUT("_matrix/client/r0/rooms/{roomId}/send/{eventType}/{txId}")
    Call<Event> send(@Path("txId") String txId, @Path("roomId") String roomId, @Path("eventType") String eventType,
                     @Body JsonObject content);

    /**
     * Pages from a token in the direction given by dir, asking for up to limit events together
     * with their tokens.
     */
    @GET("_matrix/client/r0/rooms/{roomId}/messages")
    Call<TokensChunkEvents> getRoomMessagesFrom(@Path("roomId") String roomId, @Query("from") String from,
                                                @Query("dir") String dir, @Query("limit") int limit);

    /**
     * Asks for the event together with up to limit events around it.
     */
    @GET("_matrix/client/r0/rooms/{roomId}/context/{eventId}")
    Call<EventContext> getContextOfEvent(@Path("roomId") String roomId, @Path("eventId") String eventId,
                                         @Query("limit") int limit);

    /**
     * A redaction carries its own transaction id in the path and takes a reason map as its body.
     */
    @PUT("_matrix/client/r0/rooms/{roomId}/redact/{eventId}/{txId}")
    Call<Event> redactEvent(@Path("roomId") String roomId, @Path("eventId") String eventId, @Path("txId") String txId,
                            @Body Map<String, Object> reason);

    /**
     * Moves the read marker (m.fully_read) and the read receipt (m.read).
     */
    @POST("_matrix/client/r0/rooms/{roomId}/read_markers")
    Call<Void> sendReadMarker(@Path("roomId") String roomId, @Body Map<String, String> markers);

    /**
     * The typing map is sent as the body under the room and user ids of the path.
     */
    @PUT("_matrix/client/r0/rooms/{roomId}/typing/{userId}")
    Call<Void> setTypingNotification(@Path("roomId") String roomId, @Path("userId") String userId,
                                     @Body Map<String, Object> typing);

    @POST("_matrix/client/r0/rooms/{roomId}/invite")
    Call<Void> invite(@Path("roomId") String roomId, @Body Map<String, String> params);

    @POST("_matrix/client/r0/rooms/{roomId}/kick")
    Call<Void> kick(@Path("roomId") String roomId, @Body Map<String, String> params);

    /**
     * Takes a JsonObject body, so a caller with nothing to add can send an empty object.
     */
    @POST("_matrix/client/r0/rooms/{roomId}/leave")
    Call<Void> leave(@Path("roomId") String roomId, @Body JsonObject body);

    /**
     * One path segment takes either an alias or a room id, and the answer is read as a
     * RoomResponse.
     */
    @POST("_matrix/client/r0/join/{roomAliasOrId}")
    Call<RoomResponse> joinRoom(@Path("roomAliasOrId") String roomAliasOrId, @Body JsonObject body);

    /**
     * The state key is a path segment, so the caller must supply one for each state event it
     * sends.
     */
    @PUT("_matrix/client/r0/rooms/{roomId}/state/{eventType}/{stateKey}")
    Call<Void> sendStateEvent(@Path("roomId") String roomId, @Path("eventType") String eventType,
                              @Path("stateKey") String stateKey, @Body Map<String, Object> params);

    /**
     * A fixed form of the state PUT with the power levels type in the path and no state key
     * segment.
     */
    @PUT("_matrix/client/r0/rooms/{roomId}/state/m.room.power_levels")
    Call<Void> setPowerLevels(@Path("roomId") String roomId, @Body PowerLevels powerLevels);

    /**
     * Tags live under the user's path as well as the room's; the same path with DELETE removes the
     * tag.
     */
    @PUT("_matrix/client/r0/user/{userId}/rooms/{roomId}/tags/{tag}")
    Call<Void> addTag(@Path("userId") String userId, @Path("roomId") String roomId, @Path("tag") String tag,
                      @Body Map<String, Object> content);

    @DELETE("_matrix/client/r0/user/{userId}/rooms/{roomId}/tags/{tag}")
    Call<Void> removeTag(@Path("userId") String userId, @Path("roomId") String roomId, @Path("tag") String tag);

    /**
     * The parameter map is sent as the body, and the created room's data comes back as a
     * CreateRoomResponse.
     */
    @POST("_matrix/client/r0/createRoom")
    Call<CreateRoomResponse> createRoom(@Body Map<String, Object> params);
}
