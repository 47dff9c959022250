package org.gallarel.androidsdk.rest.model;

/**
 * The redaction event kept in the unsigned data of a redacted event.
 */
public class RedactedBecause {
    public String type;
    public long origin_server_ts;
    public String sender;
    public String event_id;
    public String redacts;
}
