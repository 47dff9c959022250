/*
 * Binds one file type filter row: it shows the filter's name and reports clicks on the whole row
 * to a listener that can be set at any time, at most once per second.
 */
package com.syvonix.finochat.netdisk.search.adapter.holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.search.bean.FileTypeFilter

import com.jakewharton.rxbinding2.view.RxView

import java.util.concurrent.TimeUnit

/**
 * [RecyclerView.ViewHolder] for file type filter item.
 */
class FileSearchFileTypeFilterViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val tvName = itemView.findViewById<TextView>(R.id.tv_name)

    fun onBind(filter: FileTypeFilter) {

        tvName.text = filter.name

        // throttleFirst lets the first click through and ignores later clicks for one second, so a
        // double tap is reported once.
        RxView.clicks(itemView)
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                // The listener is read when the click arrives, so setting it after onBind still
                // works; while it is null, clicks are dropped.
                listener?.onClicked(filter)
            }
    }

    private var listener: EventListener? = null

    fun setEventListener(l: EventListener) {
        this.listener = l
    }

    /**
     * Event listener.
     */
    interface EventListener {

        /**
         * File type filter clicked.
         *
         * @param filter clicked file type filter.
         */
        fun onClicked(filter: FileTypeFilter)
    }
}
