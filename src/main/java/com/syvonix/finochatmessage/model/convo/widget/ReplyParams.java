package com.syvonix.finochatmessage.model.convo.widget;

import com.google.gson.JsonElement;

/**
 * "reply": answers the card with value and payload (fc.convo.reply); hide (default true) sends
 * the answer hidden.
 */
public class ReplyParams extends ButtonParams {

    public String value;

    public JsonElement payload;

    public Boolean hide;
}
