package com.syvonix.finochatmessage.model.convo.models;

/**
 * A plain notice card ("simple"); with the display "notice" it shows in the room's notice bar.
 */
public class ConvSimpleLayout extends ConvoLayout {

    public SimpleLayoutParams params;
}
