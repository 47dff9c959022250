package com.syvonix.finochat.repository.matrix

import org.gallarel.androidsdk.rest.model.message.Message

/*
    message 中的 flag，按位设置与检查
 */


fun Message.addFlag(flag: Int) {
    // A null flag counts as 0, so the OR sets only the new bits.
    if (this.flag == null) {
        this.flag = 0
    }
    this.flag = this.flag!! or flag
}

fun Message.hasFlag(flag: Int): Boolean {
    // Every bit in flag must be set; a null flag has none.
    return (this.flag != null) && ((this.flag!! and flag) == flag)
}

object MessageFlag {
    /**
     * The same check as Message.hasFlag, for a flag read from raw event content.
     */
    fun hasFlag(flag: Int?, bits: Int): Boolean {
        return (flag != null) && ((flag and bits) == bits)
    }
}
