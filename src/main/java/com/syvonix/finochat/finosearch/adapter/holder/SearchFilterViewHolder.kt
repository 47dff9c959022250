/*
 * Shows one search filter's name; a click calls the host's onSearchSpecific with the filter type.
 */
package com.syvonix.finochat.finosearch.adapter.holder

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.callback.SearchActionListener
import com.syvonix.finochat.finosearch.model.SearchFilter

import com.jakewharton.rxbinding2.view.RxView

import java.util.concurrent.TimeUnit

class SearchFilterViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val tvName = itemView.findViewById<TextView>(R.id.tv_name)
    /**
     * Cast once at construction; it throws if the hosting context doesn't implement
     * SearchActionListener.
     */
    private val listener = itemView.context as SearchActionListener

    @SuppressLint("CheckResult")
    fun onBind(filter: SearchFilter) {
        tvName.text = filter.name
        // throttleFirst passes the first click and drops any others within the next second.
        RxView.clicks(itemView).throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                listener.onSearchSpecific(filter.type)
            }
    }
}
