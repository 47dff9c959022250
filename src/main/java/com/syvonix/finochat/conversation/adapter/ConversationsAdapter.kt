/*
 * Adapter for a RecyclerView list of conversations, with header rows (network error, bind prompt,
 * search) above the conversation rows. A position below `headerModels.size` maps to a header, and
 * anything higher maps into `models` after subtracting that size. `HolderHelper` turns each model
 * into a view type, builds the matching holder and binds it. Events from summary holders pass
 * through this adapter to the outside `callback`. Binding any row also starts a QQ bind-state
 * request, whose reply adds or removes the bind header.
 */
package com.syvonix.finochat.conversation.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.syvonix.finochat.conversation.R
import com.syvonix.finochat.conversation.adapter.holder.BaseViewHolder
import com.syvonix.finochat.conversation.adapter.holder.BindViewHolder
import com.syvonix.finochat.conversation.adapter.holder.CategoryViewHolder
import com.syvonix.finochat.conversation.adapter.holder.CustomSummaryViewHolder
import com.syvonix.finochat.conversation.adapter.holder.NetworkViewHolder
import com.syvonix.finochat.conversation.adapter.holder.SearchViewHolder
import com.syvonix.finochat.conversation.adapter.holder.SummaryViewHolder
import com.syvonix.finochat.conversation.model.BaseModel
import com.syvonix.finochat.conversation.model.BindModel
import com.syvonix.finochat.conversation.model.NetworkModel
import com.syvonix.finochat.conversation.model.SearchModel
import com.syvonix.finochat.conversation.model.SummaryModel
import com.syvonix.finochat.model.contact.profile.QQState
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochat.services.ServiceFactory
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.data.Room
import org.gallarel.androidsdk.data.RoomSummary

