/*
 * Binds the "more" row so a tap reports the result's type and matched string to listener, dropping
 * taps within 300 ms of the previous one.
 */
package com.syvonix.finochat.finocontacts.contact.forward.adapter.viewHolder

import android.view.View

import com.syvonix.finochat.finocontacts.contact.forward.adapter.SearchAdapter
import com.syvonix.finochat.finocontacts.contact.forward.model.BaseSearchResult

import com.jakewharton.rxbinding2.view.RxView

import java.util.concurrent.TimeUnit

class MoreResultHolder(itemView: View) : BaseResultHolder(itemView) {
    /**
     * Set after construction; while it is null, taps do nothing.
     */
    var listener: SearchAdapter.MoreClickListener? = null

    override fun onBind(searchResult: BaseSearchResult, position: Int) {
        RxView.clicks(itemView).throttleFirst(300, TimeUnit.MILLISECONDS).subscribe {
            listener?.onMoreClicked(searchResult.type, searchResult.matchedString)
        }
    }
}
