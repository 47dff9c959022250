package org.gallarel.androidsdk.adapters;

import org.gallarel.androidsdk.data.RoomState;
import org.gallarel.androidsdk.rest.model.Event;

/**
 * A row of a message list: an event and the room state at that event.
 */
public class MessageRow {
    private Event mEvent;

    private final RoomState mRoomState;

    // the list does not show the row
    public boolean shouldHide;

    public MessageRow(Event event, RoomState roomState) {
        mEvent = event;
        mRoomState = roomState;
    }

    public Event getEvent() {
        return mEvent;
    }

    /**
     * Replaces the event (once the server has echoed it, for instance).
     */
    public void updateEvent(Event event) {
        mEvent = event;
    }

    public RoomState getRoomState() {
        return mRoomState;
    }
}
