package com.syvonix.finochatmessage.model.convo.widget;

/**
 * "sendtext": sends value as a text message.
 */
public class TextParams extends ButtonParams {

    public String value;
}
