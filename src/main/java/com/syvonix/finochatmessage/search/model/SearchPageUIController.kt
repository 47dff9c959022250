/*
 * Groups the observable state of the search page into one holder of LiveData fields. Each field is
 * a constructor parameter, so a caller can pass its own. The init block still overwrites every
 * value, so all fields start at defaults: the on-enter page state, empty lists, empty strings and
 * false flags. Observers therefore never receive a null first value.
 */
package com.syvonix.finochatmessage.search.model

import androidx.lifecycle.MutableLiveData
import com.syvonix.finochatmessage.search.annotation.PAGE_STATE_ON_ENTER
import java.util.ArrayList
import org.gallarel.androidsdk.rest.model.Event

data class SearchPageUIController(
    val pageState: MutableLiveData<String> = MutableLiveData(),
    val isEmpty: MutableLiveData<Boolean> = MutableLiveData(),
    val searchFilters: MutableLiveData<ArrayList<SearchFilter>> = MutableLiveData(),
    val resultList: MutableLiveData<ArrayList<Event>> = MutableLiveData(),
    val onLoadMore: MutableLiveData<String> = MutableLiveData(),
    val keyword: MutableLiveData<String> = MutableLiveData(),
    val emptyHint: MutableLiveData<CharSequence> = MutableLiveData(),
    val searchHint: MutableLiveData<String> = MutableLiveData(),
    val filterText: MutableLiveData<String> = MutableLiveData(),
    val filterEnterVisible: MutableLiveData<Boolean> = MutableLiveData(),
    val filterViewVisible: MutableLiveData<Boolean> = MutableLiveData(),
    val isLoading: MutableLiveData<Boolean> = MutableLiveData()
) {
    /**
     * These are setValue calls, which LiveData allows only on the main thread, so this object must
     * be constructed there.
     */
    init {
        pageState.value = PAGE_STATE_ON_ENTER
        isEmpty.value = false
        searchFilters.value = arrayListOf()
        resultList.value = arrayListOf()
        onLoadMore.value = ""
        keyword.value = ""
        emptyHint.value = ""
        searchHint.value = ""
        filterText.value = ""
        filterEnterVisible.value = false
        filterViewVisible.value = false
        isLoading.value = false
    }
}
