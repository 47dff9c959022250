/*
 * Opens a room QR code screen on click and passes the room id. If the app config, the channel type
 * and the room's power levels all permit WeChat sharing, a bottom sheet first lets the user pick
 * the WeChat code or the internal code.
 */
package com.syvonix.finochatmessage.detail.view

import com.syvonix.finochat.repository.matrix.ChannelType
import com.syvonix.finochat.repository.matrix.channelType
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.widget.SimpleBottomSheetListener
import com.kennyc.bottomsheet.BottomSheet

import io.reactivex.functions.Consumer

import org.jetbrains.anko.startActivity

class QRCodeClickListener(private val activity: RoomDetailActivity) : Consumer<Any> {
	override fun accept(o: Any) {
		run {
			if (ServiceFactory.getInstance().options.appConfig.channel.channelWechatQrCode) {
				// When noneShareChannelWechatQrCode is false, only share-type channels can reach
				// the menu.
				if (ServiceFactory.getInstance().options.appConfig.channel.noneShareChannelWechatQrCode || activity.mRoom.channelType == ChannelType.SHARE) {
					val room = activity.mRoom.state
					if (room.powerLevels.share_to_WX) {
						val builder = BottomSheet.Builder(activity)
						builder.addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(activity, 1, "微信二维码", 0))
						builder.addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(activity, 2, "内部二维码", 0))
						builder.addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(activity, 0, "取消", 0))
						// The cancel item, id 0, matches neither branch, so choosing it opens
						// nothing.
						builder.setListener(SimpleBottomSheetListener(onSelect = { bottomSheet, menuItem, integer ->
							if (menuItem!!.itemId == 1) {
								activity.startActivity<RoomWeChatQRCodeActivity>("roomId" to activity.mRoomId)
							} else if (menuItem.itemId == 2) {
								activity.startActivity<RoomQRCodeActivity>("roomId" to activity.mRoomId)
							}
						}))
						builder.show()
						// Leaves the run block, so the direct fallback below is skipped once the
						// menu is shown.
						return@run
					}
				}
			}
			activity.startActivity<RoomQRCodeActivity>("roomId" to activity.mRoomId)
		}
	}
}
