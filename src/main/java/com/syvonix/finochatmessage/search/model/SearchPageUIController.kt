package com.syvonix.finochatmessage.search.model

import androidx.lifecycle.w
import com.syvonix.finochatmessage.search.annotation.PAGE_STATE_ON_ENTER
import java.util.ArrayList
import org.gallarel.androidsdk.rest.model.Event

data class SearchPageUIController(
    val pageState: w<String> = w(),
    val isEmpty: w<Boolean> = w(),
    val searchFilters: w<ArrayList<SearchFilter>> = w(),
    val resultList: w<ArrayList<Event>> = w(),
    val onLoadMore: w<String> = w(),
    val keyword: w<String> = w(),
    val emptyHint: w<CharSequence> = w(),
    val searchHint: w<String> = w(),
    val filterText: w<String> = w(),
    val filterEnterVisible: w<Boolean> = w(),
    val filterViewVisible: w<Boolean> = w(),
    val isLoading: w<Boolean> = w()
) {
    /**
     * At construction every field is passed a default: PAGE_STATE_ON_ENTER, empty lists, false
     * flags and empty strings.
     */
    init {
        pageState.b(PAGE_STATE_ON_ENTER)
        isEmpty.b(false)
        searchFilters.b(arrayListOf())
        resultList.b(arrayListOf())
        onLoadMore.b("")
        keyword.b("")
        emptyHint.b("")
        searchHint.b("")
        filterText.b("")
        filterEnterVisible.b(false)
        filterViewVisible.b(false)
        isLoading.b(false)
    }
}
