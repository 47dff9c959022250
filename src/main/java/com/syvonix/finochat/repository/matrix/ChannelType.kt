/*
 * Lists channel kinds, and valueOf(Int) maps an ordinal to its constant: 2 gives SHARE, while -1
 * or 4 give NONE.
 */
package com.syvonix.finochat.repository.matrix

enum class ChannelType {
    PUBLIC,
    PRIVATE,
    SHARE,
    NONE;

    companion object {
        fun valueOf(value: Int): ChannelType {
            val values = values()
            if (value < 0 || values.size <= value) {
                return NONE
            }

            return values()[value]
        }
    }
}
