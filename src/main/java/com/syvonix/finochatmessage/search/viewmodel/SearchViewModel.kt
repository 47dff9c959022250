/*
 * Runs a room's search page. init stores the room id, the direct flag and the highlight span,
 * builds a fresh SearchPageUIController with default texts, and asks SearchService for the filter
 * list. loadData records the keyword and only requests results from the current session for the
 * "file" and "url" filter types. Each answer, and redisplayAllResults, goes through setData, which
 * fills the controller with either results or an empty hint and moves the page on from "onEnter".
 * init must succeed before any other call, because controller, service and colorSpan are lateinit.
 */
package com.syvonix.finochatmessage.search.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.lifecycle.AndroidViewModel
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.search.annotation.FilterType
import com.syvonix.finochatmessage.search.model.SearchPageUIController
import com.syvonix.finochatmessage.search.tools.SearchService
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse

@SuppressLint("CheckResult")
internal class SearchViewModel(context: Application) : AndroidViewModel(context) {

    /**
     * The application context is kept, so holding it in the view model does not keep an activity
     * alive.
     */
    @SuppressLint("StaticFieldLeak")
    private val context: Context = context.applicationContext

    /**
     * setData uses this span to highlight the keyword in the no-results hint.
     */
    private lateinit var colorSpan: ForegroundColorSpan

    /**
     * Chooses the loadData branch and is sent as the search type; with the default "none",
     * loadData fetches nothing.
     */
    @FilterType
    var filterType: String = "none"
    private lateinit var service: SearchService
    private var filterString: String? = null
    private var mIsDirect = false
    lateinit var mRoomId: String
    lateinit var controller: SearchPageUIController
    /**
     * Cached results of the last request made outside the "onSearchUnSpecific" state, shown again
     * by redisplayAllResults without a new request.
     */
    private val allResults = arrayListOf<Event>()

    private fun initController() {
        controller = SearchPageUIController()
        controller.searchHint.value = context.getString(R.string.search)
        controller.filterText.value = context.getString(R.string.all)
    }

    private fun initSearchFilters() {
        controller.searchFilters.value = service.getSearchFilters(mIsDirect)
    }

    private fun initSearchService() {
        service = SearchService(context)
    }

    /**
     * On a null intent or null extras this returns false and changes nothing. The controller must
     * exist before initSearchFilters writes to it, and the service must exist before it is
     * queried.
     */
    fun init(intent: Intent?, colorSpan: ForegroundColorSpan, roomID: String, mIsDirect: Boolean): Boolean {
        if (intent == null || intent.extras == null)
            return false
        this.colorSpan = colorSpan
        mRoomId = roomID
        this.mIsDirect = mIsDirect
        initController()
        initSearchService()
        initSearchFilters()
        return true
    }

    fun loadData(str: String?) {
        // Kept so the callback and redisplayAllResults use the keyword of the latest request.
        filterString = str
        controller.isLoading.value = true
        when (filterType) {
            "file" -> {
                loadFiles(str)
            }
            "url" -> {
                loadFiles(str)
            }
            else -> controller.isLoading.value = false
        }
    }

    private fun loadFiles(str: String?) {
        // Throws NullPointerException if there is no current session.
        val session = ServiceFactory.getInstance().sessionManager.currentSession!!
        session.advanceSearchMedias(str, mRoomId, filterType, null,
                object : ApiCallback<AdvanceSearchResponse> {
                    override fun onSuccess(info: AdvanceSearchResponse) {
                        controller.isLoading.value = false
                        // The callback reads filterType and filterString when the answer arrives,
                        // not when the request was sent.
                        val roomEvents = info.searchCategories.roomEvents
                        // A filter picked from the all page does not replace the results that
                        // redisplayAllResults shows again on the way back.
                        if (controller.pageState.value != "onSearchUnSpecific") {
                            allResults.clear()
                            // Null results leave the cache empty.
                            roomEvents.results?.let { allResults.addAll(it) }
                        }
                        setData(filterType, filterString.orEmpty(),
                                roomEvents.results,
                                roomEvents.nextBatch)
                    }

                    // Each error path only clears loading and logs, so the controller keeps
                    // whatever it showed before.
                    override fun onNetworkError(e: Exception?) {
                        controller.isLoading.value = false
                        Log.e(TAG, "loadFiles: ${e?.localizedMessage}")
                    }

                    override fun onMatrixError(e: MatrixError?) {
                        controller.isLoading.value = false
                        Log.e(TAG, "loadFiles: $e")
                    }

                    override fun onUnexpectedError(e: Exception?) {
                        controller.isLoading.value = false
                        Log.e(TAG, "loadFiles: ${e?.localizedMessage}")
                    }
                })
    }

    private fun setData(@FilterType filterType: String?, filterString: String?,
                        results: List<Event>?, nextBatch: String?) {
        controller.isLoading.value = false
        // The list is emptied in place and written back through the setter, so the emptied list is
        // published even though the reference stays the same.
        controller.resultList.apply {
            //设置 resultList
            value?.clear()
            value = value
        }

        if (!results.isNullOrEmpty()) { // 搜到了结果，显示结果列表
            // A copy is stored so that the clear above never empties a caller's list; otherwise
            // the next setData would wipe allResults, which redisplayAllResults passes in.
            controller.resultList.value = ArrayList(results)
            // A null batch token becomes an empty string, as with every call from
            // redisplayAllResults.
            controller.onLoadMore.value = nextBatch.orEmpty()
            controller.keyword.value = filterString
            controller.isEmpty.value = false
        } else if (filterString != null && filterString.isNotEmpty()) { // 未搜到结果，有关键字
            var str = filterString
            // For example, a 14-character keyword keeps its first 10 characters followed by the
            // ellipsis string.
            if (str.length > MAX_FILTER_KEYWORD_LENGTH) {
                str = str.substring(0, MAX_FILTER_KEYWORD_LENGTH) + context.getString(R.string.ellipses)
            }
            val string = context.getString(R.string.find_no_relative_results_type, str)
            val builder = SpannableStringBuilder(string)
            // 高亮引号之间的关键字
            builder.setSpan(colorSpan, string.indexOf("\"") + 1,
                    string.lastIndexOf("\""), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            controller.emptyHint.value = builder
            controller.isEmpty.value = true
        } else {
            // 未搜到结果，无关键字，显示对应的类型
            controller.emptyHint.value = context.getString(R.string.no_correlation_found) + typeToStr(filterType)
            controller.isEmpty.value = true
        }
        // 如果在一个新的页面，在返回的结果之后就跳至下一个页面展示结果
        if (controller.pageState.value == "onEnter") {
            controller.pageState.value = "onSearchAll"
            controller.filterEnterVisible.value = true
        }
    }

    private fun typeToStr(@FilterType filterType: String?): String {
        return when (filterType) {
            "file" -> context.getString(R.string.fino_message_search_file)
            "media" -> context.getString(R.string.fc_image_and_video)
            "url" -> context.getString(R.string.fino_message_search_link)
            "members" -> context.getString(R.string.fino_message_search_group_member)
            else -> context.getString(R.string.fino_message_search_content)
        }
    }

    /**
     * Type "none" is passed, so an empty cache with no keyword gives the content label.
     */
    fun redisplayAllResults() {
        setData("none", filterString.orEmpty(), allResults, null)
    }

    companion object {
        private const val TAG: String = "SearchViewModel"
        private const val MAX_FILTER_KEYWORD_LENGTH = 10
    }
}
