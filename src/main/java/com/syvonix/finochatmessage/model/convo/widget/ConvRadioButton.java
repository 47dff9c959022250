package com.syvonix.finochatmessage.model.convo.widget;

/**
 * A radio button row of a card.
 */
public class ConvRadioButton extends BaseWidget {

    public String title;

    public RadioButtonParams params;
}
