package com.syvonix.finochat.netdisk.search.bean

import android.util.SparseArray

import androidx.lifecycle.MutableLiveData

import com.syvonix.finochat.model.space.SpaceFile

import java.util.ArrayList

/**
 * View controller for file search ui.
 */
data class FileSearchUIController(

    /**
     * Whether it is in search home UI.
     */
    val isInSearchHome: MutableLiveData<Boolean> = MutableLiveData(),

    /**
     * Whether there is nothing in current list.
     */
    val isEmpty: MutableLiveData<Boolean> = MutableLiveData(),

    /**
     * All file type filters.
     */
    val fileTypeFilters: MutableLiveData<ArrayList<FileTypeFilter>> = MutableLiveData(),

    /**
     * All space files.
     */
    val spaceFiles: MutableLiveData<ArrayList<SpaceFile>> = MutableLiveData(),

    /**
     * All selected file tags.
     */
    var selectedTags: MutableLiveData<SparseArray<String>> = MutableLiveData(),

    /**
     * All search content items.
     */
    val searchContentItems: MutableLiveData<ArrayList<SearchContentItem>> = MutableLiveData(),

    /**
     * Hint about why the page is empty.
     */
    val emptyHint: MutableLiveData<CharSequence> = MutableLiveData(),

    /**
     * Whether there is loading progress running.
     */
    val isLoading: MutableLiveData<Boolean> = MutableLiveData(),

    /**
     * File capacity of user data.
     */
    val capacity: MutableLiveData<String> = MutableLiveData()

) {
    /**
     * Every value is set here, so readers start from a non-null default: search home shown, not
     * loading, empty lists and strings. This also overwrites the value of any LiveData passed to
     * the constructor. LiveData.setValue must run on the main thread, so construct this there.
     */
    init {
        isInSearchHome.value = true
        isEmpty.value = false
        fileTypeFilters.value = ArrayList()
        spaceFiles.value = ArrayList()
        selectedTags.value = SparseArray()
        searchContentItems.value = ArrayList()
        emptyHint.value = ""
        isLoading.value = false
        capacity.value = ""
    }
}
