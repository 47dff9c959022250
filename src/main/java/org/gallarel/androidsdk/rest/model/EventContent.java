package org.gallarel.androidsdk.rest.model;

/**
 * The content of a member event (m.room.member).
 */
public class EventContent {
    public String displayname;

    public String avatar_url;

    public String membership;

    public String reason;
}
