/*
 * Runs applet searches and keeps the user's search history. search filters the locally known used
 * applets by name right away, then asks the remote search API for all matching applets. Temporary
 * and final searches publish to separate LiveData pairs and each keeps its own cancel handle, so a
 * new search only cancels the pending request of its own kind. The history is read and written
 * through a preference delegate and published newest first, and onCleared cancels any pending
 * requests.
 */
package com.syvonix.finoapplet.viewmodel

import android.annotation.SuppressLint
import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finoapplet.finoappletapi.AppletService
import com.syvonix.finoapplet.rest.mopApi
import com.syvonix.finochat.components.content.PrefDelegate
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.sdk.api.IAppletApiManager

class AppletSearchViewModel(context: Application) : AndroidViewModel(context) {

    companion object {
        private const val TAG = "AppletSearchViewModel"
    }

    /**
     * Each assignment replaces the whole stored list under the key appletSearchHistory.
     */
    private var searchHistory: List<String> by PrefDelegate(
        ServiceFactory.getInstance().sessionManager.applicationContext,
        "appletSearchHistory", emptyList<String>(), null
    )

    val mIsEmptyViewVisible = MutableLiveData<Boolean>()
    val mSearchHistory = MutableLiveData<List<String>>()
    val mUsedAppletsTempSearchResult = MutableLiveData<List<Applet>>()
    val mAllAppletsTempSearchResult = MutableLiveData<List<Applet>>()
    val mUsedAppletsFinalSearchResult = MutableLiveData<List<Applet>>()
    val mAllAppletsFinalSearchResult = MutableLiveData<List<Applet>>()
    var mEdtText: String? = null
    /**
     * Each cancel handle disposes the last remote request of its kind; null until the first search
     * of that kind.
     */
    private var cancelTempSearch: (() -> Unit)? = null
    private var cancelFinalSearch: (() -> Unit)? = null

    @SuppressLint("CheckResult")
    fun search(isTempSearch: Boolean, searchText: String) {
        // Name matching ignores case, so searching "map" matches used applets "Maps" and "Sitemap"
        // but not "Notes".
        val usedApplets =
            com.alibaba.android.arouter.launcher.ARouter.getInstance().navigation(AppletService::class.java).usedApplets.filter {
                it.name.contains(
                    searchText,
                    true
                )
            }
        // The local result is published before the remote request starts, so the used list updates
        // even if the request fails.
        if (isTempSearch) {
            mUsedAppletsTempSearchResult.setValue(usedApplets)
        } else {
            mUsedAppletsFinalSearchResult.setValue(usedApplets)
        }

        (if (isTempSearch) cancelTempSearch else cancelFinalSearch)?.invoke()
        // The previous request of the same kind was disposed just above, so its late result cannot
        // overwrite this one's.
        val disposable = mopApi.searchApplet(searchText).asyncIO()
            .subscribe({
                val allApplets = it.data.list
                if (isTempSearch) {
                    mAllAppletsTempSearchResult.setValue(allApplets)
                } else {
                    mAllAppletsFinalSearchResult.setValue(allApplets)
                }
                // The empty view shows only when neither the local nor the remote result has any
                // applet; a null remote list counts as empty.
                mIsEmptyViewVisible.setValue(usedApplets.isEmpty() && allApplets.isNullOrEmpty())
            }, {
                // On failure nothing is published, so the previous remote result and empty-view
                // state stay as they were.
                Log.e(TAG, "searchAppletsByName : ${it.localizedMessage}")
            })
        if (isTempSearch) cancelTempSearch = { disposable.dispose() } else cancelFinalSearch = { disposable.dispose() }
    }

    //历史搜索
    fun addSearchHistory(name: String) {
        // The insertion-ordered set drops a name that is already stored without moving it, so
        // ["a","b"] plus "a" stays ["a","b"].
        searchHistory = searchHistory.toMutableSet().apply {
            add(name)
        }.toList()
        loadSearchHistory()
    }

    fun clearSearchHistory() {
        searchHistory = emptyList()
        loadSearchHistory()
    }

    fun loadSearchHistory() {
        // Stored oldest first, so reversing shows the newest entry at the top: ["a","b"] is shown
        // as ["b","a"].
        val value = searchHistory.reversed()
        mSearchHistory.setValue(value)
    }

    fun removeSearchHistory(name: String) {
        // Removes only the first matching entry; a name that is not stored leaves the list
        // unchanged.
        searchHistory = searchHistory.toMutableList().also { it.remove(name) }
        loadSearchHistory()
    }


    private val appletApiManager: IAppletApiManager by lazy {
        FinAppClient.appletApiManager
    }

    override fun onCleared() {
        // Disposes both pending remote requests so no result is set on LiveData after the
        // ViewModel is cleared.
        cancelTempSearch?.invoke()
        cancelFinalSearch?.invoke()
        super.onCleared()
    }

}
