/*
 * Gives every callback of the event listener interface an empty body, so a subclass overrides only
 * the events it handles and inherits no-ops for the rest. None of the methods reads its arguments
 * or keeps state, so they can be called in any order, or with null arguments, and nothing happens.
 */
package org.gallarel.androidsdk.listeners;

import java.util.List;

import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.rest.model.Event;
import org.gallarel.androidsdk.rest.model.User;

/**
 * An event listener that does nothing: override what you need.
 */
public class MXEventListener implements IMXEventListener {
    /**
     * Empty; a subclass that must wait for the loaded store before reading data overrides this.
     */
    @Override
    public void onStoreReady() {
    }

    @Override
    public void onPresenceUpdate(Event event, User user) {
    }

    @Override
    public void onLiveEvent(Event event, RoomState roomState) {
    }

    @Override
    public void onLiveEventsChunkProcessed(String fromToken, String toToken) {
    }

    @Override
    public void onEventSentStateUpdated(Event event) {
    }

    @Override
    public void onEventSent(Event event, String prevEventId) {
    }

    @Override
    public void onEventDecrypted(Event event) {
    }

    /**
     * Empty; the sync token passed in is dropped unless a subclass overrides this.
     */
    @Override
    public void onInitialSyncComplete(String toToken) {
    }

    @Override
    public void onNewRoom(String roomId) {
    }

    @Override
    public void onJoinRoom(String roomId) {
    }

    @Override
    public void onLeaveRoom(String roomId) {
    }

    @Override
    public void onRoomKick(String roomId) {
    }

    @Override
    public void onRoomFlush(String roomId) {
    }

    @Override
    public void onRoomTagEvent(String roomId) {
    }

    @Override
    public void onReadMarkerEvent(String roomId) {
    }

    /**
     * Empty; the list of senders is not read, so a null or empty list is harmless here.
     */
    @Override
    public void onReceiptEvent(String roomId, List<String> senderIds) {
    }

    @Override
    public void onBingRulesUpdate() {
    }

    @Override
    public void onIgnoredUsersListUpdate() {
    }

    @Override
    public void onDirectMessageChatRoomsListUpdate() {
    }

    @Override
    public void onToDeviceEvent(Event event) {
    }
}
