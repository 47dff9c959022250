/*
 * Turns epoch-millisecond timestamps into relative display strings for chat lists, file lists and
 * summaries, and holds small date helpers. Each relative formatter counts days from zeroTimeDate,
 * which is local midnight of the timestamp's day. It then picks one of four branches: same day,
 * one day earlier, under a week, or older. formatDate instead builds a SimpleDateFormat pattern
 * from its flags and formats the timestamp through dateFormat.
 */
package com.syvonix.finochat.components.text

import android.content.Context
import android.text.format.DateUtils
import com.syvonix.finochat.repository.matrix.context
import com.syvonix.finochat.sdkcommon.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

private const val DATE_FORMAT_YYYY_MM_DD = "yyyy/MM/dd"

/**
 * Format a chat timestamp
 *
 */
fun chatTs2String(context: Context, timestamp: Long): String {
    var text: String
    val currentTs = System.currentTimeMillis()
    // Counts whole days from midnight of the target's day to now, rounding down. A timestamp
    // yesterday at 23:00 read today at 10:00 gives 34 hours, so 1, which takes the yesterday
    // branch. A future timestamp gives a negative value and falls into the weekday branch.
    val currentDiff = (currentTs - zeroTimeDate(timestamp)) / (3600 * 24 * 1000)

    if (0L == currentDiff) {
        text = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME)
    } else if (1L == currentDiff) {
        text = "${context.getString(R.string.yesterday)} ${DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME)}"
    } else if (7 > currentDiff) {
        text = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_ALL)
    } else {
        text = DateUtils.formatDateTime(
            context,
            timestamp,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR
        )
    }
    return text
}

fun formatDate(
    timestamp: Long,
    showYear: Boolean = true,
    onlyIfOtherYear: Boolean = true,
    showDate: Boolean = true,
    showYesterday: Boolean = false,
    showToday: Boolean = false,
    showTomorrow: Boolean = false,
    showWeekday: Boolean = false,
    onlyWithinWeek: Boolean = false,
    showTime: Boolean = true,
    onlyIfSameYear: Boolean = false,
    showSeconds: Boolean = false
): String {
    val today = Calendar.getInstance()
    val target = Calendar.getInstance()
        .also { it.timeInMillis = timestamp }
    // This value is only compared with 0, to hide the year or the time when the years differ.
    val yearDiff = today[Calendar.YEAR] - target[Calendar.YEAR]
    // Whole calendar days between the two local dates, so a positive value means the target is earlier.
    val dayDiff = Math.round((zeroTimeDate(today.timeInMillis) - zeroTimeDate(timestamp)) / (3600.0 * 24 * 1000)).toInt()
    val weekday = target[Calendar.DAY_OF_WEEK]
    // Indexed by DAY_OF_WEEK - 1, so entry 0 matches Calendar.SUNDAY, which is 1.
    val weekdays = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    // With the defaults the year shows only when it differs from the current year, so a date from
    // earlier this year formats as MM月dd日 HH:mm.
    val yearPart = if (showYear && (!onlyIfOtherYear || yearDiff != 0)) "yyyy年" else ""
    val datePart = when {
        !showDate -> ""
        // The resource text is wrapped in quotes, with any apostrophe doubled, so SimpleDateFormat
        // prints it literally instead of reading its letters as pattern fields.
        dayDiff == 0 && showToday -> "'${context.getString(R.string.today).replace("'", "''")}' "
        dayDiff == 1 && showYesterday -> "昨天 "
        dayDiff == -1 && showTomorrow -> "明天 "
        else -> "MM月dd日 "
    }
    // dayDiff < 7 also holds for future dates, so with onlyWithinWeek a date any number of days
    // ahead still shows its weekday.
    val weekdayPart = if (showWeekday && (dayDiff < 7 || !onlyWithinWeek)) {
        "${weekdays[weekday - 1]} "
    } else {
        ""
    }
    // For dates in another year the time is dropped only when onlyIfSameYear is set.
    val timePart = if (!showTime || (onlyIfSameYear && yearDiff != 0)) {
        ""
    } else {
        "HH:mm" + (if (showSeconds) ":ss" else "")
    }
    return dateFormat("$yearPart$datePart$weekdayPart$timePart")
        .format(timestamp)
}

/**
 * Returns today or yesterday, the weekday within a week, otherwise the date in "yyyy/MM/dd" format
 *
 * @param timestamp
 * @return the formatted time, or null without a context
 */
fun spaceFileListTsToString(context: Context?, timestamp: Long): String? {
    context ?: return null
    var text: String
    val currentTs = System.currentTimeMillis()
    // Uses the same day count as chatTs2String, but here today and yesterday become bare labels
    // with no time.
    val currentDiff = (currentTs - zeroTimeDate(timestamp)) / (3600 * 24 * 1000)

    if (0L == currentDiff) {
        text = context.getString(R.string.today)
    } else if (1L == currentDiff) {
        text = context.getString(R.string.yesterday)
    } else if (7 > currentDiff) {
        text = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_ALL)
    } else {
        text = android.text.format.DateFormat.format(DATE_FORMAT_YYYY_MM_DD, timestamp).toString()
    }
    return text
}


/**
 * Returns the time for today, yesterday, the weekday within a week, otherwise the date in "yyyy/MM/dd" format
 *
 * @param timestamp
 * @return the formatted time, or null without a context
 */
fun summaryTsToString(context: Context?, timestamp: Long): String? {
    context ?: return null
    var text: String
    val currentTs = System.currentTimeMillis()
    // Differs from spaceFileListTsToString only on the same day, where it shows the clock time
    // instead of a label.
    val currentDiff = (currentTs - zeroTimeDate(timestamp)) / (3600 * 24 * 1000)

    if (0L == currentDiff
    ) {
        text = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME)
    } else if (1L == currentDiff) {
        text = context.getString(R.string.yesterday)
    } else if (7 > currentDiff) {
        text = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_ALL)
    } else {
        text = android.text.format.DateFormat.format(DATE_FORMAT_YYYY_MM_DD, timestamp).toString()
    }
    return text
}


/**
 * Returns local midnight, in the default time zone, of the day containing timestamp; every day
 * comparison above subtracts from this value.
 */
fun zeroTimeDate(timestamp: Long): Long {
    val calendar = GregorianCalendar()
    calendar.timeInMillis = timestamp
    calendar.let {
        it[Calendar.HOUR_OF_DAY] = 0//24小时制
        it[Calendar.MINUTE] = 0
        it[Calendar.SECOND] = 0
        it[Calendar.MILLISECOND] = 0
    }
    return calendar.timeInMillis
}

/**
 * Creates a new formatter on each call, using the default locale.
 */
fun dateFormat(pattern: String): DateFormat = SimpleDateFormat(pattern, Locale.getDefault())

/**
 * 获取月份的天数，这里的月份从0-11
 */
fun getDayOfMonth(year: Int, month: Int): Int {
    // month is 0-based, so 1 is February: 2000 gives 29 (divisible by 400), 1900 gives 28
    // (divisible by 100 but not 400), 2024 gives 29. Any month outside 0–11 gives 0.
    return when ((month + 1)) {
        1 -> 31
        2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
        3 -> 31
        4 -> 30
        5 -> 31
        6 -> 30
        7 -> 31
        8 -> 31
        9 -> 30
        10 -> 31
        11 -> 30
        12 -> 31
        else -> 0
    }
}
