package com.syvonix.finochatmessage.model.convo.widget;

/**
 * "reply" radio button and how it looks: height (dp), text size (sp), colours, icon, whether it
 * can be tapped and for which app type it shows (show, or every app when missing).
 */
public class RadioButtonReplyParams extends RadioButtonParams {

    public Integer height;

    public Integer size;

    public String color;

    public String background;

    public String icon;

    public Boolean clickable;

    public String show;
}
