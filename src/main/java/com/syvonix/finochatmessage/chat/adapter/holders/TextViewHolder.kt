package com.syvonix.finochatmessage.chat.adapter.holders

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.syvonix.finochat.components.view.replaceUrlClickBehavior
import com.syvonix.utility.utils.selectabletexthelper.OnSelectListener
import com.syvonix.utility.utils.selectabletexthelper.SelectableTextHelper
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.Message

/**
 * Plain text message (also alerts, replies and any type without a holder of its own): the body with
 * its web links, whose text can be selected; the adapter keeps the holder with a selection.
 */
class TextViewHolder(itemView: View) : CommonInfoViewHolder(itemView) {

    private val textBody: TextView = msgContentView as TextView

    var selectableTextHelper: SelectableTextHelper? = null
        private set

    init {
        selectableTextHelper = SelectableTextHelper.Builder(textBody)
            .setSelectListener(object : OnSelectListener {
                override fun onTextSelected(content: CharSequence) {
                    mAdapter.selectedTextViewHolder = this@TextViewHolder
                }

                override fun onMenuSelected(menu: String, sequence: CharSequence) {
                    // The menu holds only "copy".
                    val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, sequence))
                    selectableTextHelper?.cancelSelect()
                    mAdapter.selectedTextViewHolder = null
                }
            })
            .build()
    }

    override fun onBind(row: MessageRow, message: Message) {
        textBody.text = message.body
        textBody.replaceUrlClickBehavior()
        super.onBind(row, message)
    }
}
