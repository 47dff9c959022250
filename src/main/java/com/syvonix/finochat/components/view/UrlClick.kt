/*
 * Makes a TextView's web links open in the app's WebViewActivity: it keeps the URLSpans already in
 * the text, or adds them with Linkify when there are none, then replaces each with a ClickableSpan
 * over the same range.
 */
package com.syvonix.finochat.components.view

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import com.syvonix.finochat.modules.common.WebViewActivity

/**
 * Makes the web links in the text clickable and opens them in the app's web view instead of the
 * browser.
 */
fun TextView.replaceUrlClickBehavior() {
    val spannable = SpannableString(text)
    // Linkify runs only when the text has no URLSpan, so links already in the text keep their own
    // ranges and targets.
    if (spannable.getSpans(0, spannable.length, URLSpan::class.java).isEmpty()) {
        Linkify.addLinks(spannable, Linkify.WEB_URLS)
    }
    for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
        val start = spannable.getSpanStart(span)
        val end = spannable.getSpanEnd(span)
        val url = span.url
        spannable.removeSpan(span)
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(widget.context, url)
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    text = spannable
    // Without LinkMovementMethod the TextView doesn't send taps to the ClickableSpans.
    movementMethod = LinkMovementMethod.getInstance()
}
