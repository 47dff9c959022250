/*
 * Watches the chat input for a currency symbol, searches stocks matching the text typed after it,
 * and shows them in the room's stock prompt list. Text changes flow through an Rx chain built in
 * the constructor: the search runs on an IO thread, then showStocks runs on the main thread.
 * getSearchString stores the symbol position and the query in fields that the row binder and click
 * handler read later, so each search must pass through it before a list is shown. Tapping a row
 * replaces the symbol and query in the input with the chosen stock.
 */
package com.syvonix.finochatmessage.chat.tools

import android.annotation.SuppressLint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.components.text.SpannableContext
import com.syvonix.finochat.model.db.Stock
import com.syvonix.finochat.repository.stock.StockManager
import com.syvonix.finochat.repository.stock.StockService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.utility.utils.attrColor
import com.jakewharton.rxbinding2.widget.textChanges
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * No disposable is kept from subscribe; the chain ends through bindToLifecycle on the room
 * activity.
 */
@SuppressLint("CheckResult")
class StockHelper(
        private val promptManager: RoomPromptManager,
        private val roomActivity: RoomActivity,
        private val mEditText: EditText
) {
    private val stockService = StockService()

    /**
     * Index of the matched symbol in the input, or -1 when there is none. It is written on the IO
     * thread and read on click to find where the replacement starts.
     */
    private var index: Int = 0
    /**
     * Text after the symbol, without the prefix that is sent to the search, and used to locate the
     * highlight in each row.
     */
    private var searchString: String? = null

    init {
        // Skips the current text and updates flagged by the activity as ignorable. It emits at
        // most the latest text every 100 ms, and searches only while the room menu's stock option
        // is on.
        mEditText.textChanges()
                .skipInitialValue()
                .filter { !roomActivity.isIgnoreTextUpdate() }
                .throttleLast(100, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .bindToLifecycle(roomActivity)
                .filter { ServiceFactory.getInstance().options.appConfig.roomMenu.stock }
                .map { it.toString() }
                .map { getSearchString(it) }
                .map { stockService.searchStocks(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Keeps only stocks whose code is exactly six characters long.
                    showStocks(it.filter { stock -> stock.code.length == 6 })
                }
    }

    private fun getSearchString(str: String): String {
        // The earliest symbol of any kind wins, so for "a$60¥1" the index is 1 and the query
        // becomes "60¥1".
        this.index = str.indexOfAny(listOf("$", "$", "＄", "¥", "￥"))
        if (index >= 0) {
            searchString = str.substring(index + 1)
            if (TextUtils.isEmpty(searchString)) {
                // Runs when the input ends right after the symbol, that is, when only the symbol
                // was typed.
                StockManager.checkInit()
            }
            // The query always gets a "$" prefix, whichever symbol matched; input without a symbol
            // yields an empty query.
            return "$$searchString"
        } else return ""
    }

    /**
     * A null or empty result hides the prompt; otherwise the prompt's list is rebuilt with a new
     * layout manager, divider and adapter.
     */
    private fun showStocks(stocks: List<Stock>?) {
        if (!stocks.isNullOrEmpty()) {
            promptManager.showPrompt(RoomPromptManager.PromptView.STOCK) { view ->
                view.layoutManager = LinearLayoutManager(roomActivity)
                view.addItemDecoration(dividerItemDecoration(roomActivity))
                view.adapter = BaseListAdapter<Stock>(DiffItemCallback()).apply {
                    item(R.layout.item_stock, { item, position -> val holder = this
                        val color = roomActivity.attrColor(R.attr.TP_color_normal)
                        val text = "${item.code} ${item.name}"
                        var indexOf: Int
                        var plus = 0
                        // The highlight is searched in the code, then the name, then the pinyin
                        // prefix. For code "600519" and query "519", the range is 3..6.
                        indexOf = item.code.indexOf(searchString!!)
                        if (indexOf < 0) {
                            indexOf = item.name.indexOf(searchString!!);
                            // Matches in the name or pinyin are shifted by the code length plus
                            // the space in "code name", so a name match at 0 starts at 7.
                            plus = item.code.length + 1
                        }
                        if (indexOf < 0) {
                            indexOf = item.pinyinPrefix.indexOf(searchString!!);
                            plus = item.code.length + 1
                        }
                        indexOf += plus;
                        holder.itemView.findViewById<TextView>(R.id.text)
                                .text = SpannableContext().span(
                                ForegroundColorSpan(color),
                                text,
                                indexOf..indexOf + searchString!!.length
                        )
                        holder.itemView.findViewById<TextView>(R.id.text)
                                .setOnClickListener {
                                    stockService.increaseHitCount(item.code)
                                    // Replaces everything from the symbol to the end of the input
                                    // with "$" followed by the row's text (code and name), then
                                    // closes the prompt.
                                    val stringBuilder = mEditText.text
                                    val start = index
                                    val end = mEditText.text.length
                                    stringBuilder.replace(
                                            start,
                                            end,
                                            "$${holder.itemView.findViewById<TextView>(R.id.text).text}"
                                    )
                                    promptManager.hidePrompt(RoomPromptManager.PromptView.STOCK)
                                }
                    })
                    submitList(stocks)
                    view.adapter = this
                }
            }
        } else {
            promptManager.hidePrompt(RoomPromptManager.PromptView.STOCK)
        }
    }

}
