/*
 * The child layouts a composite card stacks, each any ConvoLayout subclass.
 */
package com.syvonix.finochatmessage.model.convo.composite;

import com.syvonix.finochatmessage.model.convo.models.ConvoLayout;

import java.util.List;

public class CompositeLayoutParams {

    public List<ConvoLayout> layouts;
}
