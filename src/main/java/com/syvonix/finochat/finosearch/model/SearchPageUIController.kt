/*
 * Holds a search page's observable state as LiveData fields, one per concern: page state,
 * emptiness, filters, results, hints and loading. Callers may pass their own LiveData instances or
 * take the defaults.
 */
package com.syvonix.finochat.finosearch.model

import androidx.lifecycle.MutableLiveData

import java.util.ArrayList

data class SearchPageUIController(val pageState: MutableLiveData<String> = MutableLiveData(),
                                  val isEmpty: MutableLiveData<Boolean> = MutableLiveData(),
                                  val searchFilters: MutableLiveData<ArrayList<SearchFilter>> = MutableLiveData(),
                                  val resultList: MutableLiveData<ArrayList<BaseSearchResult>> = MutableLiveData(),
                                  val emptyHint: MutableLiveData<CharSequence> = MutableLiveData(),
                                  val searchHint: MutableLiveData<String> = MutableLiveData(),
                                  val isLoading: MutableLiveData<Boolean> = MutableLiveData()) {
    /**
     * Overwrites any value a passed-in LiveData already held, so every field starts with a
     * non-null value. setValue must run on the main thread, so construction must happen there too.
     */
    init {
        pageState.setValue("onEnter")
        isEmpty.setValue(false)
        searchFilters.setValue(ArrayList())
        resultList.setValue(ArrayList())
        emptyHint.setValue("")
        searchHint.setValue("")
        isLoading.setValue(false)
    }
}
