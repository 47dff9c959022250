package org.gallarel.androidsdk.rest.model;

import java.util.List;

/**
 * An event with the events around it (GET /rooms/{roomId}/context/{eventId}).
 */
public class EventContext {
    public String start;
    public String end;
    public Event event;
    public List<Event> events_before;
    public List<Event> events_after;
    public List<Event> state;
}
