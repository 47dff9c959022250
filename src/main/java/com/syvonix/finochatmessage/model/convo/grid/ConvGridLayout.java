package com.syvonix.finochatmessage.model.convo.grid;

import com.syvonix.finochatmessage.model.convo.models.ConvoLayout;

/**
 * A card of widget rows ("grid").
 */
public class ConvGridLayout extends ConvoLayout {

    public GridLayoutParams params;
}
