/*
 * Binds an investment collection chat message into a card that shows a total return, up to three
 * tag labels and several text figures. onBind lets the base class bind first, then casts the
 * message and, only when its info is non-null, runs the total-return, tag and figure setters in
 * that order. With a null info nothing here is touched, so the views keep whatever an earlier bind
 * left.
 */
package com.syvonix.finochatmessage.chat.adapter.holders

import android.graphics.Color
import android.view.View
import android.widget.TextView

import com.syvonix.finochatmessage.R

import org.gallarel.androidsdk.adapters.MessageRow
import org.gallarel.androidsdk.rest.model.message.InvestmentCollectionInfo
import org.gallarel.androidsdk.rest.model.message.InvestmentCollectionMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.util.Log

class InvestmentCollectionViewHolder(itemView: View) : CommonInfoViewHolder(itemView) {
    private val mTotalIncomeNumber = itemView.findViewById<TextView>(R.id.totalIncomeNumber)
    private val mTotalIncomeSymbol = itemView.findViewById<TextView>(R.id.totalIncomeSymbol)
    private val mPortfolioName = itemView.findViewById<TextView>(R.id.portfolioName)
    private val mTag0 = itemView.findViewById<TextView>(R.id.tag0)
    private val mTag1 = itemView.findViewById<TextView>(R.id.tag1)
    private val mTag2 = itemView.findViewById<TextView>(R.id.tag2)
    private val mWinRateNumber = itemView.findViewById<TextView>(R.id.winRateNumber)
    private val mMaxRetracementNumber = itemView.findViewById<TextView>(R.id.maxRetracementNumber)
    private val mIncomeNumber = itemView.findViewById<TextView>(R.id.incomeNumber)
    private val mMonthIncomeNumber = itemView.findViewById<TextView>(R.id.monthIncomeNumber)

    /**
     * Uses the same fill and stroke colours for every row; the row argument is ignored.
     */
    override fun initMsgBubbleColor(row: MessageRow) {
        bubbleColor = Color.WHITE
        bubbleStrokeColor = 0xFFCFCFCF.toInt()
    }

    override fun onBind(row: MessageRow, message: Message) {
        super.onBind(row, message)
        // The cast throws if any other message type is bound to this holder, so the adapter must
        // route only InvestmentCollectionMessage here.
        val info = (message as InvestmentCollectionMessage).info
        if (info != null) {
            setTotalIncome(info)
            setTags(info)
            setData(info)
        }
    }

    private fun setTotalIncome(info: InvestmentCollectionInfo) {
        val totalIncome = info.totalIncome
        try {
            // Drops the percent sign and anything after it before parsing, so "12.5%" gives 12.5
            // and "-3" gives -3.0; the shown text loses the sign and comes from Double.toString,
            // so "12" appears as "12.0".
            val value = if (totalIncome.contains("%")) {
                totalIncome.substringBefore("%").toDouble()
            } else {
                totalIncome.toDouble()
            }
            mTotalIncomeNumber.text = value.toString()
            // Zero counts as positive; a parsed "NaN" matches neither branch and keeps the colours
            // from the previous bind.
            if (value >= 0.0) {
                mTotalIncomeSymbol.setTextColor(0xFFC60F00.toInt())
                mTotalIncomeNumber.setTextColor(0xFFC60F00.toInt())
            } else if (value < 0.0) {
                mTotalIncomeSymbol.setTextColor(0xFF07AA31.toInt())
                mTotalIncomeNumber.setTextColor(0xFF07AA31.toInt())
            }
        } catch (e: Exception) {
            Log.e("InvestmentCollectionViewHolder", e.localizedMessage)
            mTotalIncomeNumber.text = "+0.0?"
            mTotalIncomeSymbol.setTextColor(0xFF333333.toInt())
            mTotalIncomeNumber.setTextColor(0xFF333333.toInt())
        }
    }

    private fun setTags(info: InvestmentCollectionInfo) {
        val characteristic = info.characteristic
        if (characteristic.isNullOrEmpty()) {
            mTag0.visibility = View.GONE
            mTag1.visibility = View.GONE
            mTag2.visibility = View.GONE
            return
        }

        // Each branch sets the visibility of all three tags so a recycled view never shows stale
        // tags; entries after the third are not shown.
        when (info.characteristic.size) {
            1 -> {
                mTag0.text = info.characteristic[0]
                mTag0.visibility = View.VISIBLE
                mTag1.visibility = View.GONE
                mTag2.visibility = View.GONE
            }
            2 -> {
                mTag0.text = info.characteristic[0]
                mTag0.visibility = View.VISIBLE
                mTag1.text = info.characteristic[1]
                mTag1.visibility = View.VISIBLE
                mTag2.visibility = View.GONE
            }
            else -> {
                mTag0.text = info.characteristic[0]
                mTag0.visibility = View.VISIBLE
                mTag1.text = info.characteristic[1]
                mTag1.visibility = View.VISIBLE
                mTag2.text = info.characteristic[2]
                mTag2.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Copies the strings as they are, with no formatting or null handling of its own.
     */
    fun setData(info: InvestmentCollectionInfo) {
        mPortfolioName.text = info.portfolioName
        mWinRateNumber.text = info.winRate
        mMaxRetracementNumber.text = info.maxRetracement
        mIncomeNumber.text = info.income
        mMonthIncomeNumber.text = info.monthIncome
    }
}
