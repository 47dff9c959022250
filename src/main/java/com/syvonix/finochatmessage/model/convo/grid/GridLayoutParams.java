package com.syvonix.finochatmessage.model.convo.grid;

import com.syvonix.finochatmessage.model.convo.widget.BaseWidget;

import java.util.List;

/**
 * The rows of a grid, each a list of widgets.
 */
public class GridLayoutParams {

    public List<List<BaseWidget>> widgets;
}
