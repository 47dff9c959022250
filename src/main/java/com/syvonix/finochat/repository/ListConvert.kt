/*
 * Stores a List<String> column as a JSON array string, e.g. ["a","b"], and parses it back; null
 * passes through unchanged both ways.
 */
package com.syvonix.finochat.repository

import com.syvonix.finochat.components.utils.gson.gson
import com.syvonix.finochat.components.utils.gson.toJson
import com.google.gson.reflect.TypeToken
import org.greenrobot.greendao.converter.PropertyConverter

class ListConvert : PropertyConverter<List<String>, String> {

    override fun convertToDatabaseValue(list: List<String>?): String? {
        return list?.toJson()
    }

    override fun convertToEntityProperty(data: String?): List<String>? {
        return data?.let {
            // The TypeToken keeps the element type that generic erasure would lose.
            gson.fromJson<ArrayList<String>>(it, object : TypeToken<ArrayList<String>>() {}.type)
        }
    }
}
