package com.syvonix.utility.utils.selectabletexthelper;

/**
 * The selected range of the text and its content (null while nothing is selected).
 */
public class SelectionInfo {
    public int mStart;
    public int mEnd;
    public String mSelectionContent;
}
