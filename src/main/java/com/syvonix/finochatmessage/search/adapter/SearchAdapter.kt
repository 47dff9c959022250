/*
 * RecyclerView adapter for search results that adds date-group headers. Each event's timestamp
 * maps to a label (this week, this month, or a year and month), and only the first event with each
 * label gets that label as its header. setData replaces the list and resets the seen labels.
 * moreData appends a page and keeps the seen labels, so a label is not repeated across pages.
 * Holder creation, view type and binding all go through one SearchResultsHolder.
 */
package com.syvonix.finochatmessage.search.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.search.adapter.holder.BaseResultHolder
import com.syvonix.finochatmessage.search.adapter.holder.SearchResultsHolder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.gallarel.androidsdk.rest.model.Event

class SearchAdapter(val context: Context) : RecyclerView.Adapter<BaseResultHolder>() {

    companion object {
        private val sdfYear = SimpleDateFormat("yyyy", Locale.CHINA)
        private val sdfWeak = SimpleDateFormat("ww", Locale.CHINA)
        private val sdfMonth = SimpleDateFormat("MM", Locale.CHINA)

        val mContext = ServiceFactory.getInstance().sessionManager.context

        /**
         * Adjusts the year when a week number crosses a year boundary. A December date in week 1
         * counts toward year+1, and a January date with a week above 6 (such as 52) counts toward
         * year-1, so comparing weeks also compares the right year.
         */
        private fun weekYear(year: Int, month: Int, week: Int): Int =
                when {
                    month == 12 && week == 1 -> year + 1
                    month == 1 && week > 6 -> year - 1
                    else -> year
                }

        private fun getFormattedDate(timeMs: Long): String {
            val now = Date(System.currentTimeMillis())
            val yearNow = Integer.parseInt(sdfYear.format(now))
            val weekNow = Integer.parseInt(sdfWeak.format(now))
            val monthNow = Integer.parseInt(sdfMonth.format(now))

            val old = Date(timeMs)
            val yearOld = Integer.parseInt(sdfYear.format(old))
            val weekOld = Integer.parseInt(sdfWeak.format(old))
            val monthOld = Integer.parseInt(sdfMonth.format(old))

            // Example: an event from March 2021 viewed in 2023 fails both checks and becomes
            // "2021" + fc_year + "3" + fc_month, because monthOld is an Int and has no leading
            // zero.
            val response: String =
                    if (weekNow == weekOld && weekYear(yearNow, monthNow, weekNow) == weekYear(yearOld, monthOld, weekOld)) {
                        mContext.getString(R.string.this_week)
                    } else if (monthNow == monthOld && yearNow == yearOld) {
                        mContext.getString(R.string.this_month)
                    } else {
                        "${yearOld}${mContext.getString(R.string.fc_year)}${monthOld}${mContext.getString(R.string.fc_month)}"
                    }
            return response
        }
    }

    private var results: ArrayList<Event> = ArrayList()
    private var resultHolder = SearchResultsHolder(context)
    private val headerFilter = HashSet<String>()
    private var mViewType = ""

    private fun initHeaderDate(list: List<Event>?) {
        list?.forEach { event ->
            val header = getFormattedDate(event.originServerTs)
            // Events are visited in list order, so the first event of each period gets the header
            // and later ones keep whatever header they already had.
            if (!headerFilter.contains(header)) {
                event.header = header
                headerFilter.add(header)
            }
        }
    }

    override fun getItemCount(): Int {
        return results.size
    }

    override fun getItemViewType(position: Int): Int {
        // Every position returns the same type, derived from the view-type string last passed to
        // setData with a non-null list.
        return resultHolder.getViewType(mViewType)
    }

    fun moreData(list: List<Event>?) {
        if (list == null) return
        // The start index is taken before appending so that the insert notification covers exactly
        // the new range; a null list returns without any notification.
        val start = results.size
        results.addAll(list)
        initHeaderDate(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun setData(list: List<Event>?, viewType: String) {
        results.clear()
        headerFilter.clear()
        list?.let {
            mViewType = viewType
            results.addAll(it)
            initHeaderDate(it)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseResultHolder, position: Int) {
        resultHolder.bind(holder, results[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseResultHolder {
        return resultHolder.getHolder(parent, viewType)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
