/*
 * Backs a file search screen by keeping an ordered list of search items in the controller: an
 * optional file-type item first, then tag items, then at most one trailing free-text item. That
 * list mirrors the text in the search box. The screen passes in the whole box text through
 * editText and reports tag picks, type picks and deletions. Each of these calls first runs
 * setInputContent so the trailing free-text item matches the box. loadData then sends a request
 * that combines the current type, tags and free text. showResults ignores any reply whose type or
 * text no longer matches the current state.
 */
package com.syvonix.finochat.netdisk.search.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.search.bean.FileSearchUIController
import com.syvonix.finochat.netdisk.search.bean.FileTypeFilter
import com.syvonix.finochat.netdisk.search.bean.SearchContentItem
import com.syvonix.finochat.netdisk.search.tools.FileSearchService
import com.syvonix.finochat.netdisk.search.tools.SpaceFileSearchFilterType
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import org.gallarel.androidsdk.MXSession

/**
 * 文件搜索时的ViewModel
 */
class FileSearchViewModel(context: Application) : AndroidViewModel(context) {
    companion object {
        const val EXTRA_USER_ID = "EXTRA_USER_ID"
        private const val TAG = "FileSearchViewModel"
        /**
         * Filter text longer than this many characters is cut in the no-result hint, and an
         * ellipsis is added.
         */
        private const val MAX_FILTER_DISPLAY_COUNT_IN_EMPTY_TEXT = 10
    }

    // Tab 页
    @SpaceFileSearchFilterType
    private var filterType: String = "none"
    // 个人或企业空间 区分
    private var spaceType: String = "private"

    /**
     * Only the application context is kept, so holding it for the ViewModel's whole life keeps no
     * Activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private val context: Context = context.applicationContext
    /**
     * Only checked for null during init, so a user with no session makes init fail.
     */
    private var session: MXSession? = null
    lateinit var userId: String
    var editText: String = ""
    var isFirstOnResume: Boolean = true

    // View绑定的数据实体
    lateinit var controller: FileSearchUIController

    private lateinit var service: FileSearchService

    /**
     * Returns false when there are no extras, the user id is missing or empty, or no session
     * exists. On false, controller and service stay uninitialised, so callers must not use the
     * ViewModel. The three init steps run in this order because the filters are read from the
     * service and stored in the controller.
     */
    fun init(intent: Intent?): Boolean {
        // 获取数据userId等数据
        val extras = intent
            ?.extras
            ?: return false
        userId = extras.getString(EXTRA_USER_ID) ?: ""
        if (TextUtils.isEmpty(userId)) {
            return false
        }
        session = ServiceFactory.getInstance().sessionManager.getSession(userId)
            ?: return false

        initController()
        initSearchService()
        initSearchFilters()
        return true
    }

    private fun initController() {
        controller = FileSearchUIController()
    }

    // 初始化数据服务
    private fun initSearchService() {
        service = FileSearchService(context)
    }

    /**
     * 初始化过滤器
     */
    private fun initSearchFilters() {
        // Adds nothing if the LiveData holds no list yet.
        controller.fileTypeFilters.value?.addAll(service.getFileSearchFilters())
    }

    /**
     * 清除所有的本地过滤项
     */
    fun clearAllFilters() {
        filterType = "none"
        controller.searchContentItems.value?.clear()
        controller.selectedTags.value?.clear()
        // Re-posts the same list so observers see it was cleared. searchContentItems is cleared
        // but not re-posted here.
        controller.selectedTags.run { postValue(value) }
    }

    // 文件过滤逻辑
    private fun existInputContent(): Boolean {
        // Only the last item can be free text, so checking it is enough.
        return if (controller.searchContentItems.value?.isNotEmpty() == true) {
            // 获取上次自己输入的文本项.
            controller.searchContentItems.value?.last()?.isInputContent ?: false
        } else false
    }

    /**
     * 获取所有已輸入到搜索框中的但還未被轉換成具體的"SearchContentItemh".
     */
    private fun getInputContent(): String? {
        var inputContent : String? = null
        // 非Tag的字符 保存到EdtText中
        val searchContentItems = controller.searchContentItems.value
        if (searchContentItems != null) {
            inputContent = if (searchContentItems.isEmpty()) {
                editText
            } else {
                // 文本字數統計.
                var txtCount = 0
                searchContentItems.forEach {
                    if (!it.isInputContent) {
                        txtCount += it.content.length
                    }
                }
                // Non-input items make up the start of the box text, so the free text is whatever
                // follows their total length. Example: items of 2 and 3 characters and an
                // 8-character box give the last 3 characters. The offset is capped at the text
                // length to stay in range.
                editText.substring(Math.min(txtCount, editText.length))
            }
        }

        // An empty string becomes null, so callers and showResults compare "no text" the same way.
        if (inputContent.isNullOrEmpty()) inputContent = null

        return inputContent
    }

