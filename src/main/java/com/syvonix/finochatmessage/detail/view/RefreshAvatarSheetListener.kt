/*
 * Acts on the item chosen in the avatar bottom sheet by switching on its itemId, using the ids
 * RefreshAvatarAcceptor assigns. The delete branch chains a confirm dialog, an avatar URL update
 * and, on success, a reload of the avatar view, with a separate toast for each failure kind. The
 * shown and dismissed hooks do nothing.
 */
package com.syvonix.finochatmessage.detail.view

import android.content.Intent
import android.view.MenuItem
import android.widget.Toast

import com.syvonix.finochatmessage.R
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.BottomSheetListener
import com.makeramen.roundedimageview.RoundedImageView

import org.jetbrains.anko.alert
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError

/*
监听头像修改弹出层的点击事件，
如果点击查看大图，跳转到大图页面，
如果点击修改头像，跳转到修改头像页面
如果点击删除头像，删除头像
*/
class RefreshAvatarSheetListener(private val outer: RefreshAvatarAcceptor): BottomSheetListener {

    override fun onSheetItemSelected(sheet: BottomSheet, item: MenuItem?, payload: Any?) {
        // item is nullable; a null item yields null, which matches no branch, so nothing happens.
        when(item?.itemId) {
            0 -> {
                outer.activity.viewAvatar()
            }
            1 -> {
                // The room id travels under EXTRA_ROOM_ID, and request code 1 is the code the
                // result comes back under when RoomAvatarActivity returns.
                val intent = Intent(outer.activity, RoomAvatarActivity::class.java)
                    .putExtra("EXTRA_ROOM_ID", outer.activity.mRoomId)
                outer.activity.startActivityForResult(intent, 1)
            }

            2 -> {
                //删除头像
                val hintId = if (outer.activity.mRoom.state.isChannel) {
                    R.string.delete_channel_avatar
                } else {
                    R.string.delete_group_avatar
                }
                outer.activity.alert(outer.activity.getString(hintId)) {
                    // Cancel has an empty handler, so the dialog just closes and no request is
                    // sent.
                    negativeButton(outer.activity.getString(R.string.cancel)) {}
                    positiveButton(outer.activity.getString(R.string.confirm)) {
                        outer.activity.mRoom.updateAvatarUrl("", object : ApiCallback<Void> {
                            override fun onMatrixError(e: MatrixError?) {
                                Toast.makeText(outer.activity, outer.activity.getString(R.string.sever_exception_delete),
                                        Toast.LENGTH_SHORT).show()
                            }

                            override fun onNetworkError(e: Exception?) {
                                Toast.makeText(outer.activity, outer.activity.getString((R.string.network_exception_delete)),
                                        Toast.LENGTH_SHORT).show()
                            }

                            override fun onUnexpectedError(e: Exception?) {
                                Toast.makeText(outer.activity, outer.activity.getString(R.string.unknown_exception_delete),
                                        Toast.LENGTH_SHORT).show()
                            }

                            // The room_avatar view is reloaded only after the server accepts the
                            // change; a failure toasts and leaves the view as it was.
                            override fun onSuccess(info: Void?) {
                                ImageLoaders.roomAvatarLoader().load(outer.activity, outer.activity.mSession, outer.activity.mRoom, outer.activity.findViewById<RoundedImageView>(R.id.room_avatar))
                            }
                        })
                    }
                }.show()
            }

            3 -> {
                // Id 3 only closes the sheet.
                sheet.dismiss()
            }
        }
    }

    override fun onSheetShown(sheet: BottomSheet, payload: Any?) {
    }

    override fun onSheetDismissed(sheet: BottomSheet, payload: Any?, dismissEvent: Int) {
    }
}
