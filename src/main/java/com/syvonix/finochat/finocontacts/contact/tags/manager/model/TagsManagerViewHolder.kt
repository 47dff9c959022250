/*
 * Binds one tag-member row: header letter, display name, avatar and bottom divider, plus a
 * long-press menu for removing the member. A touch listener records where the finger went down.
 * The long-click handler turns that point into content-view coordinates and opens a PopupMenu
 * anchored to a zero-size view placed there. Choosing an item hands the wrapper to the activity
 * when it implements OnItemRemoveListener.
 */
package com.syvonix.finochat.finocontacts.contact.tags.manager.model

import android.app.Activity
import android.graphics.PointF
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.image.loader.ImageLoaders

class TagsManagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val name: TextView = itemView.findViewById(R.id.tv_name)
    private val avatar: ImageView = itemView.findViewById(R.id.iv_avatar)
    private val catalog: TextView = itemView.findViewById(R.id.tv_catalog)
    private val dividerBottom: View = itemView.findViewById(R.id.divider_bottom)
    /**
     * Press point shared by the touch and long-click listeners: row-relative after ACTION_DOWN,
     * content-view relative once the long click converts it.
     */
    internal val mPosPoint = PointF()
    internal val mLocation = IntArray(2)

    fun onBind(
        wrapper: FriendWrapper,
        catalogVisible: Boolean,
        isBottomDividerVisible: Boolean,
        activity: Activity
    ) {
        val fcid = wrapper.tagUser.toFcid
        val remark = wrapper.tagUser.remark
        if (catalogVisible) {
            catalog.visibility = View.VISIBLE
            catalog.text = wrapper.firstLetter
        } else {
            catalog.visibility = View.GONE
        }
        name.text = RemarkManager.globalDisplayName(fcid ?: "", remark)
        ImageLoaders.userAvatarLoader().loadByUserId(itemView.context, fcid, avatar)
        dividerBottom.visibility = if (isBottomDividerVisible) View.VISIBLE else View.GONE
        // Listeners are replaced on every bind, so a recycled holder's handlers capture the
        // current wrapper.
        itemView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    mPosPoint.set(event.x, event.y)
                }
                // Returning false leaves the event unconsumed, so the view still detects the long
                // click.
                return false
            }
        })
        itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // Adds the row's position within the content view, turning the row-relative press
                // point into content view coordinates for the anchor.
                itemView.getLocationInWindow(mLocation)
                mPosPoint.offset(mLocation[0].toFloat(), mLocation[1].toFloat())
                activity.findViewById<View>(android.R.id.content).getLocationInWindow(mLocation)
                mPosPoint.offset(-mLocation[0].toFloat(), -mLocation[1].toFloat())
                // A press at (30, 20) in a row at window (0, 400), with content at (0, 80), puts
                // the anchor at (30, 340).
                val popupMenu = createPopupMenu(activity)

                popupMenu.menuInflater.inflate(
                    R.menu.finocontacts_edit_tag_delete_item,
                    popupMenu.menu
                )
                popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    // Whatever item is chosen, the wrapper goes to the activity for removal, and
                    // nothing happens if the activity lacks OnItemRemoveListener.
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        if (activity is OnItemRemoveListener) {
                            (activity as OnItemRemoveListener).onRemove(wrapper)
                        }
                        return true
                    }
                })
                popupMenu.show()
                return true
            }
        })
    }

    /**
     * Expects mPosPoint to be in content-view coordinates already, and adds a 0x0 view to the
     * content view at that point as the popup anchor.
     */
    internal fun createPopupMenu(activity: Activity): PopupMenu {
        val view = View(activity)
        val decorView = activity.findViewById<ViewGroup>(android.R.id.content)
        val lp = ViewGroup.LayoutParams(0, 0)
        view.layoutParams = lp
        decorView.addView(view)
        view.x = mPosPoint.x
        view.y = mPosPoint.y
        val popupMenu = PopupMenu(activity, view, Gravity.CENTER)

        // Removing the anchor on dismiss stops each long press from leaving another empty view
        // behind.
        popupMenu.setOnDismissListener(object : PopupMenu.OnDismissListener {
            override fun onDismiss(menu: PopupMenu?) {
                decorView.removeView(view)
            }
        })
        return popupMenu
    }


    interface OnItemRemoveListener {
        fun onRemove(friendWrapper: FriendWrapper)
    }
}
