/*
 * Sends the room requests of RoomsApi: events, history and context, redaction, read markers,
 * typing, membership changes, state events, power levels, tags and room creation. Each method
 * turns its arguments into the path parts and body the API method takes. It then enqueues the call
 * with a RestAdapterCallback that reports to the caller's callback. Every method except
 * sendTypingNotification passes a retry callback that calls it again with the same arguments.
 * Where a request carries a transaction id, a retry reuses the id of the first attempt. The tag
 * requests take the user id from the current credentials of mHsConfig.
 */
package org.gallarel.androidsdk.rest.client;

import com.google.gson.JsonObject;

import org.gallarel.androidsdk.HomeServerConnectionConfig;
import org.gallarel.androidsdk.RestClient;
import org.gallarel.androidsdk.data.EventTimeline;
import org.gallarel.androidsdk.rest.api.RoomsApi;
import org.gallarel.androidsdk.rest.callback.ApiCallback;
import org.gallarel.androidsdk.rest.callback.RestAdapterCallback;
import org.gallarel.androidsdk.rest.model.CreateRoomResponse;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.EventContext;
import org.gallarel.androidsdk.rest.model.PowerLevels;
import org.gallarel.androidsdk.rest.model.RoomResponse;
import org.gallarel.androidsdk.rest.model.TokensChunkEvents;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to make requests to the rooms API.
 */
public class RoomsRestClient extends RestClient<RoomsApi> {

    /**
     * {@inheritDoc}
     */
    public RoomsRestClient(HomeServerConnectionConfig hsConfig) {
        super(hsConfig, RoomsApi.class, "", false);
    }

    /**
     * Read at each call rather than cached, so it follows credentials set on the config after this
     * client was made. It returns null when the config has no credentials.
     */
    private String getUserId() {
        return mHsConfig.getCredentials() == null ? null : mHsConfig.getCredentials().userId;
    }

