package com.syvonix.finochatmessage.model.convo.widget;

/**
 * What a button does: action is "openurl", "sendtext", "reply", "command" or "request", and picks
 * the subclass.
 */
public abstract class ButtonParams {

    public String action;
}
