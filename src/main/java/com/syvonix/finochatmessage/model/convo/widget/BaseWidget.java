package com.syvonix.finochatmessage.model.convo.widget;

/**
 * A widget of a card; type ("button", "radioButton", "header", "footer", "item", "kvlist",
 * "line", "thumbnail", "hypertext", "linkText") picks the subclass and the view.
 */
public abstract class BaseWidget {

    public String type;
}
