package org.gallarel.androidsdk.rest.model;

import com.google.gson.JsonElement;

import java.io.Serializable;

/**
 * The "unsigned" part of an event: data the server adds, outside the signed event.
 */
public class UnsignedData implements Serializable {

    // time since the event was sent, in ms
    public long age;

    // the event that redacted this one
    public RedactedBecause redacted_because;

    // the transaction id given when this device sent the event
    public String transaction_id;

    public transient JsonElement prev_content;
}
