/*
 * Shows which room members have and have not read one chat message. The activity takes the room,
 * event and sender ids from its intent and loads the event's receipts from the current session's
 * store. It treats joined members without a receipt as the unread list, then hands both lists to a
 * two-page pager: page 0 is unread and page 1 is read. The adapter builds each page when it is
 * needed and resolves display names through mRoomState, so onCreate must set that field before any
 * page binds.
 */
package com.syvonix.finochatmessage.chat.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.text.formatDate
import com.syvonix.finochat.components.view.emptyLayout
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.matrix.isBot
import com.syvonix.finochat.repository.matrix.isMe
import com.syvonix.finochat.services.IFriendInfoManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.google.android.material.tabs.TabLayout

import org.gallarel.androidsdk.data.RoomState
import org.gallarel.androidsdk.rest.model.ReceiptData

class ReadReceiptActivity : BaseActivity() {

    /**
     * Room state of the viewed room, looked up through safe calls, so it is null when there is no
     * session or room; onCreate then dereferences it with !!, and item binding reads member names
     * from it.
     */
    private var mRoomState: RoomState? = null

    companion object {
        const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"
        const val EXTRA_SENDER_ID = "EXTRA_SENDER_ID"
        const val EXTRA_EVENT_ID = "EXTRA_EVENT_ID"

        fun start(context: Context, roomId: String, eventId: String, senderId: String) {
            context.startActivity(
                Intent(context, ReadReceiptActivity::class.java)
                    .putExtra(EXTRA_ROOM_ID, roomId)
                    .putExtra(EXTRA_SENDER_ID, senderId)
                    .putExtra(EXTRA_EVENT_ID, eventId)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_receipt)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val roomId = intent.getStringExtra(EXTRA_ROOM_ID)
        val eventId = intent.getStringExtra(EXTRA_EVENT_ID)
        val senderId = intent.getStringExtra(EXTRA_SENDER_ID)

        mRoomState = ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler
            ?.getRoom(roomId)?.state

        val now = System.currentTimeMillis()
        // Receipts for this event, leaving out the sender's own receipt and any bot's receipt;
        // unlike the lookup above, this asserts a current session exists.
        val reads = ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler
            .getStore().getEventReceipts(roomId, eventId, false, true)
            .filter { it.userId != senderId && !isBot(it.userId) }
        // Ids that already have a receipt, checked per member below to build the unread side.
        val readIds = reads.map { it.userId }

        // Joined members other than self, the sender and bots who have no receipt yet
        val members = mRoomState!!.getMembers()
            .filter {
                // Each unread entry is a ReceiptData built here and stamped with the same now, so
                // its timestamp is not a real read time; page 0 hides the date for that reason.
                it.membership == "join"
                        && !isMe(it.userId)
                        && it.userId != senderId
                        && !isBot(it.userId)
                        && !readIds.contains(it.userId)
            }
            .map { ReceiptData(it.userId, eventId, now) }

        findViewById<TabLayout>(R.id.tab).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))
        findViewById<ViewPager>(R.id.view_pager).adapter =
            ReceiptPagerAdapter(reads.toList(), members)

        // With no unread members, for example when all three joined others have read the message,
        // the pager opens on the read page (index 1) instead of an empty unread page.
        if (members.isEmpty()) {
            findViewById<ViewPager>(R.id.view_pager).setCurrentItem(1, true)
        }
    }


    inner class ReceiptPagerAdapter(
        private val read: List<ReceiptData>,
        private val unRead: List<ReceiptData>
    ) : PagerAdapter() {

        /**
         * Each page's key object is the very view that instantiateItem returns, so identity is
         * enough to match them.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return 2
        }

        /**
         * The key is the page view itself, so it can be cast back and detached.
         */
        override fun destroyItem(container: ViewGroup, position: Int, data: Any) {
            container.removeView(data as View)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Tab titles carry the list sizes, so with 2 unread and 5 read the tabs show counts 2
            // and 5.
            return if (position == 0) "未读(${unRead.size})" else "已读(${read.size})"
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val list = when (position) {
                0 -> unRead
                else -> read
            }

            // An empty list gets a placeholder view instead of an empty RecyclerView.
            val view = if (list.isNotEmpty()) {
                RecyclerView(container.context).apply {

                    layoutManager = LinearLayoutManager(context)
                    addItemDecoration(dividerItemDecoration(context))

                    adapter = BaseAdapter<ReceiptData>().apply {
                        item(layoutId = R.layout.item_read_receipt, onBind = { data, _ -> val holder = this
                            holder.itemView.apply {
                                val avatar = findViewById<ImageView>(R.id.avatar)
                                ImageLoaders.userAvatarLoader().loadByUserId(avatar.context, data.userId, avatar)

                                findViewById<TextView>(R.id.username).text =
                                    mRoomState?.getMemberName(data.userId)

                                findViewById<TextView>(R.id.date).apply {
                                    // Dates show only on the read page (position 1), because
                                    // unread entries carry the synthetic time from onCreate.
                                    visibility = if (position == 1) View.VISIBLE else View.GONE
                                }

                                findViewById<TextView>(R.id.date).text =
                                    formatDate(
                                        data.originServerTs,
                                        showYesterday = true,
                                        onlyIfOtherYear = true
                                    )
                            }

                        }, onClick = { data, _ ->
                            ARouter.getInstance().navigation(IFriendInfoManager::class.java)
                                .toActivity(context, data.userId)
                        })

                        // Data is set after the row layout is registered with item, so rows bind
                        // with that layout.
                        setData(list)
                    }
                }

            } else {
                // The message is the reverse of the page: an empty unread page reports that all
                // members have read, and an empty read page reports that none have.
                emptyLayout(
                    container.context,
                    R.drawable.sdk_blank_ic_unread,
                    "全部成员${if (position == 0) "已读" else "未读"}"
                )
            }

            // The added view is also the key returned to the pager, which later passes it to
            // isViewFromObject and destroyItem.
            container.addView(view)
            return view
        }
    }
}
