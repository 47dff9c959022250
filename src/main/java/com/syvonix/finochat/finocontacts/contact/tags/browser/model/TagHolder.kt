/*
 * Binds one tag row and wires its gestures. onBind writes a title and a preview of up to eight
 * member remarks, a tap opens the tag in TagManagerActivity, and a long press opens an edit/delete
 * popup at the finger position. The touch listener records the press point in point, which the
 * long-click handler converts to window coordinates, so the touch must arrive before the long
 * click.
 */
package com.syvonix.finochat.finocontacts.contact.tags.browser.model

import android.graphics.PointF
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.rest.contactsApi
import com.syvonix.finochat.finocontacts.contact.tags.manager.views.TagManagerActivity
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.services.ServiceFactory

class TagHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var name: TextView = itemView.findViewById(R.id.name)
    private var summary: TextView = itemView.findViewById(R.id.summary)
    /**
     * Last press position, relative to itemView after ACTION_DOWN and shifted to window
     * coordinates during a long click.
     */
    val point = PointF()

    fun onBind(activity: BaseActivity, tag: TagResult) {
        // Title built from the tag name (empty when null) and member count (0 when result is
        // null).
        name.text = activity.getString(
            R.string.finocontacts_tag_holder_tag_name,
            tag.tag ?: "",
            tag.result?.size ?: 0
        )

        // Cleared before appending because holders are recycled and would otherwise keep a
        // previous tag's text.
        summary.text = ""
        // Each of the first eight members adds its trimmed remark and a space, and a null result
        // list leaves the summary empty.
        tag.result?.take(8)?.forEach {
            summary.append("${it.remark?.trim()} ")
        }

        itemView.setOnClickListener {
            TagManagerActivity.startEditForResult(
                activity,
                tag.tag ?: "",
                tag.result,
                512
            )
        }

        itemView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    point.set(event.x, event.y)
                }
                // Returning false leaves the event unconsumed, so click and long-click detection
                // still run.
                return false
            }
        })

        itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                val xy = IntArray(2)
                itemView.getLocationInWindow(xy)
                // The stored point is item-relative, so adding the item's window position gives
                // window coordinates, e.g. touch (10,20) on an item at (0,300) becomes (10,320).
                point.offset(xy[0].toFloat(), xy[1].toFloat())

                // Zero-size anchor placed at the touch point so the popup opens where pressed
                val tmpView = View(activity)
                val root = activity.findViewById<ViewGroup>(android.R.id.content)
                tmpView.layoutParams = ViewGroup.LayoutParams(0, 0)
                root.addView(tmpView)
                val rootXY = IntArray(2)
                root.getLocationInWindow(rootXY)
                // Subtracting the content root's window position puts the point in the root's own
                // coordinates, where tmpView's x and y apply.
                tmpView.x = point.x - rootXY[0]
                tmpView.y = point.y - rootXY[1]
                val popup = PopupMenu(activity, tmpView, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
                popup.setOnDismissListener(object : PopupMenu.OnDismissListener {
                    override fun onDismiss(popupMenu: PopupMenu) {
                        // Removes the temporary anchor so that repeated long presses don't pile
                        // views up in the content root.
                        root.removeView(tmpView)
                    }
                })
                popup.menuInflater.inflate(R.menu.menu_tags, popup.menu)
                popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        when (item.itemId) {
                            R.id.tags_edit -> {
                                TagManagerActivity.startEditForResult(
                                    activity,
                                    tag.tag ?: "",
                                    tag.result,
                                    512
                                )
                            }
                            R.id.tags_delete -> {
                                // Nothing is sent when the tag has no name.
                                tag.tag?.let { tagName ->
                                    contactsApi.deleteTag(
                                        ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUserId,
                                        tagName
                                    ).asyncIO().subscribe(
                                        {
                                            val code = it.code()
                                            // Any status outside 200–299 is a failure, and only
                                            // success calls onRefresh, and only when the activity
                                            // implements TagsBrowserCallback.
                                            if (code !in 200..299) {
                                                Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show()
                                            } else {
                                                Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show()
                                                if(activity is TagsBrowserCallback) {
                                                    activity.onRefresh()
                                                }
                                            }
                                        },
                                        {
                                            // The subscription's error path shows the same toast
                                            // text as a non-2xx response.
                                            Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show()
                                        }
                                    )
                                }
                            }
                        }
                        // Every menu click is reported as handled, including IDs matched by
                        // neither branch.
                        return true
                    }

                })

                popup.show()
                // Consuming the long click stops the plain click listener from also firing.
                return true
            }
        })
    }
}
