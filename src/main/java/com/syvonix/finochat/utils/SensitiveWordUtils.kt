package com.syvonix.finochat.utils

import android.annotation.SuppressLint
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.rest.apiService

/**
 * The sensitive words of the app type, which compliance masks in messages before they are sent.
 */
object SensitiveWordUtils {

    /**
     * Longest first, so a word is masked whole before any shorter word inside it.
     */
    @Volatile
    private var words: List<String> = emptyList()

    /**
     * Loads the word list of the app type from the server; until it arrives no word is sensitive.
     */
    @SuppressLint("CheckResult")
    fun init(appType: String) {
        apiService.fetchSensitiveByType(appType).asyncIO()
                .subscribe({
                    words = it.words.orEmpty().filter { word -> word.isNotEmpty() }.sortedByDescending { word -> word.length }
                }, {
                    Log.e("SensitiveWordUtils", "init : ${it.localizedMessage}")
                })
    }

    fun hasSensitiveWord(text: String?): Boolean {
        if (text.isNullOrEmpty()) {
            return false
        }
        return words.any { text.contains(it) }
    }

    /**
     * The text with each occurrence of a sensitive word replaced by replacement, e.g. "****".
     */
    fun replaceSensitiveWord(text: String?, replacement: String): String {
        var result = text ?: ""
        words.forEach {
            result = result.replace(it, replacement)
        }
        return result
    }
}
