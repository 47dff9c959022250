package org.gallarel.androidsdk.rest.model;

import java.util.List;

/**
 * A page of a room's events (GET /rooms/{roomId}/messages): the events, and the tokens before and
 * after them.
 */
public class TokensChunkEvents {
    public String start;
    public String end;
    public List<Event> chunk;
}
