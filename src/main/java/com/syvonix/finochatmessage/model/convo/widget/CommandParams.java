package com.syvonix.finochatmessage.model.convo.widget;

import java.util.List;

/**
 * "command": puts "/value" and its arguments (payload) into the input.
 */
public class CommandParams extends ButtonParams {

    public String value;

    public List<String> payload;
}
