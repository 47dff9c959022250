/*
 * Backs a web-app search screen by keeping a persisted list of past search terms and running store
 * searches, with every result exposed through LiveData for the UI to observe. Each history change
 * writes through the preference-backed property, and then loadSearchHistory republishes the list
 * newest first. A search sends two requests for web-type apps, one limited to apps the user owns
 * and one across all apps. Each request posts to either the temporary or the final pair of
 * LiveData, depending on the caller's flag. Once both requests finish, an empty-state flag is
 * published for the combined result.
 */
package com.syvonix.finoapplet.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import com.syvonix.finoapplet.model.FinStoreApp
import com.syvonix.finoapplet.rest.appletApi
import com.syvonix.finochat.components.content.PrefDelegate
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import org.json.JSONObject

class WebAppSearchViewModel(
        context: Application
) : AndroidViewModel(context) {

    companion object {
        private const val TAG = "WebAppSearchViewModel"
    }

    /**
     * Stored under the key webAppSearchHistory with an empty default, and every change below
     * assigns a whole new list.
     */
    private var mSearchHistory: List<String> by PrefDelegate<List<String>>(
            ServiceFactory.getInstance().sessionManager.applicationContext,
            "webAppSearchHistory",
            emptyList(),
            null
    )

    val mEmptyVisible = MutableLiveData<Boolean>()

    val mSearchHistoryLiveData = MutableLiveData<List<String>>()

    val mMyWebAppsTempSearchResultLiveData = MutableLiveData<List<FinStoreApp>>()

    val mAllWebAppsTempSearchResultLiveData = MutableLiveData<List<FinStoreApp>>()

    val mMyWebAppsFinalSearchResultLiveData = MutableLiveData<List<FinStoreApp>>()

    val mAllWebAppsFinalSearchResultLiveData = MutableLiveData<List<FinStoreApp>>()

    var mSearchText: String? = null

    fun loadSearchHistory() {
        // New terms are appended at the end, so reversing puts the newest first.
        mSearchHistoryLiveData.setValue(mSearchHistory.reversed())
    }

    fun addSearchHistory(name: String) {
        // Passing through a set drops duplicates while keeping insertion order, so re-adding an
        // existing term leaves it where it was: history [a, b] plus a stays [a, b] and displays as
        // b, a.
        mSearchHistory = mSearchHistory.toMutableSet().apply {
            add(name)
        }.toList()
        loadSearchHistory()
    }

    fun removeSearchHistory(name: String) {
        mSearchHistory = mSearchHistory.toMutableList().apply {
            remove(name)
        }
        loadSearchHistory()
    }

    fun clearSearchHistory() {
        mSearchHistory = emptyList()
        loadSearchHistory()
    }

    @SuppressLint("CheckResult")
    fun search(isTempSearch: Boolean, searchText: String) {
        val query = JSONObject().apply {
            put("appType", "Web")
        }

        val params = mapOf(
                "searchFields" to "name",
                "searchText" to searchText
        )

        val myApps = appletApi.getFinStoreApps(
                query = query.toString(),
                isOwner = true,  // my apps
                partialPath = params
        ).subscribeOn(Schedulers.io()).map {
            it.list
        }.doOnSuccess {
            if (isTempSearch)
                mMyWebAppsTempSearchResultLiveData.postValue(it)
            else
                mMyWebAppsFinalSearchResultLiveData.postValue(it)
        }

        val allApps = appletApi.getFinStoreApps(
                query = query.toString(),
                partialPath = params
        ).subscribeOn(Schedulers.io()).map {
            it.list
        }.doOnSuccess {
            if (isTempSearch)
                mAllWebAppsTempSearchResultLiveData.postValue(it)
            else
                mAllWebAppsFinalSearchResultLiveData.postValue(it)
        }

        // The zip emits only after both requests succeed. If either fails, the error branch shows
        // the empty state, although the other request may already have posted its list.
        myApps.zipWith(allApps) { myAppList, allAppList ->
            listOf(myAppList, allAppList)
        }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer {
            // The empty state shows only when both lists are null or empty.
            mEmptyVisible.setValue(it[0].isNullOrEmpty() && it[1].isNullOrEmpty())
        }, Consumer {
            Log.e(TAG, "search : ${it.localizedMessage}")
            mEmptyVisible.setValue(true)
        })
    }

}
