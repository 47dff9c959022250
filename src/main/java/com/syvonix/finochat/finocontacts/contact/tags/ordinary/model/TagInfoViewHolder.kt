/*
 * Binds one tag row in a tag-selection list: it shows the tag name with its user count, the users'
 * remarks, a tip for system tags, and a checkbox that shows whether the tag is in the callback's
 * selected set. Tapping the row toggles the selection. Removing a tag is immediate, while adding
 * one first counts the distinct user fcids across the selection plus this tag off the main thread,
 * and is refused above a limit. Each change goes to the callback's onAdded or onRemoved and then
 * posts an OrdinaryTagsAdaptersChanged event carrying the holder's fragment type. The icon opens a
 * user preview or the tag editor, depending on the fragment type and the tag type.
 */
package com.syvonix.finochat.finocontacts.contact.tags.ordinary.model

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.manager.views.TagManagerActivity
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.views.TagsTypesActivity
import com.syvonix.finochat.finocontacts.contact.tags.preview.view.TagsUsersPreviewActivity
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.eventbus.RxBus
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.util.HashSet

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The callback must be a BaseActivity with a non-null selectedTags, since onBind casts it for
 * lifecycle binding and throws otherwise. fragmentType is matched against the tab strings at the
 * end of onBind.
 */
class TagInfoViewHolder(view: View, private val activity: Activity, private val callback: TagsCallback?, private val fragmentType:String) : RecyclerView.ViewHolder(view) {
    private val checkBox = view.findViewById<View>(R.id.check_box) as CheckBox
    private val name = view.findViewById<View>(R.id.name) as TextView
    private val summary = view.findViewById<View>(R.id.summary) as TextView
    private val icon = view.findViewById<View>(R.id.icon) as ImageView
    private val tip = view.findViewById<View>(R.id.sysTip) as TextView
    /**
     * Holds the pending async checkbox update from onBind, so a rebind or a click can cancel it.
     */
    private var checkDisposable: Disposable? = null

    // Collects the distinct, non-blank fcids of all users in the given tags.
    private fun getFcidSet(set: HashSet<TagResult>): Set<String> {
        val users = HashSet<String>()
        set.forEach {
            it.result?.let { list ->
                val fcids = list.map { it.toFcid }.filter { it.orEmpty().isNotBlank() }.filterNotNull()
                fcids.forEach {
                    users.add(it)
                }
            }
        }
        return users
    }

    fun onBind(tagResult: TagResult) {
        // Example: tag "A" with three users gives "A(3)", and a null tag with a null result gives
        // "(0)".
        name.text = "${tagResult.tag ?: ""}(${tagResult.result?.size ?: 0})"
        tip.visibility = if (tagResult.type == TagResult.TAG_RESULT_TYPE_SYS) View.VISIBLE else View.GONE
        summary.text = ""
        tagResult.result?.let {
            if (it.isNotEmpty()) {
                val buffer = StringBuilder()
                it.forEach {
                    buffer.append(it.remark)
                    buffer.append("，")
                }
                // Drops the full-width comma left after the last remark, so remarks "x" and "y"
                // give "x，y".
                buffer.deleteCharAt(buffer.length - 1)
                summary.text = buffer
            }
        }
        // The holder is reused for other tags, so a check still running for the previous tag must
        // not overwrite this checkbox.
        checkDisposable?.dispose()
        // Throws NullPointerException when the callback or its selectedTags is null.
        callback?.selectedTags?.let { dataList ->
            if (dataList.isEmpty()) {
                checkBox.isChecked = false
            } else {
                // The membership test runs on the io thread and is applied on the main thread. It
                // depends on TagResult equality, because the set is a HashSet.
                checkDisposable = Observable.just(dataList)
                        .bindToLifecycle(callback as BaseActivity)
                        .map {
                            it.contains(tagResult)
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            checkBox.isChecked = it
                        }
            }
        } ?: throw NullPointerException()

        itemView.setOnClickListener {
            // Cancels a pending check so it cannot undo the toggle below.
            checkDisposable?.dispose()
            if (checkBox.isChecked) {
                checkBox.isChecked = false
                callback!!.onRemoved(tagResult)
                RxBus.post(OrdinaryTagsAdaptersChanged(fragmentType))
            } else {

                // The candidate tag goes into a copy, so selectedTags changes only through onAdded.
                val cloneSet = callback!!.selectedTags.clone() as HashSet<TagResult>
                // Runs the limit check off the main thread. Users shared between tags count once,
                // so tags with users {a,b} and {b,c} give 3.
                Observable.just(cloneSet)
                        .bindToLifecycle(callback as BaseActivity)
                        .map {
                            it.add(tagResult)
                            getFcidSet(it).size
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            // Above TagsTypesActivity.MAX_LIMIT_COUNT, only a toast is shown, and
                            // both the checkbox and selectedTags stay unchanged.
                            if (it > TagsTypesActivity.MAX_LIMIT_COUNT) {
                                Toast.makeText(itemView.context, "人数超过限制", Toast.LENGTH_SHORT).show()
                            } else {
                                checkBox.isChecked = true
                                callback!!.onAdded(tagResult)
                                RxBus.post(OrdinaryTagsAdaptersChanged(fragmentType))
                            }
                        }
            }
        }

        // The icon action depends on the tab. Any other fragmentType sets no icon listener here.
        when (fragmentType) {
            "TYPE_ALL" -> {
                // In the all-tags tab, custom tags open the editor for a result using the
                // callback's request code, and other tags open the preview only when they have
                // users.
                if (tagResult.type == TagResult.TAG_RESULT_TYPE_CUST) {
                    icon.setOnClickListener {
                        TagManagerActivity.startEditForResult(activity, tagResult.tag
                                ?: "", tagResult.result, callback!!.getRequestCode())
                    }
                } else {
                    icon.setOnClickListener {
                        tagResult.result?.let {
                            TagsUsersPreviewActivity.start(activity, tagResult.result!!, tagResult.tag)
                        }
                    }
                }
            }
            "TYPE_SYSTEM" -> {
                icon.setOnClickListener {
                    tagResult.result?.let {
                        TagsUsersPreviewActivity.start(activity, tagResult.result, tagResult.tag)
                    }
                }
            }
            "TYPE_CUST" -> {
                // In the custom tab, the editor opens even when the tag's result is null.
                icon.setOnClickListener {
                    TagManagerActivity.startEditForResult(activity, tagResult.tag
                            ?: "", tagResult.result, callback!!.getRequestCode())
                }
            }
        }

    }
}
