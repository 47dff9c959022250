package org.gallarel.androidsdk.rest.model;

import com.google.gson.JsonElement;

/**
 * The user's answer in a bot conversation: the kind of control and the chosen value.
 */
public class ConvoReplyMessage {
    public String type;

    public String value;

    public String extraValue;

    public JsonElement data;

    public ConvoReplyMessage(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public ConvoReplyMessage(String type, String value, String extraValue, JsonElement data) {
        this(type, value);
        this.extraValue = extraValue;
        this.data = data;
    }
}
