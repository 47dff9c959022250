/*
 * Suggests knowledge-base questions while the user types in the room's input box, and highlights
 * the typed text in each suggestion. Text changes feed filter(), which runs a search request; the
 * reply goes to showKnowledge(), which fills a list in the KNOWLEDGE prompt through the
 * RoomPromptManager. The searchString field is shared by both: filter() writes it and
 * showKnowledge() reads it.
 */
package com.syvonix.finochatmessage.chat.tools

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.recyclerview.BaseAdapter.ViewHolder
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.rest.RetrofitUtil
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.tools.RoomPromptManager.PromptView
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.finochatmessage.rest.ChatApi
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent
import java.util.concurrent.TimeUnit
import org.gallarel.androidsdk.util.Log

class KnowledgeHelper(private val roomActivity: RoomActivity , private val promptManager: RoomPromptManager, private val mEditText: EditText) {
    companion object {
        const val TAG = "KnowledgeHelper"
    }

    /**
     * Holds the most recent query. It is set before each request so that replies to older queries
     * can be spotted and dropped.
     */
    private lateinit var searchString : String
    private lateinit var knowledgeAdapter: BaseAdapter<String>

    init {
        // Query the knowledge base while the user types
        RxTextView.textChanges(mEditText).skipInitialValue()
            .filter {
                !roomActivity.isIgnoreTextUpdate
            }
            .throttleLast(100, TimeUnit.MILLISECONDS)
            .bindToLifecycle(roomActivity)
            .map { it.toString() }
            .asyncIO()
            .subscribe({ s -> filter(s)}, {throwable -> Log.e(TAG, throwable.localizedMessage ?: "it is null")})
    }

    /**
     * Each reply is turned into a list of its standardQuestion texts, and a failed request becomes
     * an empty list, which hides the prompt. A reply is shown only if its query still equals the
     * stored searchString.
     */
    private fun filter(searchString: String) {
        this@KnowledgeHelper.searchString = searchString
        RetrofitUtil.retrofit().create(ChatApi::class.java)
            .knowledgeSearchWithGroup("全部", searchString, 4, 1)
            .map { it.result.source.orEmpty().map { it.standardQuestion } }
            .onErrorReturn { emptyList() }
            .asyncIO()
            .bindUntilEvent(roomActivity, ActivityEvent.DESTROY)
            .subscribe({ if (searchString == this@KnowledgeHelper.searchString) showKnowledge(it) }, {throwable -> Log.e(TAG, throwable.localizedMessage)})
    }

    // Colors the first occurrence of query in the view's text
    fun highlight(view: TextView, query: String) {
        val text = view.text
        val color = ForegroundColorSpan(Color.parseColor("#4285f4"))
        // The builder is made from the plain string, so any spans already on the view are dropped.
        val spannableString = SpannableStringBuilder(text.toString())
        // An empty query gives index 0 and a zero-length span.
        val first = text.indexOf(query)
        if (first < 0) {
            return
        }
        spannableString.setSpan(color, first, first + query.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = spannableString
    }

    private fun showKnowledge(it: List<String>?) {
        Log.e(TAG, "showKnowledge")
        // A null list leaves the prompt as it is, while an empty list hides it.
        it ?: return
        if (it.isEmpty()) {
            promptManager.hidePrompt(PromptView.KNOWLEDGE)
            return
        }
        promptManager.showPrompt(PromptView.KNOWLEDGE) {
            this.layoutManager = LinearLayoutManager(roomActivity)
            val divider = DividerItemDecoration(roomActivity, DividerItemDecoration.VERTICAL)
            val drawable = ContextCompat.getDrawable(roomActivity, R.drawable.list_divider)!!
            divider.setDrawable(drawable)
            this.addItemDecoration(divider)
            // A new adapter is made every time the list is shown. The lines after this block read
            // knowledgeAdapter, so they rely on this block having already run.
            knowledgeAdapter = BaseAdapter<String>().apply {
                item(R.layout.item_stock, { ViewHolder(it) },
                    { data, _ ->
                        itemView.findViewById<TextView>(R.id.text).text = data
                        // The typed text is read again each time a row is bound, so the highlight
                        // matches the current input.
                        highlight(itemView.findViewById<TextView>(R.id.text), mEditText.text.toString())
                    },
                    onClick = { data, _ ->
                        roomActivity.sendMessage(data)
                        mEditText.text.clear()
                        this@showPrompt.visibility = View.GONE
                    })
            }
            this.adapter = knowledgeAdapter
        }
        // When the stored query is empty, the list is cleared instead of being filled.
        if (searchString.isEmpty()) {
            knowledgeAdapter.clear()
        } else {
            knowledgeAdapter.setData(it)
        }

    }

    fun hide() {
        promptManager.hidePrompt(PromptView.KNOWLEDGE)
    }
}
