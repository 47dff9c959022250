package org.gallarel.androidsdk.listeners;

import java.util.List;

import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.User;

/**
 * What the data handler tells its listeners while the store opens and the sync brings events.
 */
public interface IMXEventListener {
    /**
     * The store has been loaded.
     */
    void onStoreReady();

    /**
     * A user's presence has changed.
     */
    void onPresenceUpdate(Event event, User user);

    /**
     * A live event has arrived in a room.
     */
    void onLiveEvent(Event event, RoomState roomState);

    /**
     * The events of one sync response have been processed.
     */
    void onLiveEventsChunkProcessed(String fromToken, String toToken);

    /**
     * The sent state of an event has changed.
     */
    void onEventSentStateUpdated(Event event);

    /**
     * An event has been sent.
     */
    void onEventSent(Event event, String prevEventId);

    /**
     * An encrypted event has been decrypted.
     */
    void onEventDecrypted(Event event);

    /**
     * The first sync is done.
     */
    void onInitialSyncComplete(String toToken);

    /**
     * A room the user had not seen yet (an invitation).
     */
    void onNewRoom(String roomId);

    /**
     * The user has joined a room.
     */
    void onJoinRoom(String roomId);

    /**
     * The user has left a room.
     */
    void onLeaveRoom(String roomId);

    /**
     * The user has been kicked from a room.
     */
    void onRoomKick(String roomId);

    /**
     * The room data must be reloaded (the server sent a limited timeline).
     */
    void onRoomFlush(String roomId);

    /**
     * The tags of a room have changed.
     */
    void onRoomTagEvent(String roomId);

    /**
     * The read marker of a room has changed.
     */
    void onReadMarkerEvent(String roomId);

    /**
     * Read receipts have arrived in a room.
     */
    void onReceiptEvent(String roomId, List<String> senderIds);

    /**
     * The push rules have changed.
     */
    void onBingRulesUpdate();

    /**
     * The list of ignored users has changed.
     */
    void onIgnoredUsersListUpdate();

    /**
     * The list of direct chats (m.direct) has changed.
     */
    void onDirectMessageChatRoomsListUpdate();

    /**
     * An event sent to this device.
     */
    void onToDeviceEvent(Event event);
}
