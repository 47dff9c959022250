/*
 * Shows a scrollable calendar of a room's months and lets the user jump to a day's first message.
 * onCreate builds an outer vertical list of month strings; each month row binds an inner
 * seven-column grid of day cells. loadMsgs then fetches per-day results up to today, stores them
 * in dailyMsgs, and inserts one entry per month; when that succeeds, the list scrolls to its last
 * row. The day cells read dailyMsgs and selectDate to pick their colors, and tapping a day that
 * has results updates selectDate, redraws every month and opens the room.
 */
package com.syvonix.finochatmessage.search.view

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.graphics.gradient
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.text.dateFormat
import com.syvonix.finochat.components.text.getDayOfMonth
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.RoomActivity
import com.syvonix.utility.utils.attrColor
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_date_search.*
import kotlinx.android.synthetic.main.item_calendar_date.view.*
import kotlinx.android.synthetic.main.item_calendar_month.view.*
import org.jetbrains.anko.dip
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.search.DailyMsgSearchResult

class SearchDateActivity : BaseActivity() {

    companion object {
        const val TAG = "SearchDateActivity"
    }
    /**
     * Key of the highlighted day in "yyyy-MM-dd" form; stays null unless today has results or the
     * user taps a day that does.
     */
    private var selectDate: String? = null
    /**
     * Read from the intent extra on first use; getStringExtra yields null when the extra is
     * absent.
     */
    private val roomId by lazy { intent.getStringExtra("roomId") }
    private lateinit var calendarAdapter: BaseAdapter<String>
    /**
     * Filled only by loadMsgs; day binding and clicks search it by date to decide styling and
     * whether a tap does anything.
     */
    private val dailyMsgs = mutableListOf<DailyMsgSearchResult>()
    /**
     * One pattern for formatting and parsing, so every key built here compares equal as a string
     * for the same day.
     */
    private val dateFormat: DateFormat = dateFormat("yyyy-MM-dd")