    /**
     * Sends an event to a room.
     *
     * @param transactionId the transaction id, which makes a resent event arrive once
     * @param callback      gets the event with its server id
     */
    public void sendEventToRoom(final String transactionId, final String roomId, final String eventType, final JsonObject content,
                                final ApiCallback<Event> callback) {
        // The retry passes the caller's transactionId again, so a resent event keeps the id of the
        // first attempt.
        mApi.send(transactionId, roomId, eventType, content).enqueue(new RestAdapterCallback<Event>("sendEventToRoom : " + roomId,
                null, callback, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                sendEventToRoom(transactionId, roomId, eventType, content, callback);
            }
        }));
    }

    /**
     * Gives the events of a room from a token, older ones backwards, newer ones forwards.
     */
    public void getRoomMessagesFrom(final String roomId, final String fromToken, final EventTimeline.Direction direction,
                                    final int limit, final ApiCallback<TokensChunkEvents> callback) {
        // Every direction except BACKWARDS is sent as f.
        String dir = direction == EventTimeline.Direction.BACKWARDS ? "b" : "f";
        mApi.getRoomMessagesFrom(roomId, fromToken, dir, limit).enqueue(new RestAdapterCallback<TokensChunkEvents>(
                "getRoomMessagesFrom : " + roomId, null, callback, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                getRoomMessagesFrom(roomId, fromToken, direction, limit, callback);
            }
        }));
    }

    /**
     * Gives an event with up to limit events around it, and the room state at the event.
     */
    public void getContextOfEvent(final String roomId, final String eventId, final int limit, final ApiCallback<EventContext> callback) {
        mApi.getContextOfEvent(roomId, eventId, limit).enqueue(new RestAdapterCallback<EventContext>("getContextOfEvent : " + eventId,
                null, callback, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                getContextOfEvent(roomId, eventId, limit, callback);
            }
        }));
    }

    /**
     * Redacts an event.
     *
     * @param callback gets the id of the redaction event
     */
    public void redactEvent(final String roomId, final String eventId, final ApiCallback<Event> callback) {
        // The transaction id is the current time in ms as a decimal string. It is made once here,
        // so retries through the private overload send the same id.
        redactEvent(String.valueOf(System.currentTimeMillis()), roomId, eventId, callback);
    }

    private void redactEvent(final String txId, final String roomId, final String eventId, final ApiCallback<Event> callback) {
        // The body is an empty map, so no reason is sent with the redaction.
        mApi.redactEvent(roomId, eventId, txId, new HashMap<String, Object>()).enqueue(new RestAdapterCallback<Event>(
                "redactEvent : " + eventId, null, callback, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                redactEvent(txId, roomId, eventId, callback);
            }
        }));
    }

    /**
     * Moves the read marker and the read receipt of the user.
     */
    public void sendReadMarker(final String roomId, final String rmEventId, final String rrEventId, final ApiCallback<Void> callback) {
        // Only the markers given are put. For example, a null rmEventId with rrEventId set sends
        // only m.read, and both null send an empty map.
        Map<String, String> markers = new HashMap<>();
        if (rmEventId != null) {
            markers.put("m.fully_read", rmEventId);
        }
        if (rrEventId != null) {
            markers.put("m.read", rrEventId);
        }
        mApi.sendReadMarker(roomId, markers).enqueue(new RestAdapterCallback<Void>("sendReadMarker : " + roomId, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        sendReadMarker(roomId, rmEventId, rrEventId, callback);
                    }
                }));
    }

    /**
     * Tells whether the user is typing.
     *
     * @param timeout how long the typing lasts, in ms (not sent when it is not positive)
     */
    public void sendTypingNotification(final String roomId, final String userId, final boolean isTyping, final int timeout,
                                       final ApiCallback<Void> callback) {
        Map<String, Object> typing = new HashMap<>();
        typing.put("typing", isTyping);
        // The timeout is sent only when typing starts with a positive value. isTyping false sends
        // just typing false, whatever the timeout; isTyping true with a timeout of 0 also omits
        // it.
        if (isTyping && timeout > 0) {
            typing.put("timeout", timeout);
        }
        // a typing notification is not sent again: it would be outdated
        mApi.setTypingNotification(roomId, userId, typing).enqueue(new RestAdapterCallback<Void>("sendTypingNotification : " + roomId,
                null, callback, null));
    }

    public void inviteUserToRoom(final String roomId, final String userId, final ApiCallback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        // The body is {"user_id": userId}, the same shape kickFromRoom sends.
        mApi.invite(roomId, params).enqueue(new RestAdapterCallback<Void>("inviteUserToRoom : " + userId, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        inviteUserToRoom(roomId, userId, callback);
                    }
                }));
    }

    public void kickFromRoom(final String roomId, final String userId, final ApiCallback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        mApi.kick(roomId, params).enqueue(new RestAdapterCallback<Void>("kickFromRoom : " + userId, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        kickFromRoom(roomId, userId, callback);
                    }
                }));
    }

    public void leaveRoom(final String roomId, final ApiCallback<Void> callback) {
        // The body is an empty JSON object.
        mApi.leave(roomId, new JsonObject()).enqueue(new RestAdapterCallback<Void>("leaveRoom : " + roomId, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        leaveRoom(roomId, callback);
                    }
                }));
    }

    /**
     * Joins a room by its id or alias.
     *
     * @param callback gets the id of the room
     */
    public void joinRoom(final String roomIdOrAlias, final ApiCallback<RoomResponse> callback) {
        // The body is an empty JSON object; the room is named only by the id or alias in the path.
        mApi.joinRoom(roomIdOrAlias, new JsonObject()).enqueue(new RestAdapterCallback<RoomResponse>("joinRoom : " + roomIdOrAlias,
                null, callback, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                joinRoom(roomIdOrAlias, callback);
            }
        }));
    }

    /**
     * Sends a state event of the room.
     */
    public void sendStateEvent(final String roomId, final String eventType, final String stateKey, final Map<String, Object> params,
                               final ApiCallback<Void> callback) {
        // A null stateKey becomes the empty string, so a state event without a key, such as
        // m.room.name, goes to the path with an empty key. The retry passes the original stateKey,
        // and it is converted again.
        mApi.sendStateEvent(roomId, eventType, stateKey == null ? "" : stateKey, params).enqueue(new RestAdapterCallback<Void>(
                "sendStateEvent : " + eventType, null, callback, new RestAdapterCallback.RequestRetryCallBack() {
            @Override
            public void onRetry() {
                sendStateEvent(roomId, eventType, stateKey, params, callback);
            }
        }));
    }

    public void updatePowerLevels(final String roomId, final PowerLevels powerLevels, final ApiCallback<Void> callback) {
        mApi.setPowerLevels(roomId, powerLevels).enqueue(new RestAdapterCallback<Void>("updatePowerLevels : " + roomId, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        updatePowerLevels(roomId, powerLevels, callback);
                    }
                }));
    }

    /**
     * Tags the room for the user.
     *
     * @param order the order of the room among the rooms of the tag, or null
     */
    public void addTag(final String roomId, final String tag, final Double order, final ApiCallback<Void> callback) {
        Map<String, Object> content = new HashMap<>();
        // With a null order the body is an empty map, and the tag is set without an order.
        if (order != null) {
            content.put("order", order);
        }
        // The user id comes from the config's credentials at each call, and is null when there are
        // none.
        mApi.addTag(getUserId(), roomId, tag, content).enqueue(new RestAdapterCallback<Void>("addTag : " + tag, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        addTag(roomId, tag, order, callback);
                    }
                }));
    }

    public void removeTag(final String roomId, final String tag, final ApiCallback<Void> callback) {
        mApi.removeTag(getUserId(), roomId, tag).enqueue(new RestAdapterCallback<Void>("removeTag : " + tag, null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        removeTag(roomId, tag, callback);
                    }
                }));
    }

    /**
     * Creates a room.
     *
     * @param params the body of the request (name, preset, visibility, creation_content, ...)
     */
    public void createRoom(final Map<String, Object> params, final ApiCallback<CreateRoomResponse> callback) {
        // The params map is the request body, sent unchanged. The retry captures the same map
        // object, so changes the caller makes to it before a retry are sent with the retry.
        mApi.createRoom(params).enqueue(new RestAdapterCallback<CreateRoomResponse>("createRoom", null, callback,
                new RestAdapterCallback.RequestRetryCallBack() {
                    @Override
                    public void onRetry() {
                        createRoom(params, callback);
                    }
                }));
    }
}