    /**
     * 获取当前需要删除的文本 "一系列按顺序排列的Item" 中所在位置
     */
    private fun getSelectItem(pos: Int): SearchContentItem? {
        Log.e(TAG, "onSetSelection($pos)")

        // Walks the running total of item lengths and picks the first item whose end passes pos.
        // With lengths 2 and 3, positions 0–1 pick the first item and 2–4 pick the second.
        // Position 5 or more returns null.
        var indexCount = 0
        var selectedSearchContentItem: SearchContentItem? = null
        val items = controller.searchContentItems.value
        if (items != null && items.isNotEmpty()) {
            for (item in items) {
                indexCount += item.content.length
                if (indexCount > pos) {
                    selectedSearchContentItem = item
                    break
                }
            }
        } else {
            return null
        }
        return selectedSearchContentItem
    }

    /**
     * 获取tag列表
     */
    private fun getSelectTagsList(): ArrayList<String>? {
        val selectedTags = controller.selectedTags.value
        var tags: ArrayList<String>? = null
        // Returns null, not an empty list, when no tag is selected, so the request gets no tag
        // filter.
        if (selectedTags != null && selectedTags.size() > 0) {
            tags = ArrayList()
            for (i in 0 until selectedTags.size()) {
                val tag = selectedTags.valueAt(i)
                tags.add(tag)
            }
        }
        return tags
    }

    /**
     * Toggles the tag at tagPosition. When that position is already selected, the tag is removed
     * from both selectedTags and the item list; otherwise it is added to both.
     */
    fun selectTag(tagPosition: Int, tag: String) {
        // 更新标签列表
        setInputContent()
        if (controller.selectedTags.value?.get(tagPosition) != null) {
            controller.selectedTags.value?.remove(tagPosition)

            val filterItem = SearchContentItem("TYPE_TAG", tag)
            // Removes the item that equals a freshly built tag item with the same text.
            controller.searchContentItems.value?.remove(filterItem)
        } else {
            controller.selectedTags.value?.put(tagPosition, tag)
            val filterItem = SearchContentItem("TYPE_TAG", tag)
            controller.searchContentItems.value?.run {
                if (this.isEmpty()) {
                    this.add(filterItem)
                } else if (this.last().isInputContent) {
                    // A new tag goes just before the trailing free-text item, so free text stays
                    // last.
                    this.add(size -1, filterItem)
                } else {
                    this.add(filterItem)
                }
            }
        }
        // 需要主动通知
        controller.searchContentItems.run { postValue(value) }
    }

    /**
     * pos is a character offset in the box text. If it falls on a file or tag item, that whole
     * item is dropped and a tag is also unselected. If it falls in free text, only the free-text
     * item is re-synced.
     */
    fun onEdtSearchDeleted(pos: Int) {
        if (controller.searchContentItems.value?.isNotEmpty() == true) {
            val selectSearchContentItem = getSelectItem(pos)
            if (selectSearchContentItem != null) {
                if (!selectSearchContentItem.isInputContent) {
                    setInputContent()
                    controller.searchContentItems.value!!.remove(selectSearchContentItem)
                    controller.searchContentItems.run { postValue(value) }
                    if (selectSearchContentItem.isTagContent) {
                        removeTag(selectSearchContentItem.content)
                    }
                } else {
                    setInputContent()
                }
            }
        }
    }

    /**
     * Returns only the keys of selectedTags; the tag texts are not needed here.
     */
    fun getSelectedTagsPositions(): Set<Int> {
        val positions = HashSet<Int>()
        controller.selectedTags.value?.run {
            for (index in 0 until size()) {
                val key = keyAt(index)
                val value = valueAt(index)
                positions.add(key)
            }
        }
        return positions
    }

    // 搜索文件类型view
    fun setFileType(filterType: FileTypeFilter) {
        this.filterType = filterType.type

        setInputContent()
        // Makes sure there is at most one file-type item and that it sits at index 0. An existing
        // one is replaced rather than stacked.
        val setContent: (String) -> Unit = { contentName ->
            controller.searchContentItems.value?.run {
                if (this.isNotEmpty()) {
                    if (this.first().isFileContent) {
                        this.removeAt(0)
                    }
                }
                this.add(0, SearchContentItem("TYPE_FILE", contentName))
            }
            controller.searchContentItems.run { postValue(value) }
        }
        when (this.filterType) {
            "image_video" -> {
                val text = context.getString(R.string.fc_image_and_video)
                setContent(text)
            }
            "url" -> {
                val text = context.getString(R.string.message_type_url)
                setContent(text)
            }
            "file" -> {
                val text = context.getString(R.string.file)
                setContent(text)
            }
            "text" -> {
                val text = context.getString(R.string.fc_text)
                setContent(text)
            }
            "audio" -> {
                val text = context.getString(R.string.message_type_audio)
                setContent(text)
            }
            "location" -> {
                val text = context.getString(R.string.finosdkcommon_location)
                setContent(text)
            }
            "none"-> {
            }
        }
    }

    /**
     * 加载数据
     */
    fun loadData() {
        // loadNone may set isInSearchHome back to true when nothing is being searched.
        controller.isInSearchHome.setValue(false)
        controller.isLoading.setValue(true)
        when (filterType) {
            "image_video" -> {
                loadPictureVideos()
            }
            "url" -> {
                loadUrls()
            }
            "file" -> {
                loadFiles()
            }
            "none" -> {
                loadNone()
            }
            "text" -> {
                loadTexts()
            }
            "audio" -> {
                loadAudios()
            }
            "location" -> {
                loadLocations()
            }
        }
    }

