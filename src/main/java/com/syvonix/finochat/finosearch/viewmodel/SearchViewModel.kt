/*
 * Drives a search page. loadData records the keyword, picks a loader from the current filterType
 * and keeps only the newest subscription. Each loader hands its result list to setData, which
 * publishes it through the shared SearchPageUIController LiveData fields. setData drops any
 * delivery whose label or keyword no longer matches the current filterType and keyString, so a
 * late response cannot overwrite a newer search. The unfiltered and contact searches also merge
 * matching external users from the local database into the list. init must succeed before any
 * other call, since it creates the controller and stores the highlight span.
 */
package com.syvonix.finochat.finosearch.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

import androidx.lifecycle.AndroidViewModel

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finosearch.R
import com.syvonix.finochat.finosearch.model.BaseSearchResult
import com.syvonix.finochat.finosearch.model.Catalog
import com.syvonix.finochat.finosearch.model.ContactSearchResult
import com.syvonix.finochat.finosearch.model.MoreCatalog
import com.syvonix.finochat.finosearch.model.SearchPageUIController
import com.syvonix.finochat.finosearch.tools.SearchService
import com.syvonix.finochat.model.db.ExternalUser
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.matrix.context
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.KtAppUtils

import io.reactivex.disposables.Disposable

import org.gallarel.androidsdk.util.Log

