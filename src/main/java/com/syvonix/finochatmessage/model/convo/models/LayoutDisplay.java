package com.syvonix.finochatmessage.model.convo.models;

/**
 * Where a card shows: "inplace" and "replace" in the message list (a replace card takes the row
 * of the earlier card with the same msgid), "fixed" on the keyboard, "notice" above the input.
 */
public class LayoutDisplay {

    public String type;
}
