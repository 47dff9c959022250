package com.syvonix.finochat.components.text

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

/**
 * Spells Chinese characters in pinyin (lower case, no tones, "ü" as "v"); every other character
 * is kept as it is. A character with several readings takes its first.
 */
class CharacterParser private constructor() {

    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    /**
     * The pinyin of one character, or null when it is not a Chinese character.
     */
    fun convert(c: Char): String? {
        return try {
            PinyinHelper.toHanyuPinyinStringArray(c, format)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The whole text in pinyin: "张三abc" gives "zhangsanabc".
     */
    fun getSpelling(chs: String): String {
        val buffer = StringBuilder()
        for (c in chs) {
            buffer.append(convert(c) ?: c.toString())
        }
        return buffer.toString()
    }

    /**
     * The first letter of each character's pinyin, in lower case: "所有人" gives "syr"; other
     * characters are kept, lower-cased.
     */
    fun getSpellingPrefix(chs: String): String {
        val buffer = StringBuilder()
        for (c in chs) {
            buffer.append(convert(c)?.firstOrNull() ?: c.toLowerCase())
        }
        return buffer.toString()
    }

    companion object {
        private val parser by lazy { CharacterParser() }

        @JvmStatic
        fun getInstance(): CharacterParser = parser
    }
}
