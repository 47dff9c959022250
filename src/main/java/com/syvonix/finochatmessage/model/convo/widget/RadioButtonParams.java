package com.syvonix.finochatmessage.model.convo.widget;

/**
 * What a radio button does; action ("reply") picks the subclass.
 */
public abstract class RadioButtonParams {

    public String action;
}
