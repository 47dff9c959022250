package com.syvonix.finochatmessage.model.convo.models;

/**
 * A notice: its text, its kind ("warning", "error" or other), how long it stays and when it
 * expires (epoch milliseconds).
 */
public class SimpleLayoutParams {

    public String message;

    public String type;

    public Integer duration;

    public Long expiration;
}