    private fun showResults(@SpaceFileSearchFilterType type: String, filterString: String?, files: List<SpaceFile>?) {
        controller.isLoading.setValue(false)
        // Drops replies whose type or text differs from the current state. This stops an older,
        // slower request from overwriting newer results. isLoading is still set to false for such
        // replies.
        if (type == filterType && filterString == getInputContent()) {
            if (!files.isNullOrEmpty()) {
                controller.spaceFiles.setValue(ArrayList(files))
                controller.isEmpty.setValue(false)
            } else {
                if (filterString.isNullOrEmpty()) {
                    controller.emptyHint.setValue(context.getString(R.string.search_no_result))
                } else {
                    // For example, a 14-character filter shows its first 10 characters and then
                    // the ellipsis.
                    val content = if (filterString.length > MAX_FILTER_DISPLAY_COUNT_IN_EMPTY_TEXT)
                        StringBuilder()
                            .append(filterString.substring(0, MAX_FILTER_DISPLAY_COUNT_IN_EMPTY_TEXT))
                            .append(context.getString(R.string.ellipses))
                            .toString()
                    else {
                        filterString
                    }
                    val text = context.getString(R.string.find_no_relative_results, content)
                    val spannable = SpannableStringBuilder(text)
                    // Colours the text between the first and last double quote in the formatted
                    // message, which is where the filter text is placed.
                    spannable.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_4285f4)),
                        text.indexOf("\"") + 1,
                        text.lastIndexOf("\""),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    controller.emptyHint.setValue(spannable)
                }
                controller.isEmpty.setValue(true)
            }
        }
    }

    private fun load(types: List<String>?) {
        // Type and text are captured before the request so showResults can tell whether the reply
        // is still current.
        val filterString = getInputContent()
        val requestType = filterType
        service.loadSpaceFiles(userId, spaceType, types, getSelectTagsList(), filterString)
            .subscribe({ files -> showResults(requestType, filterString, files) }, { error ->
                Log.e(TAG, "loadSpaceFiles: ${error.localizedMessage}")
                // A failed request is shown the same way as an empty result.
                showResults(requestType, filterString, null)
            })
    }

    private fun loadPictureVideos() {
        val types = ArrayList<String>()
        types.add("m.image")
        types.add("m.video")
        load(types)
    }

    private fun loadUrls() {
        val types = ArrayList<String>()
        types.add("m.url")
        load(types)
    }

    private fun loadFiles() {
        val types = ArrayList<String>()
        types.add("m.file")
        load(types)
    }

    /**
     * With no tags and no text, nothing is requested. The result list is cleared and the screen
     * returns to its search-home state. Otherwise the request is sent with null as the type list.
     */
    private fun loadNone() {
        val tagsList = getSelectTagsList()
        val filterString = getInputContent()
        if (tagsList.isNullOrEmpty() && filterString.isNullOrEmpty()) {
            controller.spaceFiles.run {
                value?.clear()
                postValue(value)
            }
            controller.isInSearchHome.setValue(true)
            controller.isLoading.setValue(false)
            controller.isEmpty.setValue(false)
        } else {
            load(null)
        }
    }

    private fun loadTexts() {
        val types = ArrayList<String>()
        types.add("m.text")
        load(types)
    }

    private fun loadAudios() {
        val types = ArrayList<String>()
        types.add("m.audio")
        load(types)
    }

    private fun loadLocations() {
        val types = ArrayList<String>()
        types.add("m.location")
        load(types)
    }

    /**
     * Keeps the trailing free-text item equal to the free text now in the box: it updates the
     * item, appends a new one, or removes it when the text is gone. getInputContent skips input
     * items when counting, so it still reads the new text while the old item exists.
     */
    fun setInputContent() {
        val inputContent = getInputContent()
        Log.d(TAG, "setFileType $inputContent")
        if (!inputContent.isNullOrEmpty()) {
            // 更新以前输入的文本.
            if(existInputContent()){
                controller.searchContentItems.value?.apply {
                    last()?.content = inputContent
                }
            }else{
                val filterItem = SearchContentItem("TYPE_INPUT", inputContent)
                controller.searchContentItems.value?.add(filterItem)
            }
        } else {
            if(existInputContent()){
                controller.searchContentItems.value?.let { it.remove(it.last()) }
            }
        }
    }

    /**
     * 在已选标签中移除对应的标签
     */
    private fun removeTag(tagString: String) {
        var find = -1
        controller.selectedTags.value?.run {
            for (index in 0 until size()) {
                val key = keyAt(index)
                val value = valueAt(index)
                // The item text is trimmed before comparing. If several keys match, the last one
                // scanned is removed.
                if (tagString.trim() == value) {
                    find = key
                }
            }
            if (find > -1) {
                controller.selectedTags.value?.remove(find)
                controller.selectedTags.run { postValue(value) }
            }
        }
    }

    fun queryAllTags(): List<String> {
        return service.queryAllTags()
    }
}
