package org.gallarel.androidsdk.rest.model.sync;

import java.util.List;

import org.gallarel.androidsdk.rest.model.Event;

/**
 * A list of events in a sync answer.
 */
public class RoomSyncAccountData {
    public List<Event> events;
}
