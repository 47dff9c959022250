package org.gallarel.androidsdk.rest.model;

import java.io.Serializable;

/**
 * The redaction event kept in the unsigned data of a redacted event.
 */
public class RedactedBecause implements Serializable {
    public String type;
    public long origin_server_ts;
    public String sender;
    public String event_id;
    public String redacts;
}
