package com.syvonix.finochatmessage.chat.tools

import android.view.View
import com.syvonix.finochatmessage.chat.ui.MessageListFragment
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import org.gallarel.androidsdk.data.Room

/**
 * Keeps the room's read marker on the newest message while the list shows it: once the history is
 * in, when the room comes back to the front and when the user jumps to the bottom. A marker moved
 * elsewhere (another device) hides the optional "unread above" view.
 */
class ReadMarkerManager(
    private val activity: RoomActivity,
    private var fragment: MessageListFragment,
    private val room: Room,
    private val unreadMarkerView: View?
) {

    fun setMessageListFragment(fragment: MessageListFragment) {
        this.fragment = fragment
    }

    fun onInitialMessagesLoaded() {
        markAllRead()
    }

    fun onResume() {
        markAllRead()
    }

    fun handleJumpToBottom() {
        markAllRead()
    }

    fun onReadMarkerChanged(roomId: String) {
        if (roomId == room.roomId) {
            unreadMarkerView?.visibility = View.GONE
        }
    }

    /**
     * Only a room the user sees is marked read.
     */
    private fun markAllRead() {
        if (!activity.isFinishing && fragment.isResumed) {
            room.sendReadReceipt()
        }
    }
}
