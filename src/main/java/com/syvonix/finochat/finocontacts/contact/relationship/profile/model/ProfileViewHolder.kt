/*
 * Binds one ProfileItem to a row. onBind writes the title and value, resets the arrow and text
 * colour, and then setEvent picks icons and click actions by comparing the item's name with
 * resource strings for mail, hotline, call and department. Mail rows and rows with any other name
 * copy the value on long press through a popup. Hotline and call rows whose value starts with a
 * digit also open the dialer on tap. Department rows with a non-empty param open
 * OrganizationActivity and finish the current activity.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.profile.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationActivity
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.copyToClipboard

import org.jetbrains.anko.dip

class ProfileViewHolder(private val mActivity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val mTitle: TextView = itemView.findViewById(R.id.tv_title)
    private val mContent: TextView = itemView.findViewById(R.id.tv_content)
    private val enterIcon: ImageView = itemView.findViewById(R.id.iv_enter)
    private val typeIcon: ImageView = itemView.findViewById(R.id.iv_type)
    private val mCallString = itemView.resources.getString(R.string.call)
    private val mHotLine = itemView.resources.getString(R.string.hotline)
    private val mDepartmentString = itemView.resources.getString(R.string.department)
    private val mMail = itemView.resources.getString(R.string.mail)

    private val mContext: Context = itemView.context
    private val mColor333333 = ContextCompat.getColor(mContext, R.color.color_333333)

    /**
     * Shows a small popup beside the view offering to copy; tapping it dismisses the popup and
     * copies the value through the context's copyToClipboard extension.
     */
    private fun copyToClipboard(value: String, view: View) {
        val contentView = LayoutInflater.from(view.context).inflate(R.layout.finocontacts_menu_copy_mail, null)
        val textView = contentView.findViewById<TextView>(R.id.content)
        textView.text = view.resources.getString(R.string.copy)
        // The popup is focusable, with a transparent background and outside-touch dismissal, so a
        // tap elsewhere closes it.
        val window = PopupWindow(contentView, WRAP_CONTENT, WRAP_CONTENT, true)
        window.setBackgroundDrawable(ColorDrawable(0))
        window.isOutsideTouchable = true

        contentView.setOnClickListener {
            window.dismiss()
            mContext.copyToClipboard(value)
        }

        window.showAsDropDown(view, mContext.dip(40), 0, Gravity.CENTER)
    }

    /**
     * Holders are reused, so each branch sets or clears listeners; the hotline, call and
     * department branches leave earlier listeners in place when their inner check fails.
     */
    private fun setEvent(item: ProfileItem) {
        enterIcon.visibility = View.GONE
        typeIcon.visibility = View.GONE

        if (item.name == mMail) {
            typeIcon.visibility = View.VISIBLE
            typeIcon.setImageResource(R.drawable.sdk_ic_mail)
            itemView.setOnClickListener(null)

            itemView.setOnLongClickListener {
                copyToClipboard(item.value, itemView)
                // Returning false marks the long press as not consumed.
                false
            }
        } else if (item.name == mHotLine) {
            // An empty value makes value[0] throw; a value that starts with a non-digit skips the
            // dialer wiring and keeps the default colour and hidden icon.
            if (Character.isDigit(item.value[0])) {
                mContent.setTextColor(mContext.attrColor(R.attr.TP_color_normal))
                typeIcon.visibility = View.VISIBLE
                typeIcon.setImageResource(R.drawable.sdk_ic_tel)

                itemView.setOnLongClickListener {
                    copyToClipboard(item.value, itemView)
                    false
                }
                itemView.setOnClickListener {
                    // Builds a tel: URI so that ACTION_DIAL opens the dialer prefilled rather than
                    // placing the call.
                    val data = Uri.parse("tel:" + item.value)
                    val intent = Intent(Intent.ACTION_DIAL, data)
                    mContext.startActivity(intent)
                }
            }
        } else if (item.name == mCallString) {
            if (Character.isDigit(item.value[0])) {
                mContent.setTextColor(mContext.attrColor(R.attr.TP_color_normal))
                typeIcon.visibility = View.VISIBLE
                typeIcon.setImageResource(R.drawable.sdk_ic_call)

                itemView.setOnLongClickListener {
                    copyToClipboard(item.value, itemView)
                    false
                }
                itemView.setOnClickListener {
                    val data = Uri.parse("tel:" + item.value)
                    val intent = Intent(Intent.ACTION_DIAL, data)
                    mContext.startActivity(intent)
                }
            }
        } else if (item.name == mDepartmentString) {
            if (!TextUtils.isEmpty(item.param)) {
                enterIcon.visibility = View.VISIBLE

                itemView.setOnLongClickListener(null)
                itemView.setOnClickListener {
                    // Opens the organization screen for this department and finishes the current
                    // activity, so back does not return here.
                    OrganizationActivity.start(mActivity, item.param!!, item.type!!, item.name)
                    mActivity.finish()
                }
            }
        } else {
            // For any other name there is no tap action, and a long press copies the value.
            itemView.setOnClickListener(null)
            itemView.setOnLongClickListener {
                copyToClipboard(item.value, itemView)
                false
            }
        }
    }

    fun onBind(item: ProfileItem?) {
        item ?: return

        mTitle.text = item.name
        mContent.text = item.value
        // Reset before setEvent so a reused holder starts from the plain state: the arrow is
        // hidden and the text uses the default 333333 colour.
        enterIcon.visibility = View.GONE
        mContent.setTextColor(mColor333333)

        setEvent(item)
    }

}
