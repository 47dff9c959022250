/*
 * The suggested answers of an assist layout, one AssistItem per chip.
 */
package com.syvonix.finochatmessage.model.convo.assist;

import java.util.List;

public class AssistLayoutParams {

    public List<AssistItem> items;
}
