/*
 * Base class for a message's context-menu options. It is built from an event and its message, and
 * it resolves the room, session and media cache at construction, so it throws if there is no
 * current session. The lateinit fields must be assigned before `checkEnable` or `process` runs.
 * `checkEnable` makes the menu item visible only when the subclass accepts the msgtype and reports
 * itself enabled.
 */
package com.syvonix.finochatmessage.chat.listener

import android.annotation.SuppressLint
import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.Keep
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.chat.adapter.MessagesListAdapter
import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.db.MXMediasCache
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.message.Message

@Keep
abstract class MsgOption(
        val event: Event,
        val message: Message
) {

    /**
     * Reading any lateinit field before it is assigned throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var context: Activity
    lateinit var adapter: MessagesListAdapter
    lateinit var menu: Menu
    var position: Int? = null
    lateinit var roomState: RoomState

    abstract val menuId: Int
    val room = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getRoom(event.roomId)

    /**
     * Uses no synchronisation, and `menu` must be set before the first access.
     */
    protected val menuItem: MenuItem by lazy(LazyThreadSafetyMode.NONE) {
        menu.findItem(menuId)
    }

    protected val session = ServiceFactory.getInstance().sessionManager.currentSession!!

    protected val mediaCache = session.mediasCache!!

    private val isEnabled = true

    open fun isEnabled() = isEnabled

    open fun isTypeSupport(type: String) = true

    /**
     * A null msgtype is tested as the empty string.
     */
    open fun isTypeSupportAndEnabled(): Boolean =
            isTypeSupport(message.msgtype ?: "") && isEnabled()

    /**
     * This never sets the item to invisible, so an item that is already visible stays visible.
     */
    open fun checkEnable() {
        if (isTypeSupportAndEnabled()) {
            menuItem.isVisible = true
        }
    }

    @SuppressLint("CheckResult")
    abstract fun process()
}
