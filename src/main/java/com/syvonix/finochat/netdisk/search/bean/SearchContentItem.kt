package com.syvonix.finochat.netdisk.search.bean

/**
 * File search content item.
 */
data class SearchContentItem(
    /**
     * type of this item.
     */
    val type: String,

    /**
     * content shows in this item.
     */
    var content: String = ""
) {
    /**
     * Every construction appends one space, including copy(): ("TYPE_TAG", "pdf") stores "pdf ",
     * and copy() of that stores "pdf  ".
     */
    init {
        content += " "
    }

    /**
     * Whether it is a tag show in header.
     */
    val isTagContent: Boolean get() {
        return type == TYPE_TAG
    }

    /**
     * Whether it is an input content show in header.
     */
    val isInputContent: Boolean get() {
        return type == TYPE_INPUT
    }

    /**
     * Whether it is a file show in header.
     */
    val isFileContent: Boolean get() {
        return type == TYPE_FILE
    }

    companion object {
        const val TYPE_INPUT = "TYPE_INPUT"
        const val TYPE_FILE = "TYPE_FILE"
        const val TYPE_TAG = "TYPE_TAG"
    }
}
