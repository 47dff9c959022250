/*
 * Lists friends as selectable contact rows and tracks which ones are ticked through each
 * FriendWrapper's isSelected flag. Every holder gets this adapter as its event callback, and the
 * adapter passes selection events on to the outer callback set by the owner. setData builds the
 * wrappers off the main thread and appends them on it. getResult, getAll, selectAll and
 * selectNothing then read or rewrite that same wrapper list.
 */
package com.syvonix.finochat.netdisk.tagselector.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.model.db.Friend
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.tagselector.holder.FileTagsSelectorViewHolder
import com.syvonix.finochat.netdisk.tagselector.holder.FriendWrapper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class FileTagsSelectorAdapter(context: Context) :
    RecyclerView.Adapter<FileTagsSelectorViewHolder>(),
    FileTagsSelectorViewHolder.EventCallback {

    private val mWrappers = arrayListOf<FriendWrapper>()
    private val inflater = LayoutInflater.from(context)

    /**
     * Implemented by the owner. The Boolean from onItemSelected is returned to the holder that
     * raised the event.
     */
    interface EventCallback {
        fun onItemSelected(userId: String): Boolean
        fun onItemUnselected(userId: String)
    }

    var callback: EventCallback? = null

    override fun getItemCount(): Int {
        return mWrappers.size
    }

    /**
     * Collects the friends whose wrapper is selected, keeping their list order.
     */
    fun getResult(): ArrayList<Friend> {
        val list = arrayListOf<Friend>()
        mWrappers.filter {
            it.isSelected
        }.forEach {
            list.add(it.friend)
        }
        return list
    }

    override fun onBindViewHolder(holder: FileTagsSelectorViewHolder, position: Int) {
        holder.onBind(mWrappers[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileTagsSelectorViewHolder {
        val inflate = inflater.inflate(R.layout.item_contacts, parent, false)
        return FileTagsSelectorViewHolder(inflate).apply {
            setEventCallback(this@FileTagsSelectorAdapter)
        }
    }

    override fun onItemSelected(userId: String): Boolean {
        // With no callback set, a selection reports false.
        return callback?.onItemSelected(userId) ?: false
    }

    override fun onItemUnselected(userId: String) {
        callback?.onItemUnselected(userId)
    }


    /**
     * Returns null rather than an empty list when no wrappers are loaded.
     */
    fun getAll(): List<Friend>? {
        return if (mWrappers.isEmpty()) {
            null
        } else mWrappers.map { it.friend }
    }

    fun selectAll() {
        if (mWrappers.isEmpty()) return
        mWrappers.forEach {
            it.isSelected = true
        }
        notifyDataSetChanged()
    }

    fun selectNothing() {
        if (mWrappers.isEmpty()) return
        mWrappers.forEach {
            it.isSelected = false
        }
        notifyItemRangeChanged(0, mWrappers.size)
    }

    fun setData(list: ArrayList<Friend>, selected: ArrayList<String>) {
        // A friend starts selected when its toFcid is in selected. For example, selected ["a"]
        // with friends whose toFcid are "a" and "b" gives wrappers marked true and false. Errors
        // are dropped, and rows are announced only after all wrappers are appended.
        val membersSet = HashSet(selected)
        Observable.fromIterable(list)
            .map {
                FriendWrapper(it, membersSet.contains(it.toFcid))
            }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mWrappers.add(it)
            }, { }) {
                notifyItemRangeInserted(0, list.size)
            }
    }
}
