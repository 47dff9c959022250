/*
 * Decides what a tap on the room avatar does: in a non-direct room where isAdmin holds, it shows a
 * two-item bottom sheet handled by RefreshAvatarSheetListener; otherwise it calls viewAvatar at
 * once.
 */
package com.syvonix.finochatmessage.detail.view

import com.syvonix.finochatmessage.R
import com.kennyc.bottomsheet.BottomSheet

import io.reactivex.functions.Consumer

class RefreshAvatarAcceptor(val activity: RoomDetailActivity) : Consumer<Any> {
    override fun accept(o: Any?) {
        if (!activity.mRoom.state.is_direct && activity.isAdmin()) {
            // can update the avatar
            val builder = BottomSheet.Builder(activity);
            // Ids 0 and 1 are the values RefreshAvatarSheetListener switches on, so both sides
            // must change together.
            builder.addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(activity, 0, activity.getString(R.string.see_big_picture), null))
            // Channel rooms get the channel wording, other rooms the group wording.
            builder.addMenuItem(com.kennyc.bottomsheet.menu.BottomSheetMenuItem(activity, 1, activity.getString(if (activity.mRoom.state.isChannel) R.string.modify_channel_avatar else R.string.modify_group_avatar), null))
            builder.setListener(RefreshAvatarSheetListener(this))
            builder.show()

        } else {
            activity.viewAvatar()
        }
    }
}
