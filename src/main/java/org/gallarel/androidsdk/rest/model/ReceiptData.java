package org.gallarel.androidsdk.rest.model;

/**
 * A read receipt: the event up to which a user has read a room, and when.
 */
public class ReceiptData {
    public String userId;
    public String eventId;
    public long originServerTs;

    public ReceiptData(String userId, String eventId, long originServerTs) {
        this.userId = userId;
        this.eventId = eventId;
        this.originServerTs = originServerTs;
    }
}
