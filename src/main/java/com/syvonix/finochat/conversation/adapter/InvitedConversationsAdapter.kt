/*
 * RecyclerView adapter for invited conversations that keeps its own copy of the models and hands
 * view-type mapping, holder creation and binding to a HolderHelper. The helper is set up at
 * construction with invite-summary holders for view type 0 and category holders for type 2, and
 * other types get the helper's default summary holder. The adapter also acts as the callback for
 * invite holders and forwards accept and reject events to the callback given through
 * setEventCallback.
 */
package com.syvonix.finochat.conversation.adapter

import android.content.Context
import android.view.ViewGroup
import com.syvonix.finochat.conversation.R
import com.syvonix.finochat.conversation.adapter.holder.BaseViewHolder
import com.syvonix.finochat.conversation.adapter.holder.CategoryViewHolder
import com.syvonix.finochat.conversation.adapter.holder.InviteSummaryViewHolder
import com.syvonix.finochat.conversation.model.BaseModel
import com.syvonix.finochat.services.ServiceFactory
import org.gallarel.androidsdk.MXSession

class InvitedConversationsAdapter(val context: Context): EmptyImplConversationsAdapter(), InviteSummaryViewHolder.EventCallback {
    private val models = mutableListOf<BaseModel>()
    private val holderHelper: HolderHelper
    private var callback: AbstractConversationsAdapter.EventCallback? = null

    init {
        // The session is read once here, and the non-null assertion throws if no current session
        // exists when the adapter is created.
        holderHelper = HolderHelper(context, ServiceFactory.getInstance().sessionManager.currentSession!!).apply {
            // Because view type 0 is also the helper's fallback for unknown model types, those
            // models render as invite summaries here.
            registerContentType(HolderHelper.VIEW_TYPE_SUMMARY, holder = { view, context, session ->
                InviteSummaryViewHolder(view, context, session)
            }, layout = R.layout.fc_item_invite_summary)

            registerContentType(HolderHelper.VIEW_TYPE_CATEGORY, holder = { view, context, session ->
                CategoryViewHolder(view, context, session)
            }, layout = R.layout.fc_item_category)
        }
    }

    override fun getItemCount(): Int {
        return models.size
    }

    override fun getItemViewType(position: Int): Int {
        return holderHelper.getViewType(models[position])
    }

    /**
     * Events are passed on only after setEventCallback has been called, and until then they are
     * dropped without notice.
     */
    override fun onAcceptInvitation(session: MXSession, roomId: String?, inviterId: String?, isDirect: Boolean?) {
        callback?.onAcceptInvitation(session, roomId, inviterId, isDirect)
    }

    override fun onRejectInvitation(session: MXSession, roomId: String?, inviterId: String?, isDirect: Boolean?) {
        callback?.onRejectInvitation(session, roomId, inviterId, isDirect)
    }

    override fun setEventCallback(callback: AbstractConversationsAdapter.EventCallback) {
        this.callback = callback
    }

    override fun setData(datas: List<BaseModel>) {
        // The list is cleared and refilled with the given elements, so models later added to the
        // caller's list are not shown until setData is called again.
        models.clear()
        models.addAll(datas)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holderHelper.bind(holder, models[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder =  holderHelper.getHolder(parent, viewType)

        // Only invite holders are wired to this adapter, because category holders raise no accept
        // or reject events.
        if (holder is InviteSummaryViewHolder) {
            holder.setEventCallback(this)
        }

        return holder
    }
}
