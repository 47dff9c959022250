/*
 * Binds one tag result to a row. The row shows the tag name with its user count, a marker for the
 * system type, the users' remarks joined into a summary, and a checkbox that mirrors whether the
 * tag is in the shared selection list. Tapping the row toggles the checkbox and the list together.
 * Tapping the icon opens an editor for custom tags or a user preview for other types.
 */
package com.syvonix.finochat.finocontacts.contact.tags.search.tags.model

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.manager.views.TagManagerActivity
import com.syvonix.finochat.finocontacts.contact.tags.preview.view.TagsUsersPreviewActivity
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.modules.base.BaseActivity

import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class TagsSearcherViewHolder(view: View,
                             private val activity: Activity,
                             private val requestCode: Int,
                             private val selected: ArrayList<TagResult>?
) : RecyclerView.ViewHolder(view) {

    private val checkBox = view.findViewById<CheckBox>(R.id.check_box)
    private val name = view.findViewById<TextView>(R.id.name)
    private val summary = view.findViewById<TextView>(R.id.summary)
    private val icon = view.findViewById<ImageView>(R.id.icon)
    private val tip = view.findViewById<TextView>(R.id.sysTip)
    private var checkDisposable: Disposable? = null

    fun onBind(tagResult: TagResult) {
        // For a tag "A" with three users the title reads "A(3)"; a null user list counts as 0.
        name.text = StringBuilder(tagResult.tag ?: "").append("(").append(tagResult.result?.size ?: 0).append(")")
            .toString()
        tip.visibility = if (tagResult.type == TagResult.TAG_RESULT_TYPE_SYS) View.VISIBLE else View.GONE
        summary.text = ""
        tagResult.result?.let {
            if (it.isNotEmpty()) {
                val s = StringBuilder()
                it.forEach { user ->
                    s.append(user.remark).append("\uff0c")
                }
                // Removes the separator left after the last remark; the non-empty check above
                // guarantees there is one.
                s.deleteCharAt(s.length - 1)
                summary.text = s
            }
        }

        // Holders are reused, so a check still pending from an earlier bind is cancelled here;
        // otherwise its late result could set the checkbox for a different tag.
        checkDisposable?.dispose()
        // With no selection list, or an empty one, the box is cleared at once. Otherwise the cast
        // below requires the activity to be a BaseActivity.
        selected?.let { list ->
            if (list.isNotEmpty()) {
                // Bound to the activity lifecycle; checks the selection off the main thread
                checkDisposable = Observable.just(list).bindToLifecycle(activity as BaseActivity)
                    .map { it.contains(tagResult) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        checkBox.isChecked = it
                    }
            } else {
                checkBox.isChecked = false
            }
        } ?: checkBox.let {
            it.isChecked = false
        }

        itemView.setOnClickListener {
            // Cancels any pending check so its result cannot overwrite the state this tap sets.
            checkDisposable?.dispose()
            if (checkBox.isChecked) {
                checkBox.isChecked = false
                selected?.remove(tagResult)
            } else {
                checkBox.isChecked = true
                selected?.add(tagResult)
            }
        }
        // Custom tags open the editor with the request code so the result returns to the hosting
        // activity. Other types open a preview, and only when the tag has a user list.
        if (tagResult.type == TagResult.TAG_RESULT_TYPE_CUST) {
            icon.setOnClickListener {
                TagManagerActivity.startEditForResult(activity, tagResult.tag ?: "", tagResult.result, requestCode)
            }
        } else {
            icon.setOnClickListener {
                tagResult.result?.let {
                    TagsUsersPreviewActivity.start(activity, it, tagResult.tag)
                }
            }
        }
    }
}
