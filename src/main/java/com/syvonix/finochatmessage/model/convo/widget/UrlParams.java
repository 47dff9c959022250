package com.syvonix.finochatmessage.model.convo.widget;

/**
 * "openurl": opens value in the web view.
 */
public class UrlParams extends ButtonParams {

    public String value;
}
