package com.syvonix.finochatmessage.model.convo.table;

import com.syvonix.finochatmessage.model.convo.models.ConvoLayout;

/**
 * A card of button rows under an optional text ("table"); its text goes with a reply.
 */
public class ConvTableLayout extends ConvoLayout {

    public TableLayoutParams params;
}
