/*
 * Lets the user pick members from group chats and hands the picks back to the caller. On create it
 * reads any earlier selection from the intent and sets up the list. It then loads the current
 * session's rooms on a background thread, keeping only joined group rooms that are not archived,
 * and sorts them by display name with HanZiComparator. Tapping a row opens
 * ChatMemberSelectorActivity with that room's earlier picks. The result is stored in
 * selectedChatMembers under the room id, and the row's count is updated. Going back, by the
 * toolbar home button or the system key, returns the whole map as RESULT_OK.
 */
package com.syvonix.finochat.netdisk.select.chat

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.utils.HanZiComparator
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.bindToLifecycleSafely
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.select.chat.bean.ChatsModel
import com.syvonix.finochat.netdisk.select.chat.bean.MembersModel
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.RoomSummaryUtils
import com.syvonix.finochat.repository.matrix.RoomUtils
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.widget.SpaceItemDecoration

import io.reactivex.Single

import kotlinx.android.synthetic.main.fc_activity_chats.*

import org.jetbrains.anko.dip
import org.gallarel.androidsdk.util.Log

class ChatsActivity : BaseActivity() {

    /**
     * Maps room id to chosen members. initIntent replaces it with the caller's cache,
     * onActivityResult fills it in, and onBackPressed sends it back.
     */
    private var selectedChatMembers = ChatsModel(hashMapOf())

    companion object {
        private const val TAG = "ChatsActivity"
        const val EXTRA_RESULT_CHAT_MEMBERS_MODEL = "EXTRA_RESULT_CHAT_MEMBERS_MODEL"
        private const val EXTRA_CHAT_MEMBERS_CACHE = "EXTRA_GROUP_CACHE"
        private const val REQ_CODE_CHOOSE_MEMBERS = 1
        // A null model leaves the empty default selection in place, since initIntent only replaces
        // it when a parcelable is found.
        fun startForResult(activity: Activity, chatMembersModel: ChatsModel?, requestCode: Int) {
            activity.startActivityForResult(
                Intent(activity, ChatsActivity::class.java).putExtra(
                    EXTRA_CHAT_MEMBERS_CACHE,
                    chatMembersModel
                ), requestCode
            )
        }
    }

    /**
     * selectedCount is mutable because onActivityResult updates it in place. totalCount is fixed
     * at load time from the room's active members.
     */
    data class DataModel(
        val roomId: String,
        val displayName: String,
        var selectedCount: Int,
        val totalCount: Int
    )