    /**
     * Runs callback only on a non-null result; every failure path ends in onError, so no scroll
     * happens then.
     */
    private fun loadMsgs(callback: () -> Unit) {
        val endDate = dateFormat.format(Date())
        // The start argument is empty and the end is today; the `!!` throws if there is no current
        // session.
        ServiceFactory.getInstance().sessionManager.currentSession!!.eventsApiClient.dailyMsgSearch(roomId, "", endDate, object : ApiCallback<List<DailyMsgSearchResult>> {
            override fun onSuccess(results: List<DailyMsgSearchResult>?) {
                if (results != null) {
                    dailyMsgs.addAll(results)
                    // Today starts selected only when the results contain an entry for today.
                    dailyMsgs.find { it.date == dateFormat.format(Date()) }?.let { selectDate = it.date }
                    val calendar = Calendar.getInstance()
                    calendar.time = dateFormat.parse(endDate)!!
                    // Moving to the 1st makes the loop bound compare whole months, not days.
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    val (lastYear, lastMonth) = calendar.get(Calendar.YEAR) to calendar.get(Calendar.MONTH)
                    // The first result's date fixes the first month; with an empty list the start
                    // is the current month, giving exactly one entry.
                    val startDate = if (results.isNotEmpty()) results[0].date else dateFormat.format(calendar.time)
                    calendar.time = dateFormat.parse(startDate)!!
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    // One entry per month, from the first result up to the current month
                    val dates = mutableListOf<String>()
                    // Inclusive year-then-month comparison: a first result in November and today
                    // in February of the next year yields four entries, November through February,
                    // each on the 1st.
                    while (calendar.get(Calendar.YEAR) < lastYear || (calendar.get(Calendar.YEAR) == lastYear && calendar.get(Calendar.MONTH) <= lastMonth)) {
                        dates.add(dateFormat.format(calendar.time))
                        calendar.add(Calendar.MONTH, 1)
                    }
                    // Inserted at position 0; calendarAdapter must already be assigned, which
                    // onCreate does before calling loadMsgs.
                    calendarAdapter.add(0, dates)
                    callback()
                } else {
                    onError()
                }
            }

            override fun onUnexpectedError(e: Exception?) {
                onError(e?.message)
            }

            override fun onNetworkError(e: Exception?) {
                onError(e?.message)
            }

            override fun onMatrixError(e: MatrixError?) {
                onError(e?.error)
            }

            // Logs the message and shows a short toast; the callback passed to loadMsgs is not
            // called.
            fun onError(msg: String? = null) {
                Log.e(TAG, "loadMsgs:$msg")
                Toast.makeText(this@SearchDateActivity, "加载失败，请检查网络", Toast.LENGTH_SHORT).show()
            }
        })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_date_search)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.search_by_date)

        // The outer list has no items until loadMsgs adds month entries.
        rv_calendar.layoutManager = LinearLayoutManager(rv_calendar.context, RecyclerView.VERTICAL, false)
        val adapter = BaseAdapter<String>()
        // Each item is a month string on its 1st, so the calendar below also lands on that day.
        adapter.item(R.layout.item_calendar_month, { name, position ->
            val holder = this
            val calendar = Calendar.getInstance()
            val date = dateFormat.parse(name)!!
            calendar.time = date
            val currentYear = calendar.get(Calendar.YEAR)
            val currentMonth = calendar.get(Calendar.MONTH)
            val lang = Locale.getDefault().language
            // Any language code containing "en" gets spelled-out month names; all others use
            // numbers plus localized suffixes.
            if (lang.contains("en")) {
                var monthStr = (calendar.get(Calendar.MONTH) + 1).toString()
                when (monthStr) {
                    "1" -> {
                        monthStr = "January"
                    }
                    "2" -> {
                        monthStr = "February"
                    }
                    "3" -> {
                        monthStr = "March"
                    }
                    "4" -> {
                        monthStr = "April"
                    }
                    "5" -> {
                        monthStr = "May"
                    }
                    "6" -> {
                        monthStr = "June"
                    }
                    "7" -> {
                        monthStr = "July"
                    }
                    "8" -> {
                        monthStr = "August"
                    }
                    "9" -> {
                        monthStr = "September"
                    }
                    "10" -> {
                        monthStr = "October"
                    }
                    "11" -> {
                        monthStr = "November"
                    }
                    "12" -> {
                        monthStr = "December"
                    }
                }
                // The year appears only for January or the first row, so other months read like
                // "March " with a trailing space.
                holder.itemView.month.text = "$monthStr ${if (currentMonth == 0 || position == 0) "$currentYear" else ""}"
            } else {
                // Non-English form: the optional year with its suffix, then the one-based month
                // number with its suffix.
                holder.itemView.month.text = "${if (currentMonth == 0 || position == 0) currentYear.toString() + getString(R.string.fc_year) else ""}${calendar.get(Calendar.MONTH) + 1}${getString(R.string.fc_month)}"
            }

            // The weekday of the 1st, from 1 for Sunday to 7 for Saturday.
            val firstWeek = calendar.get(Calendar.DAY_OF_WEEK)
            // The current month only lists days up to today
            val days = if (currentYear == (Date().year + 1900) && currentMonth == Date().month) Date().date else getDayOfMonth(currentYear, currentMonth)
            // Leading zeros are empty cells that shift the first day to its weekday column
            val dateList = mutableListOf<Int>()
            // A 1st on a Wednesday (4) gives three blank cells, so the grid's first column is
            // Sunday.
            dateList.addAll(List(firstWeek - 1) { 0 })
            dateList.addAll((1..days).toList())
            // Seven columns, one per weekday.
            holder.itemView.rv_date.layoutManager = GridLayoutManager(holder.itemView.rv_date.context, 7, RecyclerView.VERTICAL, false)
            // A fresh day adapter is built each time a month row binds.
            val dateAdapter = BaseListAdapter<Int>(DiffItemCallback())
            dateAdapter.item(R.layout.item_calendar_date, { date, _ ->
                val dateHolder = this
                // Blank cells get no text, color or background set.
                if (date != 0) {
                    val time = Calendar.getInstance().apply { set(currentYear, currentMonth, date) }.time
                    val key = dateFormat.format(time)
                    dateHolder.itemView.date.text = "$date"
                    // Matches by comparing parsed dates rather than raw strings.
                    val dailyMsg = dailyMsgs.find { dateFormat.parse(it.date) == dateFormat.parse(key) }
                    val isToday = key == dateFormat.format(Date())
                    val selected = selectDate == key
                    // White text when the day is selected, or is today with no results; dark text
                    // for days with results; faded text for all other days.
                    dateHolder.itemView.date.setTextColor(Color.parseColor(if (selected || (isToday && dailyMsg == null)) "#ffffff" else if (dailyMsg != null) "#030d1e" else "#4d030d1e"))
                    // A 34dp circle: theme color when selected, faded gray for today without
                    // results; all other days get no background.
                    dateHolder.itemView.date.background = if (key == selectDate || (isToday && dailyMsg == null)) gradient {
                        shape = GradientDrawable.OVAL
                        setColor(if (selectDate == key) attrColor(R.attr.TP_color_normal) else Color.parseColor("#4d030d1e"))
                        setSize(holder.itemView.rv_date.context.dip(34), holder.itemView.rv_date.context.dip(34))
                    } else null
                    dateHolder.itemView.today.visibility = if (isToday) View.VISIBLE else View.GONE
                    // The "today" label follows the same theme-color, dark and faded rules as the
                    // day number.
                    dateHolder.itemView.today.setTextColor(if (selectDate == key) attrColor(R.attr.TP_color_normal) else if (isToday && dailyMsg != null) Color.parseColor("#030d1e") else Color.parseColor("#4d030d1e"))
                }
            }, onClick = { date, _ ->
                if (date > 0) {
                    val time = Calendar.getInstance().apply { set(currentYear, currentMonth, date) }.time
                    val key = dateFormat.format(time)
                    // Only days with results react to a tap; other days ignore it.
                    dailyMsgs.find { dateFormat.parse(it.date) == dateFormat.parse(key) }?.let {
                        selectDate = key
                        // Rebinding every month clears the old highlight and draws the new one.
                        calendarAdapter.notifyDataSetChanged()
                        // Opens the room at that day's first event.
                        RoomActivity.start(holder.itemView.rv_date.context, roomId, it.firstEventId, false)
                    }
                }
            })
            dateAdapter.submitList(dateList)
            holder.itemView.rv_date.adapter = dateAdapter
        })
        rv_calendar.adapter = adapter
        calendarAdapter = adapter
        loadMsgs {
            // The last row is the current month, since months are added oldest first.
            rv_calendar.scrollToPosition(calendarAdapter.itemCount - 1)
        }
    }
}
