package org.gallarel.androidsdk.rest.model;

import com.google.gson.JsonElement;

/**
 * The "unsigned" part of an event: data the server adds, outside the signed event.
 */
public class UnsignedData {

    // time since the event was sent, in ms
    public long age;

    // the event that redacted this one
    public RedactedBecause redacted_because;

    // the transaction id given when this device sent the event
    public String transaction_id;

    public JsonElement prev_content;
}