    /**
     * Backing list handed to the adapter. loadChats refills it and onActivityResult walks it by
     * index, so its order matches the rows.
     */
    private var chats = ArrayList<DataModel>()
    private lateinit var chatsAdapter: BaseAdapter<DataModel>
    private fun initChatsRecyclerView() {
        rvChats.run {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(SpaceItemDecoration(context.dip(6)))
            chatsAdapter = BaseAdapter<DataModel>().apply {
                class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                    val image: ImageView = itemView.findViewById<ImageView>(R.id.ivImage)!!
                    val title: TextView = itemView.findViewById<TextView>(R.id.tvTitle)!!
                }
                // A click passes the room id, the session's own user id and that room's earlier
                // ids, which are null when nothing was picked yet.
                item(R.layout.fc_item_group_file,
                    ::ItemHolder,
                    { member, _ ->
                        val holder = this
                        val image = holder.image
                        // If there is no session, or it no longer knows the room, no avatar load
                        // is started for this row.
                        ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler
                            ?.getRoom(member.roomId)?.let { room ->
                                ImageLoaders.roomAvatarLoader().load(image.context,
                                    ServiceFactory.getInstance().sessionManager.currentSession!!, room, image)
                            }
                        // The title shows the name with selected and total counts. For example, 2
                        // of 10 members chosen formats the ratio string with 2 and 10.
                        holder.title.text = getString(
                            R.string.fc_text_with_integer_ratio,
                            member.displayName,
                            member.selectedCount,
                            member.totalCount
                        )
                        // Rows with at least one pick get the highlight colour, and all others are
                        // black.
                        if (member.selectedCount > 0) {
                            holder.title.setTextColor(
                                ContextCompat.getColor(this@ChatsActivity, R.color.color_4285f4))
                        } else {
                            holder.title.setTextColor(
                                ContextCompat.getColor(this@ChatsActivity, R.color.color_000000))
                        }
                    },
                    onClick = { item, _ ->
                        ChatMemberSelectorActivity.startForResult(this@ChatsActivity,
                            item.roomId, ServiceFactory.getInstance().sessionManager.currentSession?.myUserId,
                            selectedChatMembers.map[item.roomId]?.ids, REQ_CODE_CHOOSE_MEMBERS)
                    })
            }
            adapter = chatsAdapter
        }
    }

    private fun initIntent() {
        // Restores an earlier selection when the screen is reopened, so the row counts start from
        // it.
        intent.getParcelableExtra<ChatsModel>(EXTRA_CHAT_MEMBERS_CACHE)
            ?.let { selectedChatMembers = it }
    }

    @SuppressLint("CheckResult")
    private fun loadChats() {
        // The room lookups, filtering and sorting run inside fromCallable, so asyncIO keeps them
        // off the main thread. bindToLifecycleSafely ties the subscription to this activity.
        Single.fromCallable {
            (ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.store?.summaries
                ?: emptyList())
                .map {
                    ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.getRoom(
                        it.roomId)
                }
                .filter {
                    // Drops summaries whose room can't be found, invites, direct rooms and
                    // archived rooms.
                    it != null && !it.isInvited && !RoomSummaryUtils.isDirectRoom(it, null) && it.state?.archive != true
                }
                .map {
                    // The starting count is the size of the cached selection for this room, or 0
                    // when the room has no entry.
                    DataModel(it!!.roomId,
                        RoomUtils.getRoomDisplayName(ServiceFactory.getInstance().sessionManager.applicationContext,
                            ServiceFactory.getInstance().sessionManager.currentSession, it),
                        selectedChatMembers.map[it.roomId]?.ids?.size
                            ?: 0, it.activeMembers.size)
                }
                .sortedWith(compareBy(HanZiComparator()) { it.displayName })
        }.bindToLifecycleSafely(this).asyncIO().subscribe({
            // Clearing and refilling keeps the same list instance that the adapter and
            // onActivityResult use.
            chats.run {
                clear()
                addAll(it)
            }
            chatsAdapter.setData(chats)
        }, {
            // On failure the list keeps its previous contents and the error is only logged.
            Log.e(TAG, it.localizedMessage)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result or one with no data leaves the selection unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (data == null) {
            return
        }
        when (requestCode) {
            REQ_CODE_CHOOSE_MEMBERS -> {
                val roomId = data.getStringExtra("RESULT_ROOM_ID")
                data.getParcelableExtra<MembersModel>("RESULT_SELECTED_MEMBERS")
                    ?.let { membersModel ->
                        selectedChatMembers.map[roomId] = membersModel
                        chats.forEachIndexed { index, dataModel ->
                            if (dataModel.roomId == roomId) {
                                dataModel.selectedCount = membersModel.ids.size
                            }
                            // notifyItemChanged runs for every index in the loop, so all rows
                            // rebind, not only the matching one.
                            chatsAdapter.notifyItemChanged(index)
                        }
                    }
            }
            else -> Unit
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            //back
            android.R.id.home -> onBackPressed()
            else -> Unit
        }
        // Returns true for every item, including ones not handled above.
        return true
    }

    override fun onBackPressed() {
        // Always answers RESULT_OK with the full map, even if nothing changed, so the caller gets
        // the current state each time.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT_CHAT_MEMBERS_MODEL, selectedChatMembers))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_chats)
        initToolBar(toolbar)
        // initIntent must run before loadChats because the initial counts read
        // selectedChatMembers. initChatsRecyclerView must create the lateinit chatsAdapter before
        // the load callback calls setData.
        initIntent()
        initChatsRecyclerView()
        loadChats()
    }

}
