/*
 * Handles the room id returned for a contact invite. It stores the id in the caller's shared
 * holder and in the contacts cache, announces the change on the event bus, and closes the loading
 * dialog. It then opens the contact dialog on the UI thread.
 */
package com.syvonix.finoapplet.view

import com.syvonix.finoapplet.widget.ContactDialog
import com.syvonix.finochat.model.contact.RoomId
import com.syvonix.finochat.repository.contacts.ContactsCache
import com.syvonix.finochat.repository.eventbus.ContactsUIEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.utils.Log
import com.syvonix.utility.views.LoadingDialog
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

internal class ContactInviteConsumer(
    private val fragment: WebAppsFragment,
    private val roomId: Ref.ObjectRef<String>,
    private val qmId: String,
    private val loadingDialog: LoadingDialog,
    private val preTxt: String
) : Consumer<RoomId> {
    override fun accept(it: RoomId) {
        Log.i("ForwardActivity", "sendInvitationAndEnter() - RoomId from server: ${it.roomId}")

        // The holder is shared with the code that built this consumer, so that code can read the
        // new id after the callback.
        roomId.element = it.roomId

        // 保存roomId
        ContactsCache.put(qmId, roomId.element)

        RxBus.post(ContactsUIEvent(true))

        loadingDialog.dismiss()

        // Posting to the UI thread keeps dialog creation on the main thread whatever thread
        // delivers the result; the fragment must still be attached here.
        fragment.requireActivity().runOnUiThread {
            // 打开选择会话弹窗
            ContactDialog(fragment.activity!!, qmId, preTxt).show()
        }
    }
}
