/*
 * Renders a product message as a card with a white, stroked bubble, showing return rate, name and
 * code, and colors the rate and percent sign by whether the rate is negative. Tapping opens
 * WebViewActivity with the product's url. onBind casts the message to ProductMessage
 * unconditionally, while onItemClick uses a safe cast.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.view.View
import android.widget.TextView
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochatmessage.R
import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.ProductMessage

class ProductViewHolder(itemView: View) : CommonInfoViewHolder(itemView) {

    override fun initMsgBubbleColor(row: MessageRow) {
        this.bubbleColor = 0xFFFFFFFF.toInt()
        this.bubbleStrokeColor = 0xFFCFCFCF.toInt()
    }

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        // Hard cast: a non-ProductMessage throws ClassCastException; a null info leaves the views
        // as they were.
        val info = (message as ProductMessage).info
        info?.let {
            // Strips every "%" so the number can be parsed, and a null rate shows "0"; for
            // example, "-3.5%" becomes "-3.5".
            val returnRate = it.rate?.replace("%", "") ?: "0"
            val tvReturnRate = itemView.findViewById<TextView>(R.id.tv_return_rate)
            tvReturnRate.text = returnRate
            val tvName = itemView.findViewById<TextView>(R.id.tv_name)
            tvName.text = it.name
            val tvCode = itemView.findViewById<TextView>(R.id.tv_code)
            tvCode.text = it.code

            // Unparseable text counts as 0.0 and so gets the non-negative color; only a parsed
            // negative value reaches the second branch.
            if ((returnRate.toDoubleOrNull() ?: 0.0) >= 0) {
                itemView.findViewById<TextView>(R.id.tv_return_rate).setTextColor(0xFFDF0000.toInt())
                itemView.findViewById<TextView>(R.id.tv_percent).setTextColor(0xFFDF0000.toInt())
            } else if ((returnRate.toDoubleOrNull() ?: 0.0) < 0) {
                itemView.findViewById<TextView>(R.id.tv_return_rate).setTextColor(0xFF07AA31.toInt())
                itemView.findViewById<TextView>(R.id.tv_percent).setTextColor(0xFF07AA31.toInt())
            }
        }
    }

    override fun onItemClick(row: MessageRow, message: Message) {
        (message as? ProductMessage)?.let {
            it.info?.run {
                WebViewActivity.start(itemView.context, url)
            }
        }
    }
}
