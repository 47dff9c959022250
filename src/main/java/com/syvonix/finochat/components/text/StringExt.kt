package com.syvonix.finochat.components.text

import android.net.Uri
import android.util.Patterns
import java.net.URLEncoder

/**
 * The part of this text that the key matches, or null when it doesn't match. The key matches the
 * text itself (ignoring case), the pinyin of its Chinese characters ("zhang" gives "张" of "张三"),
 * or their initials ("zs" gives "张三").
 */
fun String?.getMatchedString(key: String?): String? {
    if (this.isNullOrEmpty() || key.isNullOrEmpty()) {
        return null
    }
    val index = indexOf(key, ignoreCase = true)
    if (index >= 0) {
        return substring(index, index + key.length)
    }
    val lowerKey = key.toLowerCase()
    val parser = CharacterParser.getInstance()
    val spellings = map { (parser.convert(it) ?: it.toString()).toLowerCase() }
    // The key spelled from the start of one character on, ending within a later character
    for (start in spellings.indices) {
        var spelled = ""
        for (end in start until spellings.size) {
            spelled += spellings[end]
            if (spelled.startsWith(lowerKey)) {
                return substring(start, end + 1)
            }
            if (!lowerKey.startsWith(spelled)) {
                break
            }
        }
    }
    // The key as the initials of consecutive characters
    val initials = spellings.joinToString("") { it.take(1) }
    val initialsIndex = initials.indexOf(lowerKey)
    if (initialsIndex >= 0) {
        return substring(initialsIndex, initialsIndex + lowerKey.length)
    }
    return null
}

@JvmName("matchedString")
fun getMatchedString(str: String?, key: String?): String? = str.getMatchedString(key)

fun String?.isMatched(key: String?): Boolean = !getMatchedString(key).isNullOrEmpty()

/**
 * True for null, empty or whitespace-only text.
 */
fun CharSequence?.isBlank(): Boolean = this == null || all { it.isWhitespace() }

@JvmName("isBlankText")
fun isBlank(str: CharSequence?): Boolean = str.isBlank()

/**
 * This text, or other when this is null or empty.
 */
fun String?.or(other: String): String = if (this.isNullOrEmpty()) other else this

@JvmName("orText")
fun or(str: String?, other: String): String = str.or(other)

fun String?.isUrl(): Boolean = !isNullOrEmpty() && Patterns.WEB_URL.matcher(this).matches()

/**
 * Whether the text is made of digits only (and isn't empty).
 */
fun String.isNumeric(): Boolean = isNotEmpty() && all { it in '0'..'9' }

fun String.removeSuffix(suffix: String, ignoreCase: Boolean): String {
    return if (endsWith(suffix, ignoreCase)) substring(0, length - suffix.length) else this
}

/**
 * The extension of a file name without its dot ("a.tar.gz" gives "gz"), or null without one.
 */
fun String?.getFileExt(): String? {
    if (this == null) {
        return null
    }
    val index = lastIndexOf('.')
    return if (index >= 0 && index < length - 1) substring(index + 1) else null
}

@JvmName("fileExt")
fun getFileExt(name: String?): String? = name.getFileExt()

/**
 * The url without the named query parameters; the others keep their order.
 */
fun String.removeQueryParams(names: List<String>): String {
    val uri = Uri.parse(this)
    if (uri.isOpaque || uri.query == null) {
        return this
    }
    val builder = uri.buildUpon().clearQuery()
    for (name in uri.queryParameterNames) {
        if (name !in names) {
            for (value in uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value)
            }
        }
    }
    return builder.build().toString()
}

/**
 * The map as a query string, "?a=1&b=2", its values url-encoded; null values are left out, and
 * nothing left gives "".
 */
fun Map<String, String?>.toRequestParams(): String {
    val params = filterValues { it != null }
        .map { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
    return if (params.isEmpty()) "" else params.joinToString("&", prefix = "?")
}
