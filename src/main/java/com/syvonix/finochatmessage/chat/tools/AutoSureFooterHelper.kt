/*
 * Singleton with one entry point, addFooterLogic, whose body is empty, so calling it has no
 * effect.
 */
package com.syvonix.finochatmessage.chat.tools

object AutoSureFooterHelper {

    fun addFooterLogic() {
    }
}
