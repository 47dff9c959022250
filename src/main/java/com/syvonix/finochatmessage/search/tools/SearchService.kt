/*
 * Builds the search filter list for a room, pairing each type key with a localized title from
 * string resources. The list is rebuilt on every call and keeps a fixed order: date, media, file,
 * link, then group member.
 */
package com.syvonix.finochatmessage.search.tools

import android.content.Context
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.search.model.SearchFilter

/**
 * 消息搜索服务类
 *
 * @param context [Context]
 */
class SearchService(val context: Context) {

    /**
     * 获取所有的 [SearchFilter]，单聊时不包含群成员筛选
     */
    fun getSearchFilters(isDirect: Boolean): ArrayList<SearchFilter> {
        // Capacity 5 is the largest count this method can add: four fixed entries plus the
        // group-member one.
        val titles = ArrayList<SearchFilter>(5)
        var type: String
        var title = context.getString(R.string.fino_message_search_date)
        type = "date"
        titles.add(SearchFilter(type, title))
        title = context.getString(R.string.fc_image_and_video)
        type = "media"
        titles.add(SearchFilter(type, title))
        title = context.getString(R.string.fino_message_search_file)
        type = "file"
        titles.add(SearchFilter(type, title))
        title = context.getString(R.string.fino_message_search_link)
        type = "url"
        titles.add(SearchFilter(type, title))
        // A direct chat gets four filters and a group chat five, with the member filter always
        // last.
        if (!isDirect) {
            title = context.getString(R.string.fino_message_search_group_member)
            type = "members"
            titles.add(SearchFilter(type, title))
        }
        return titles
    }

}
