package com.syvonix.finochat.components.utils

import com.syvonix.finochat.components.text.CharacterParser

/**
 * Orders names by their pinyin spelling, so Chinese and Latin names sort together alphabetically
 * ("张三" as "zhangsan"). A null name sorts first.
 */
class HanZiComparator : Comparator<String?> {

    override fun compare(o1: String?, o2: String?): Int {
        val parser = CharacterParser.getInstance()
        val s1 = o1?.let { parser.getSpelling(it).toLowerCase() } ?: ""
        val s2 = o2?.let { parser.getSpelling(it).toLowerCase() } ?: ""
        return s1.compareTo(s2)
    }
}
