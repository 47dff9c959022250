package com.syvonix.utility.utils.selectabletexthelper;

public interface OnSelectListener {

    /**
     * The selection changed; content is the selected text.
     */
    void onTextSelected(CharSequence content);

    /**
     * A menu entry was tapped: menu is its text, sequence the selected text.
     */
    void onMenuSelected(String menu, CharSequence sequence);
}
