/*
 * Handles the send button in the room. It stamps the send time, then lets a global command consume
 * the tap. Otherwise, when the URL-message feature is on and its popup is showing, it sends a URL
 * message. Anything else is checked against a 6000-character limit and sent as a stock or plain
 * text message.
 */
package com.syvonix.finochatmessage.chat.ui

import android.view.View
import android.widget.Toast

import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.repository.stock.StockManager

internal class SendClickListener(val activity: RoomActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.lastSendMessageTime = System.currentTimeMillis()
        // A null helper or an unhandled command falls through to normal sending.
        if (activity.mGlobalCommandHelper?.dispatchCommand() == true) {
            return
        }
        if (FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isURLMessage) {
            if (activity.mUrlHelper.isPopViewShowing()) {
                activity.sendSingleChatMessage(SendUrlMessageAction(this))
                return
            }
        }

        // Over 6000 characters only a toast is shown; the text stays in the box unsent.
        if (activity.mEditText.text.toString().length > 6000) {
            val msg = "您输入的文字已超过最大长度"
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()

            return
        }
        // A stock message needs both the stock-plugin feature and StockManager recognising the
        // text; otherwise plain text is sent.
        if (FinoChatSDKCoreClient.getInstance().finoLicenseService().getFeature().isKeyboardStockPlugin && StockManager.find(activity.mEditText.text.toString())) {
            activity.sendSingleChatMessage(SendStockMessageAction(this))
        } else {
            activity.sendSingleChatMessage(SendTextMessageAction(this))
        }

    }
}
