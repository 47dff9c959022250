package com.syvonix.finochatmessage.model.convo.composite;

import com.syvonix.finochatmessage.model.convo.models.ConvoLayout;

/**
 * A card made of other layouts, one under the other ("composite").
 */
public class ConvCompositeLayout extends ConvoLayout {

    public CompositeLayoutParams params;
}
