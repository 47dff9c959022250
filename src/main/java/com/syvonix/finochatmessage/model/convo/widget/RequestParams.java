package com.syvonix.finochatmessage.model.convo.widget;

import com.google.gson.JsonElement;

/**
 * "request": calls url with method (default GET), data as the JSON body.
 */
public class RequestParams extends ButtonParams {

    public String url;

    public String method;

    public JsonElement data;
}
