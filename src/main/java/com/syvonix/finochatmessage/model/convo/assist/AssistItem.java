package com.syvonix.finochatmessage.model.convo.assist;

import com.syvonix.finochatmessage.model.convo.widget.Widget;

/**
 * One suggested answer: a tap opens params.href, or else replies with the title, the type and
 * params.action.
 */
public class AssistItem {

    public String title;

    public String type;

    public Widget.WidgetParams params;
}
