/*
 * Shows one ProfileItem in a list row and sets what touching the row does. onBind writes the
 * item's name and value into the title and content views, then setEvent picks one of two
 * behaviours: a department row with a non-empty param shows the enter arrow and opens the
 * organization page on click, while any other row hides the arrow and offers a copy popup on long
 * press.
 */
package com.syvonix.finochat.mine.model

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.mine.R
import com.syvonix.utility.utils.copyToClipboard
import org.jetbrains.anko.dip

class ProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Views are looked up once when the holder is created and reused for every item bound into it.
     */
    private val mTitle = itemView.findViewById<TextView>(R.id.tv_title)
    private val mContent = itemView.findViewById<TextView>(R.id.tv_content)
    private val mEnter = itemView.findViewById<ImageView>(R.id.iv_qr_enter)

    private val mCallString = itemView.resources.getString(R.string.call)
    private val mHotLine = itemView.resources.getString(R.string.hotline)

    private val mContext: Context = itemView.context

    /**
     * Shows a focusable popup below the anchor view whose single action dismisses the popup and
     * then copies value.
     */
    private fun copyToClipboard(value: String, view: View) {
        view.context.let {
            val customMenu =
                    LayoutInflater.from(it).inflate(R.layout.finomine_menu_copy_mail, null)
            val content = customMenu.findViewById<TextView>(R.id.content)
            content.text = view.resources.getString(R.string.copy)
            val popupWindow = PopupWindow(customMenu, WRAP_CONTENT, WRAP_CONTENT, true)
            popupWindow.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            popupWindow.isOutsideTouchable = true
            customMenu.setOnClickListener {
                popupWindow.dismiss()
                // With two arguments this call resolves to the imported utility copyToClipboard,
                // not to this private method, so it does not recurse.
                copyToClipboard(mContext, value)
            }
            // The x offset is 40 dp converted to pixels, for example 80 px at density 2.0.
            popupWindow.showAsDropDown(view, mContext.dip(40), 0, Gravity.CENTER_HORIZONTAL)
        }
    }

    /**
     * Holders are recycled, so both listeners and the arrow's visibility are set on every bind,
     * replacing whatever the previous item left.
     */
    private fun setEvent(item: ProfileItem) {
        itemView.setOnClickListener(null)
        itemView.setOnLongClickListener {
            copyToClipboard(item.value, itemView)
            return@setOnLongClickListener false
        }
        // A department entry with an id opens the organization page instead of offering copy
        if (item.name == mContext.getString(R.string.department) && !TextUtils.isEmpty(item.param)) {
            mEnter.visibility = View.VISIBLE
            itemView.setOnLongClickListener(null)
            itemView.setOnClickListener {
                // Extras carry the item's type, its param as the id and its value as the name.
                val postcard = ARouter.getInstance().build("/finocontacts/OrganizationActivity")
                postcard.withString("EXTRA_TYPE", item.type)
                postcard.withString("EXTRA_ID", item.param)
                postcard.withString("EXTRA_NAME", item.value)
                postcard.navigation(itemView.context)
            }
        } else {
            // INVISIBLE rather than GONE, so the arrow keeps its space in the row.
            mEnter.visibility = View.INVISIBLE
            itemView.setOnClickListener(null)
            itemView.setOnLongClickListener {
                copyToClipboard(item.value, itemView)
                return@setOnLongClickListener false
            }
        }
    }

    fun onBind(item: ProfileItem?) {
        // A null item returns early, leaving the row's earlier text and listeners unchanged.
        if (item == null) return
        mTitle.text = item.name
        mContent.text = item.value
        setEvent(item)
    }

}
