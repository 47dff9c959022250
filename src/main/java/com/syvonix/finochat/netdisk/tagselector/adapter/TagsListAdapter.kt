/*
 * Shows one row per contact tag, built from a map of tag name to friends in which only keys
 * starting with PREFIX count as tags. setData rebuilds the tag list on an io thread bound to the
 * activity lifecycle and swaps it in on the main thread. Binding gives each holder the tag, the
 * number of pre-selected ids cached for it, and its list from the constructor map, or an empty
 * list if there is none. refresh updates one tag's selected count.
 */
package com.syvonix.finochat.netdisk.tagselector.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.model.contact.Tag
import com.syvonix.finochat.model.db.Friend
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.tagselector.holder.FileTagsViewHolder

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TagsListAdapter(private val activity: RxAppCompatActivity, private val set: HashMap<String, ArrayList<String>>) :
    RecyclerView.Adapter<FileTagsViewHolder>() {

    companion object {
        const val PREFIX = "fino@"
    }

    private var mTags: ArrayList<TagWrapper> = arrayListOf()
    private val mInflater = activity.layoutInflater
    /**
     * Maps tag name to pre-selected ids, taken from the last setData call whose map was not empty.
     * It stays null until then.
     */
    private var preSelectCache: HashMap<String, ArrayList<String>>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileTagsViewHolder {
        val inflate =
            mInflater.inflate(R.layout.fc_item_space_tags_item, parent, false)
        return FileTagsViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return mTags.size
    }

    override fun onBindViewHolder(holder: FileTagsViewHolder, position: Int) {
        val wrapper = mTags[position]
        // A tag with no cache entry, or any tag before a cache is set, shows zero pre-selected.
        val preSelect = preSelectCache?.get(wrapper.tag.tag)?.size ?: 0
        holder.onBind(activity, wrapper.tag, preSelect, set[wrapper.tag.tag] ?: arrayListOf())
    }

    fun refresh(tagName: String, selectedNumber: Int) {
        // Only the first wrapper whose name matches is updated. An unknown name changes nothing.
        mTags.forEachIndexed { index, it ->
            if (it.tag.tag == tagName) {
                it.selectedNumber = selectedNumber
                notifyItemChanged(index)
                return
            }
        }
    }

    fun setData(friendsByTag: HashMap<String, List<Friend>>, preSelectMap: HashMap<String, ArrayList<String>>) {
        mTags.clear()
        // An empty map returns here before the cache is replaced, so preSelectCache keeps its
        // earlier value.
        if (friendsByTag.isEmpty()) {
            notifyDataSetChanged()
            return
        }
        preSelectCache = preSelectMap
        Observable.just(friendsByTag)
            .compose(activity.bindToLifecycle())
            .subscribeOn(Schedulers.io())
            .map {
                // Built apart from mTags on the subscribeOn scheduler, then swapped in on the main thread.
                val tags = arrayListOf<TagWrapper>()
                // only keys carrying the prefix are listed as tags
                friendsByTag.keys.filter {
                    it.startsWith(PREFIX)
                }.forEach {
                    // For example, keys "fino@team" and "team" give one wrapper, whose
                    // selectedNumber starts at zero.
                    tags.add(TagWrapper(Tag(it, friendsByTag[it])))
                }
                tags
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mTags = it
            }, {
                (it as java.lang.Throwable).printStackTrace()
            }, {
                notifyDataSetChanged()
            })
    }

}