@SuppressLint("CheckResult")
class SearchViewModel(private val appContext: Application) :
    AndroidViewModel(appContext) {

    /**
     * Colors the quoted keyword in the no-results hint. Only init sets it, so reaching setData's
     * empty-result branch before init throws.
     */
    private lateinit var colorSpan: ForegroundColorSpan

    /**
     * Holds every LiveData the page observes. It is created in init, so every other public method
     * assumes init returned true.
     */
    lateinit var controller: SearchPageUIController

    /**
     * The single in-flight search. loadData disposes it before starting the next one, and
     * onCleared disposes it last.
     */
    private var disposable: Disposable? = null

    var nonTypeSearching = false

    private val service = SearchService(KtAppUtils.switchLanguage(appContext))

    /**
     * Selects which loader loadData runs and which labelled deliveries setData accepts. "none"
     * searches everything.
     */
    var filterType = "none"

    /**
     * The last keyword passed to loadData. setData compares each delivery against it.
     */
    private var keyString = ""

    /**
     * The last full list from loadAll, with external users already merged in, kept for
     * redisplayAllResults.
     */
    private var results = ArrayList<BaseSearchResult>()


    /**
     * Keeps every stored external user whose name contains keyword (a case-sensitive substring
     * match). Each match is added to list in place as a ContactSearchResult whose single detail
     * entry is the organization name with "@" removed. For a type starting with "all", the matches
     * go inside the contact section; otherwise they are appended at the end.
     */
    private fun addExternalUserSearchResult(
        keyword: String,
        list: ArrayList<BaseSearchResult>,
        type: String
    ) {
        // Loads the whole table on each call and filters in memory.
        var externals = DbService.daoSession.externalUserDao.queryBuilder().list()
        val externalList = ArrayList<ExternalUser>()
        for (external in externals) {
            val name = external.name
            if (name.contains(keyword)) {
                externalList.add(external)
            }
        }
        // There is nothing to merge and no header to add.
        if (list.size < 1 && externalList.size < 1) {
            return
        }
        if (type.startsWith("all")) {
            var pos = 0
            var hasContact = false
            // Finds the insertion point, and because the scan runs to the end, the last matching
            // entry wins. Example: for [contact Catalog, C1, C2, contact MoreCatalog], pos becomes
            // 1 at index 0 and then 3, so externals land after C2 and before the "more" entry. A
            // contact Catalog with no later MoreCatalog puts them right after the header.
            for (i in 0..(list.size - 1)) {
                val baseSearchResult = list[i]
                if ((baseSearchResult is MoreCatalog) && baseSearchResult.filterType == "contact") {
                    pos = i
                }
                if ((baseSearchResult is Catalog) && baseSearchResult.title == context.getString(
                        R.string.contact
                    )
                ) {
                    hasContact = true
                    pos = i + 1
                }
            }

            // With no contact section, a header goes at the top and externals follow from index 1.
            // On an empty list the scan ran zero times, so the same happens.
            if (!hasContact && externalList.size > 0) {
                list.add(0, Catalog(appContext.getString(R.string.fino_search_type_contact)))
                pos = 1
            }

            for (external in externalList) {
                list.add(
                    pos,
                    ContactSearchResult(
                        keyword,
                        external.name,
                        ArrayList<String>().apply {
                            add(AppUtils.getOrganizationName(external.fcid).replace("@", ""))
                        },
                        external.fcid,
                        "",
                        "",
                        "",
                        ""
                    )
                )
                // Advancing the position keeps the externals in database order.
                pos++
            }

        } else {
            // Only a completely empty list gets a header. Otherwise externals are appended after
            // the existing contacts without one.
            if (list.size == 0 && externalList.size > 0) {
                val name = appContext.getString(R.string.fino_search_type_contact)
                list.add(Catalog(name))
            }
            for (external in externalList) {
                list.add(
                    ContactSearchResult(
                        keyword,
                        external.name,
                        ArrayList<String>().apply {
                            add(AppUtils.getOrganizationName(external.fcid).replace("@", ""))
                        },
                        external.fcid,
                        "",
                        "",
                        "",
                        ""
                    )
                )
            }
        }
    }

    private fun initController() {
        controller = SearchPageUIController().apply {
            val searchHint = appContext.getString(R.string.search)
            this.searchHint.value = searchHint
        }
    }

    private fun initSearchFilters() {
        controller.searchFilters.value = service.getSearchFilters()
    }

    /**
     * External users are merged before the copy into results, so redisplayAllResults shows the
     * merged list. The delivery is labelled "none", so setData accepts it only while filterType is
     * "none".
     */
    private fun loadAll(filterString: String): Disposable {
        return service.getAllObservable(filterType, filterString)
            .asyncIO()
            .subscribe({ list ->
                addExternalUserSearchResult(filterString, list, "all")
                results.clear()
                results.addAll(list)
                setData("none", filterString, results)
            }, {
                // Errors only log and clear the loading flag, leaving the previous result list on
                // screen.
                Log.e(TAG, it.localizedMessage)
                controller.isLoading.value = false
            })
    }

    private fun loadApplet(keyString: String): Disposable {
        return service.getAppletObservable(filterType, keyString)
            .asyncIO()
            .subscribe({ list ->
                val type = if (filterType != "applet_all")
                    "applet"
                else
                    "applet_all"
                setData(type, keyString, list)
            }, {
                Log.e(TAG, it.localizedMessage)
                controller.isLoading.value = false
            })
    }

    private fun loadChannel(keyString: String): Disposable {
        return service.getChannelObservable(filterType, keyString)
            .asyncIO()
            .subscribe({ list ->
                setData("channel", keyString, list)
            }, {
                Log.e(TAG, it.localizedMessage)
                controller.isLoading.value = false
            })
    }

    private fun loadChats(keyString: String): Disposable {
        return service.getChatObservable(filterType, keyString)
            .asyncIO()
            .subscribe({ list ->
                setData("chat", keyString, list)
            }, {
                Log.e(TAG, it.localizedMessage)
                controller.isLoading.value = false
            })
    }

    private fun loadContacts(keyString: String): Disposable {
        return service.getContactObservable(filterType, keyString)
            .asyncIO()
            .subscribe({ list ->
                addExternalUserSearchResult(keyString, list, "contact")
                setData("contact", keyString, list)
            }, {
                Log.e(TAG, it.localizedMessage)
                controller.isLoading.value = false
            })
    }

    private fun loadKnowledgeBase(keyString: String): Disposable {
        return service.getKnowledgeBaseObservable(filterType, keyString)
            .asyncIO()
            .subscribe({ list ->
                setData("knowledge_base", keyString, list)
            }, {
                Log.e(TAG, it.localizedMessage)
                controller.isLoading.value = false
            })
    }

    private fun loadMessages(keyString: String): Disposable {
        return service.getMessageObservable(filterType, keyString)
            .asyncIO()
            .subscribe({ list ->
                setData("message", keyString, list)
            }, {
                Log.e(TAG, it.localizedMessage)
                controller.isLoading.value = false
            })
    }

    private fun loadNetdisk(keyString: String): Disposable {
        return service.getNetdiskObservable(filterType, keyString)
            .asyncIO()
            .subscribe({ list ->
                setData("netdisk", keyString, list)
            }, {
                Log.e(TAG, it.localizedMessage)
                controller.isLoading.value = false
            })
    }

    private fun loadShareDisk(keyString: String): Disposable {
        return service.getShareDiskObservable(filterType, keyString)
            .asyncIO()
            .subscribe({ list ->
                setData("shareDisk", keyString, list)
            }, {
                Log.e(TAG, it.localizedMessage)
                controller.isLoading.value = false
            })
    }

    private fun loadTags(keyString: String): Disposable {
        return service.getTagObservable(filterType, keyString)
            .asyncIO()
            .subscribe({ list ->
                setData("tags", keyString, list)
            }, {
                Log.e(TAG, it.localizedMessage)
                controller.isLoading.value = false
            })
    }

    /**
     * A null or empty list clears resultList. A blank keyword then just hides the empty state,
     * while any other keyword shows a no-results hint. Every path, including a dropped stale
     * delivery, ends with isLoading set to false.
     */
    private fun setData(
        filterType: String,
        keyString: String,
        list: ArrayList<BaseSearchResult>?
    ) {
        // Results for an outdated filter or keyword are dropped
        if (filterType != this.filterType || keyString != this.keyString) {
            controller.isLoading.value = false
            return
        }

        if (list == null || list.isEmpty()) {
            if (keyString.isBlank()) {
                controller.isEmpty.value = false
            } else {
                // Long keywords are cut to MAX_FILTER_KEYWORD_LENGTH characters plus the ellipsis
                // string. For example, a 12-character keyword keeps its first 10.
                val content = if (keyString.length > MAX_FILTER_KEYWORD_LENGTH) {
                    "${keyString.substring(
                        0,
                        MAX_FILTER_KEYWORD_LENGTH
                    )}${appContext.getString(
                        R.string.ellipses
                    )}"
                } else {
                    keyString
                }
                val text =
                    appContext.getString(
                        R.string.find_no_relative_results_type,
                        content
                    )
                // The colored range runs from just after the first double quote to the last one in
                // the formatted text, so the string resource must quote the keyword for these
                // indices to form a valid range.
                val spannableString = SpannableStringBuilder(text).also {
                    it.setSpan(
                        colorSpan, text.indexOf("\"") + 1,
                        text.lastIndexOf("\""), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                controller.emptyHint.value = spannableString
                controller.isEmpty.value = true
            }
            controller.resultList.value = ArrayList()
        } else {
            // A copy is published, so later changes to list or results do not alter the observed
            // value.
            controller.resultList.value = ArrayList(list)
            controller.isEmpty.value = false
        }
        // Only the first delivery after entering the page moves the state to "onSearchAll"; any
        // other state is left alone.
        if (controller.pageState.value == STATE_ON_ENTER) {
            controller.pageState.value = "onSearchAll"
        }
        controller.isLoading.value = false
    }

    fun init(intent: Intent?, colorSpan: ForegroundColorSpan): Boolean {
        // Without an intent carrying extras, nothing is set up and false is returned, leaving
        // controller and colorSpan uninitialised.
        if (intent != null && intent.extras != null) {

            this.colorSpan = colorSpan

            // Order matters: initSearchFilters writes into the controller created here.
            initController()

            initSearchFilters()

            return true
        }
        return false
    }

    fun loadData(keyString: String) {
        this.keyString = keyString
        controller.isLoading.value = true
        // An empty keyword skips the service, and setData with null clears the list and hides the
        // empty state. The previous request is not disposed here, but its delivery is dropped
        // because keyString has changed. A blank but non-empty keyword still goes to the service.
        if (keyString.isEmpty()) {
            setData(filterType, keyString, null)
            controller.isLoading.value = false
            return
        }

        disposable?.dispose()
        // Unrecognised filter types run loadAll. Its "none" label passes setData's check only when
        // filterType is "none".
        disposable = when (filterType) {
            "none" -> loadAll(keyString)
            "message" -> loadMessages(keyString)
            "channel" -> loadChannel(keyString)
            "chat" -> loadChats(keyString)
            "contact" -> loadContacts(keyString)
            "applet_all" -> loadApplet(keyString)
            "applet" -> loadApplet(keyString)
            "knowledge_base" -> loadKnowledgeBase(keyString)
            "netdisk" -> loadNetdisk(keyString)
            "shareDisk" -> loadShareDisk(keyString)
            "tags" -> loadTags(keyString)
            else -> loadAll(keyString)
        }
    }

    /**
     * Reuses the cached loadAll list labelled "none". Unless filterType is already "none", this
     * call only clears isLoading.
     */
    fun redisplayAllResults() {
        setData("none", keyString, results)
    }

    override fun onCleared() {
        // Disposing stops a pending search so its callback no longer runs once the ViewModel is
        // cleared.
        disposable?.dispose()
        super.onCleared()
    }


    companion object {
        private const val TAG = "SearchViewModel"
        const val STATE_ON_ENTER = "onEnter"
        /**
         * The number of keyword characters shown in the no-results hint before truncation.
         */
        private const val MAX_FILTER_KEYWORD_LENGTH = 10
    }
}
