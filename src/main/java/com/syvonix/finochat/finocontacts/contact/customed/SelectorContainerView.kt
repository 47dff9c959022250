/*
 * A relative layout that inflates a horizontal strip of selected items above a confirm button
 * whose label shows a count against a total, and which is enabled only while the count is above
 * zero. The host supplies the strip's adapter and the button's click listener. It calls
 * refreshButtonView and smoothScrollToLast as its selection list changes.
 */
package com.syvonix.finochat.finocontacts.contact.customed

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.finocontacts.R

class SelectorContainerView(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs) {


    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.selectedRoomsView) }
    private val mButtonStringRes by lazy { context!!.getString(R.string.confirm_with_count) }
    private val mBtnConfirm by lazy { findViewById<Button>(R.id.btnConfirm) }
    val confirmBtn: Button
        get() = mBtnConfirm

    init {
        LayoutInflater.from(context).inflate(R.layout.finocontacts_layout_selected_items, this, true)
        // Runs after inflation so the lazily looked-up button exists; the view starts with a
        // disabled button showing zero of zero.
        refreshButtonView(0, 0)
    }

    fun refreshButtonView(count: Int, total: Int) {
        mBtnConfirm.text = java.lang.String.format(mButtonStringRes, count, total)
        mBtnConfirm.isEnabled = count > 0
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        recyclerView.layoutManager = LinearLayoutManager(context)
            .also { it.orientation = LinearLayoutManager.HORIZONTAL }
        recyclerView.adapter = adapter
    }

    fun setButtonListener(listener: View.OnClickListener) {
        mBtnConfirm.setOnClickListener(listener)
    }
    /**
     * Uses the list's size as the count, so three selected out of ten formats the label with 3 and
     * 10.
     */
    fun <T> refreshButtonView(list:List<T>,total: Int){
        refreshButtonView(list.size,total)
    }

    fun <T> smoothScrollToLast(list: List<T>) {
        recyclerView.smoothScrollToPosition(list.size-1)
    }
}
