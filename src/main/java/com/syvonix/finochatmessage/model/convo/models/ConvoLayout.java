package com.syvonix.finochatmessage.model.convo.models;

/**
 * The layout of a card. type ("linear", "grid", "table", "composite", "assist", "simple") picks
 * the subclass, and display tells where the card shows (inplace, replace, fixed, notice).
 */
public abstract class ConvoLayout {

    public String type;

    public String title;

    public LayoutDisplay display;
}
