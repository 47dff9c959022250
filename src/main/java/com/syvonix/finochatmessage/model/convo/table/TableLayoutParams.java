package com.syvonix.finochatmessage.model.convo.table;

import com.syvonix.finochatmessage.model.convo.widget.BaseWidget;

import java.util.List;

/**
 * The text shown above the table and its rows of widgets.
 */
public class TableLayoutParams {

    public String text;

    public List<List<BaseWidget>> widgets;
}
