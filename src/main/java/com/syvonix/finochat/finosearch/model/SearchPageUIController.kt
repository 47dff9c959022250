package com.syvonix.finochat.finosearch.model

import androidx.lifecycle.w

import java.util.ArrayList

data class SearchPageUIController(val pageState: w<String> = w(),
                                  val isEmpty: w<Boolean> = w(),
                                  val searchFilters: w<ArrayList<SearchFilter>> = w(),
                                  val resultList: w<ArrayList<BaseSearchResult>> = w(),
                                  val emptyHint: w<CharSequence> = w(),
                                  val searchHint: w<String> = w(),
                                  val isLoading: w<Boolean> = w()) {
    init {
        pageState.b("onEnter")
        isEmpty.b(false)
        searchFilters.b(ArrayList())
        resultList.b(ArrayList())
        emptyHint.b("")
        searchHint.b("")
        isLoading.b(false)
    }
}
