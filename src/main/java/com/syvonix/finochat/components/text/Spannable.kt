/*
 * Runs a builder block against a fresh SpannableContext and returns the builder it produces.
 */
package com.syvonix.finochat.components.text

import android.text.SpannableStringBuilder

fun span(init: SpannableContext.() -> SpannableStringBuilder): SpannableStringBuilder = SpannableContext().init()
