/*
 * A small DSL for styled text: each style function takes its text from a lambda, wraps it in a
 * SpannableStringBuilder and attaches one span object through span(). Ranges use first as the
 * start and last as the exclusive end, and with no ranges the whole text is styled. Inside span {
 * }, the plus and unary plus operators join these builders into one result.
 */
package com.syvonix.finochat.components.text

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View

class SpannableContext {

    fun background(
            color: Int,
            vararg ranges: IntRange = arrayOf(),
            text: () -> CharSequence
    ): SpannableStringBuilder = span(BackgroundColorSpan(color), text(), *ranges)

    fun bold(vararg ranges: IntRange = arrayOf(), text: () -> CharSequence): SpannableStringBuilder =
            span(StyleSpan(Typeface.BOLD), text(), *ranges)

    /**
     * underline decides whether the link is drawn underlined. It is set after the ClickableSpan
     * defaults, so it overrides them.
     */
    fun click(
            click: (View) -> Unit,
            underline: Boolean = true,
            vararg ranges: IntRange = arrayOf(),
            text: () -> CharSequence
    ): SpannableStringBuilder =
            span(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    click.invoke(widget)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = underline
                }
            }, text(), *ranges)

    fun color(color: Int, vararg ranges: IntRange = arrayOf(), text: () -> CharSequence) =
            span(ForegroundColorSpan(color), text(), *ranges)

    /**
     * Styles every match of regex. An empty regex yields no ranges, which span() then treats as
     * the whole text.
     */
    fun color(color: Int, regex: String, text: () -> CharSequence) = text.invoke().run {
        val colorSpan = ForegroundColorSpan(color)
        val ranges = this.rangeOf(regex)
        span(colorSpan, this, *ranges)
    }

    fun italic(vararg ranges: IntRange = arrayOf(), text: () -> CharSequence): SpannableStringBuilder =
            span(StyleSpan(Typeface.ITALIC), text(), *ranges)

    // Each match becomes a range whose last value is the exclusive end, as span() expects
    fun CharSequence.rangeOf(regex: String): Array<IntRange> =
            if (regex.isEmpty())
                arrayOf()
            else Regex(regex).findAll(this)
                    .map { IntRange(it.range.first, it.range.last + 1) }
                    .filter { !it.isEmpty() }
                    .toList()
                    .toTypedArray()

    /**
     * Appends into the left builder itself and returns it, so a chain a + b + c grows a.
     */
    operator fun SpannableStringBuilder.plus(other: CharSequence): SpannableStringBuilder =
            apply { append(other) }

    /**
     * bold(0..3) { "Hello" } styles characters 0 to 2, "Hel", because last is the exclusive end.
     * SPAN_EXCLUSIVE_EXCLUSIVE leaves text typed at either edge unstyled.
     */
    fun span(span: Any, text: CharSequence, vararg ranges: IntRange = arrayOf(IntRange(0, text.length))): SpannableStringBuilder =
            SpannableStringBuilder.valueOf(text).apply {
                (if (ranges.isEmpty()) arrayOf(IntRange(0, text.length)) else ranges)
                        .forEach { range -> setSpan(span, range.first, range.last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
            }

    /**
     * Lifts plain text into a builder so it can start a plus chain.
     */
    operator fun CharSequence.unaryPlus(): SpannableStringBuilder = SpannableStringBuilder.valueOf(this)

    fun url(url: String, vararg ranges: IntRange = arrayOf(), text: () -> CharSequence): SpannableStringBuilder =
            span(URLSpan(url), text(), *ranges)

}
