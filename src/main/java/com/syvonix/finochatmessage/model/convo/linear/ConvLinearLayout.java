package com.syvonix.finochatmessage.model.convo.linear;

import com.syvonix.finochatmessage.model.convo.models.ConvoLayout;

/**
 * A card whose widgets stack vertically ("linear").
 */
public class ConvLinearLayout extends ConvoLayout {

    public LinearLayoutParams params;
}
