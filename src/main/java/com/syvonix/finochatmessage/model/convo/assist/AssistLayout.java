package com.syvonix.finochatmessage.model.convo.assist;

import com.syvonix.finochatmessage.model.convo.models.ConvoLayout;

/**
 * Suggested answers shown as a row of chips above the input ("assist").
 */
public class AssistLayout extends ConvoLayout {

    public AssistLayoutParams params;
}
