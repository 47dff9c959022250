/*
 * Menu option that switches the adapter into selection mode and selects the pressed row through
 * its view holder. It is shown only when the app-config `chat.multiSelectMenu` flag is on. It
 * accepts every msgtype, because the base type check is not overridden.
 */
package com.syvonix.finochatmessage.chat.listener

import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.holders.CommonInfoViewHolder
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

class MultiSelectOption(
        event: Event,
        message: Message,
        val holder: CommonInfoViewHolder,
        val row: MessageRow
) : MsgOption(event, message) {

    override val menuId = R.id.multi_select

    override fun isEnabled() = ServiceFactory.getInstance().options.appConfig.chat.multiSelectMenu

    override fun process() {
        // Selection mode is turned on before `selectItem`, so the row is selected inside an
        // adapter that is already in select mode.
        adapter.setSelectMode(true)
        holder.selectItem(row)
    }
}