class ConversationsAdapter(context: Context, private val mSession: MXSession)
    : AbstractConversationsAdapter<BaseViewHolder>(),
        SummaryViewHolder.EventCallback {
    /**
     * Target for forwarded holder events; while it is null, those events are dropped.
     */
    private var callback: EventCallback? = null

    private val store = mSession.dataHandler?.store
    /**
     * Maps each view-type number to a holder factory and layout; types 0 and 3 share the summary
     * layout but use different holders.
     */
    private val holderHelper = HolderHelper(context, mSession).apply {
        registerContentType(0, { view, ctx, session ->
            SummaryViewHolder(view, ctx, session)
        }, R.layout.fc_item_summary)
        registerContentType(1, { view, ctx, session ->
            NetworkViewHolder(view, ctx, session)
        }, R.layout.fc_item_network_error)
        registerContentType(5, { view, ctx, session ->
            BindViewHolder(view, ctx, session)
        }, R.layout.fc_item_bind)
        registerContentType(2, { view, ctx, session ->
            CategoryViewHolder(view, ctx, session)
        }, R.layout.fc_item_category)
        registerContentType(3, { view, ctx, session ->
            CustomSummaryViewHolder(view, ctx, session)
        }, R.layout.fc_item_summary)
        registerContentType(4, { view, ctx, session ->
            SearchViewHolder(view, ctx, session)
        }, R.layout.fc_item_search)
    }
    /**
     * Always placed before `models`, so inserting or removing a header shifts every conversation
     * row by one.
     */
    private val headerModels = ArrayList<BaseModel>()

    private var models = ArrayList<BaseModel>()


    override fun getItemCount(): Int {
        return headerModels.size + models.size
    }

    /**
     * The id is just the position, so a row's id changes whenever a header is added or removed
     * above it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * With 2 headers, position 1 reads `headerModels[1]` and position 5 reads `models[3]`.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < headerModels.size) {
            holderHelper.getViewType(headerModels[position])
        } else {
            holderHelper.getViewType(models[position - headerModels.size])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder = holderHelper.getHolder(parent, viewType)
        // Only summary holders get this adapter as their event callback, which is how the popup
        // and invitation methods below are reached.
        if (holder is SummaryViewHolder) {
            holder.setEventCallback(this)
        }
        return holder
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (position < headerModels.size) {
            holderHelper.bind(holder, headerModels[position])
        } else {
            holderHelper.bind(holder, models[position - headerModels.size])
        }
        // This runs on every bind, so each bound row starts its own bind-state request.
        getQQBindState()
    }

    // Shows or hides the bind header depending on the bind state of the stored QQ account.
    private fun getQQBindState() {
        val qqStateJson = ServiceFactory.getInstance().sessionManager.applicationContext
                .getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
                .getString("pref_qq_state", "")
        // Gson gives null for an empty string, so with nothing stored the `let` below is skipped
        // and no request is made.
        val qqState = Gson().fromJson(qqStateJson, QQState::class.java)
        qqState?.let {
            // The request runs on the IO scheduler, and the reply comes back on the main thread
            // because it changes `headerModels` and notifies the list.
            RetrofitUtil.apiService().getQQBindState(qqState.qq).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        // State 0 shows the bind header; any other state removes it. Errors go to
                        // the empty consumer and change nothing.
                        if (it.state == 0) {
                            showBind()
                        } else {
                            hideBind()
                        }

                    }, Consumer { })
        }

    }

    override fun setData(models: List<BaseModel>) {
        val oldSize = this.models.size
        this.models.clear()
        this.models.addAll(models)
        // An empty list or a size change needs a full refresh. Otherwise the changed range starts
        // after the headers.
        if (models.isEmpty() || models.size != oldSize) {
            notifyDataSetChanged()
        } else {
            // With 2 headers and an unchanged size of 10, rows 2 through 11 are refreshed.
            notifyItemRangeChanged(headerModels.size, models.size)
        }
    }

    override fun setEventCallback(callback: EventCallback) {
        this.callback = callback
    }

    override fun showNetworkError() {
        // Keeps at most one network header. It is put at the top, so it sits above a bind header
        // added earlier.
        if (headerModels.none { it is NetworkModel }) {
            headerModels.add(0, NetworkModel(""))
            this.notifyItemInserted(0)
        }
    }

    fun showBind() {
        // Also goes to position 0, so whichever of the bind and network headers was added last
        // ends up first.
        if (headerModels.none { it is BindModel }) {
            headerModels.add(0, BindModel(""))
            this.notifyItemInserted(0)
        }
    }

    fun hideBind() {
        val index = headerModels.indexOfFirst { it is BindModel }
        if (index >= 0) {
            headerModels.removeAt(index)
            // The header index is also the adapter position, because headers fill the first
            // positions.
            this.notifyItemRemoved(index)
        }
    }

    override fun hideNetworkError() {
        val index = headerModels.indexOfFirst { it is NetworkModel }
        if (index >= 0) {
            headerModels.removeAt(index)
            this.notifyItemRemoved(index)
        }
    }

    fun showSearch() {
        if (headerModels.none { it is SearchModel }) {
            val index = if (headerModels.isEmpty()) {
                0
            } else {
                // This puts search before the last header rather than after it: [Network, Bind]
                // becomes [Network, Search, Bind].
                headerModels.lastIndex
            }
            headerModels.add(index, SearchModel())
            this.notifyItemInserted(index)
        }
    }

    fun getSummaries(): ArrayList<RoomSummary>? {
        // Keeps only summary rows, in list order, and skips other model types.
        return models.filterIsInstance<SummaryModel>().map {
            it.summary
        }.toCollection(ArrayList(models.size))
    }

    /**
     * These forwarding methods do nothing until `setEventCallback` has been called.
     */
    override fun displayPopupMenu(room: Room, summary: RoomSummary, anchorView: View, isPinned: Boolean) {
        callback?.displayPopupMenu(room, summary, anchorView, isPinned)
    }

    override fun onAcceptInvitation(session: MXSession,
                                    roomId: String?,
                                    roomAlias: String?,
                                    isDirect: Boolean?) {
        callback?.onAcceptInvitation(session, roomId, roomAlias, isDirect)
    }

    override fun onRejectInvitation(session: MXSession,
                                    roomId: String?,
                                    roomAlias: String?,
                                    isDirect: Boolean?) {
        callback?.onRejectInvitation(session, roomId, roomAlias, isDirect)

    }
}
