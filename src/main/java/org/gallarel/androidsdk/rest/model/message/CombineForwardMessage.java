package org.gallarel.androidsdk.rest.model.message;

import org.gallarel.androidsdk.rest.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Several messages forwarded together (m.combine_forward): the events, and a line of text for each.
 */
public class CombineForwardMessage extends Message {
    public static final String MSGTYPE_COMBINE_FORWARD = "m.combine_forward";

    public String title;

    public ArrayList<Event> events;

    public List<String> descriptions;

    public CombineForwardMessage() {
        msgtype = MSGTYPE_COMBINE_FORWARD;
    }
}
