/*
 * Shows a room's images and videos in a four-column grid grouped under date labels, and opens a
 * viewer when a cell is tapped. Pages of media events come from advanceSearchMedias using the
 * nextBatch token: the first page is requested from onCreate, and later pages from the scroll
 * listener once the last cell is reached. Each page is bucketed by date label in
 * dealSearchResponse and merged into allModelsMap by dealGroup, so every grid row stays one label
 * cell plus three media cells. The flattened map is then handed to the adapter. Taps read the same
 * map, either opening one flagged message in the security viewer or building the full viewer list
 * through asyncIO.
 */
package com.syvonix.finochatmessage.chat.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.gson.toJson
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.matrix.hasFlag
import com.syvonix.finochat.repository.matrix.isWaterMark
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.ImageAndVideoAdapter
import com.syvonix.finochatmessage.model.BaseImageAndVideoModel
import com.syvonix.finochatmessage.model.ImageAndVideoDateModel
import com.syvonix.finochatmessage.model.ImageAndVideoMediaModel

import io.reactivex.Single
import io.reactivex.functions.Consumer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_image_and_video.*

import org.jetbrains.anko.internals.AnkoInternals
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.rest.model.MatrixError
import org.gallarel.androidsdk.rest.model.crypto.EncryptedFileInfo
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.VideoMessage
import org.gallarel.androidsdk.rest.model.search.AdvanceSearchResponse
import org.gallarel.androidsdk.util.JsonUtils

class ImageAndVideoActivity : BaseActivity() {

    /**
     * Read lazily from the launch intent; it can be null if the activity is started without going
     * through start.
     */
    private val roomId by lazy { intent.getStringExtra(EXTRA_ROOM_ID) }
    private lateinit var adapter: ImageAndVideoAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Set once the last cell has triggered a load, so further scroll events with the last cell
     * still in view do not request the same page again.
     */
    private var isLastItemVisible = false
    /**
     * Paging token from the latest search response; null before the first page and once the server
     * reports no further batch.
     */
    internal var nextBatch: String? = null
    /**
     * Keyed by date label, each value holding the already laid-out cells for that group.
     * mutableMapOf keeps insertion order, so groups are flattened in the order their labels first
     * appeared.
     */
    private var allModelsMap = mutableMapOf<String, MutableList<BaseImageAndVideoModel>>()
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Only downward scrolling can reach the end of the list, so upward or horizontal moves
            // are ignored.
            if (dy <= 0) return

            val lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition()
            Log.d(
                LOG_TAG,
                "lastVisibleItemPosition : $lastVisibleItemPosition & itemCount : ${adapter.itemCount} & nextBatch : $nextBatch"
            )

            // The flag resets as soon as the last cell leaves view, which allows the next visit to
            // the end to load again.
            if (lastVisibleItemPosition == adapter.itemCount - 1) {
                if (isLastItemVisible) return
                isLastItemVisible = true

                loadMoreData()
            } else {
                isLastItemVisible = false
            }
        }
    }
    /**
     * Used by getFormattedDate and weekYear. The "ww" week number follows the week rules of the
     * Locale.CHINA calendar.
     */
    private val sdfYear = SimpleDateFormat("yyyy", Locale.CHINA)
    private val sdfWeak = SimpleDateFormat("ww", Locale.CHINA)
    private val sdfMonth = SimpleDateFormat("MM", Locale.CHINA)

    companion object {
        const val LOG_TAG = "ImageAndVideoActivity"
        const val EXTRA_ROOM_ID = "roomId"

        // Multiplier that folds a week-based year and a week number into one comparable number.
        private const val YEAR_WEEKS = 52
        // Page size sent with each search request.
        private const val LOAD_DATA_LIMIT = 50

        // Does nothing when either argument is null, so the activity is only launched with a room
        // id.
        fun start(context: Context?, roomId: String?) {
            if (context != null && roomId != null) {
                context.startActivity(Intent(context, ImageAndVideoActivity::class.java).putExtra(EXTRA_ROOM_ID, roomId))
            }
        }
    }

    /**
     * Merges one date group from a new page into allModelsMap. When the label already exists, the
     * new media first fill the free slots of that group's last row and then continue in fresh
     * rows.
     */
    private fun dealGroup(entry: Map.Entry<String, List<BaseImageAndVideoModel>>) {
        val stampStr = entry.key
        val tempList = entry.value
        if (allModelsMap.containsKey(stampStr)) {
            val tempModelList = allModelsMap[stampStr] ?: mutableListOf()
            // Drops padding cells, which are media with originServerTs 0, so the last row shows
            // its real free slots. For example, 7 earlier items stored as 12 cells shrink to 10.
            tempModelList.removeAll {
                it.type == "media" && (it as ImageAndVideoMediaModel).data.originServerTs == 0L
            }
            // r = size % 4 cells are used in the last row, leaving 4 - r slots. With 10 cells, r =
            // 2 and two slots are free.
            if (tempModelList.size % 4 > 0) {
                val tempJoinModelList = mutableListOf<BaseImageAndVideoModel>()
                tempJoinModelList.addAll(tempList)

                // There are more new items than free slots. The loop moves exactly 4 - r of them
                // in, and the rest become new rows. With 2 free slots and 5 new items, 2 fill the
                // row and 3 form a row headed by a blank label, giving 16 cells.
                if (tempJoinModelList.size > 4 - tempModelList.size % 4) {
                    for (index in 0..(3 - tempModelList.size % 4)) {
                        tempModelList.add(tempJoinModelList.removeAt(0))
                    }

                    tempModelList.addAll(dealGroupData("", tempJoinModelList))
                } else {
                    // The new items fit into the current row. If they fill it exactly, size % 4
                    // becomes 0 and no padding is added.
                    tempModelList.addAll(tempJoinModelList)
                    if (tempModelList.size % 4 > 0) {
                        for (index in 0..(3 - tempModelList.size % 4)) {
                            tempModelList.add(ImageAndVideoMediaModel(Event()))
                        }
                    }
                }
            } else {
                // The last row is full, so the new items start a row headed by a blank label cell.
                tempModelList.addAll(dealGroupData("", tempList))
            }
        } else {
            // The label appears for the first time, so the group starts with its own date cell.
            val tempModelList = dealGroupData(stampStr, tempList)
            allModelsMap[stampStr] = tempModelList
        }
    }

    /**
     * Lays out a group as rows of four cells: a label cell (the date for the first row, blank for
     * the others) followed by up to three media cells. The final row is padded with empty media
     * cells.
     */
    private fun dealGroupData(stampStr: String, tempList: List<BaseImageAndVideoModel>): MutableList<BaseImageAndVideoModel> {
        val tempModelList = mutableListOf<BaseImageAndVideoModel>()

        tempModelList.add(0, ImageAndVideoDateModel(stampStr))
        tempModelList.addAll(tempList)

        // h counts full rows of three media, and l counts the media left over for a partial row.
        val h = tempList.size / 3
        val l = tempList.size % 3

        // One blank label is needed for every row after the first. That is h when a partial row
        // follows, and h - 1 when the media split exactly into h rows.
        var blankCount: Int = if (h > 0) (if (l > 0) h else h - 1) else 0
        if (blankCount > 0) {
            for (index in 1..blankCount) {
                // Inserting in increasing order works because each insert shifts the later rows.
                // For 7 media, blanks land at 4 and then 8, giving D m m m B m m m B m.
                tempModelList.add(index * 4, ImageAndVideoDateModel(""))
            }
        }

        // Pads the partial row to three media. In the 7-media example l = 1, so 2 empty cells are
        // added and the group ends at 12 cells.
        blankCount = if (l > 0) 3 - l else 0
        if (blankCount > 0) {
            for (index in 1..blankCount) {
                tempModelList.add(ImageAndVideoMediaModel(Event()))
            }
        }

        return tempModelList
    }


    /**
     * An empty or null result list leaves the grid unchanged.
     */
    internal fun dealSearchResponse(response: AdvanceSearchResponse) {
        val results = response.searchCategories.roomEvents.results
        if (results.isNullOrEmpty()) return

        val mediaModels = results.map {
            ImageAndVideoMediaModel(it)
        }

        // Groups this page's media by date label, preserving the order in which labels first occur
        // in the results.
        val containsDateMap = mutableMapOf<String, MutableList<BaseImageAndVideoModel>>()

        mediaModels.forEach {
            val date = getFormattedDate(it.data.originServerTs)
            containsDateMap.getOrPut(date, { mutableListOf() })
                .add(it)
        }

        containsDateMap.forEach {
            dealGroup(it)
        }

        // Rebuilds the whole adapter list from every group, not just the new page.
        val resultList = mutableListOf<BaseImageAndVideoModel>()
        allModelsMap.forEach {
            resultList.addAll(it.value)
        }

        adapter.setData(resultList)
    }


    /**
     * Returns the this-week string when the creation time falls in the current week-based year and
     * week. Otherwise it returns the this-month string when year and month match, and year/MM
     * otherwise.
     */
    private fun getFormattedDate(createTime: Long): String {
        val nowTime = System.currentTimeMillis()

        val yearAndWeek = Date(nowTime).run {
            Pair(weekYear(this), sdfWeak.format(this).toInt())
        }

        val yearAndMonth = Date(nowTime).run {
            Pair(sdfYear.format(this).toInt(), sdfMonth.format(this).toInt())
        }

        val createYearAndWeak = Date(createTime).run {
            Pair(weekYear(this), sdfWeak.format(this).toInt())
        }

        val createYearAndMonth = Date(createTime).run {
            // The month stays as the zero-padded MM text for display and is converted to a number
            // only for the comparison below.
            Pair(sdfYear.format(this).toInt(), sdfMonth.format(this))
        }

        return when {
            yearAndWeek.first * YEAR_WEEKS + yearAndWeek.second == createYearAndWeak.first * YEAR_WEEKS + createYearAndWeak.second -> getString(
                R.string.this_week
            )
            yearAndMonth.first == createYearAndMonth.first && yearAndMonth.second == createYearAndMonth.second.toInt() -> getString(
                R.string.this_month
            )
            else -> "${createYearAndMonth.first}/${createYearAndMonth.second}"
        }
    }

    /**
     * The year a week number belongs to: late December days in week 1 count to the next year.
     */
    private fun weekYear(date: Date): Int {
        val year = sdfYear.format(date).toInt()
        val week = sdfWeak.format(date).toInt()
        val month = sdfMonth.format(date).toInt()
        return when {
            month == 12 && week == 1 -> year + 1
            // Early-January days still numbered in the previous year's last weeks (any week above
            // 6) count to the previous year.
            month == 1 && week > 6 -> year - 1
            else -> year
        }
    }

    /**
     * Built lazily; the body runs only when the Single is subscribed to.
     */
    private fun getMediaViewerData(): Single<List<MediaViewerData>> {
        return Single.fromCallable {

            val mediaListModels = mutableListOf<BaseImageAndVideoModel>()
            allModelsMap.forEach {
                mediaListModels.addAll(it.value)
            }

            // Keeps only real media cells, skipping date and blank label cells and the
            // originServerTs 0 padding.
            mediaListModels.filter {
                it.type == "media" && (it as ImageAndVideoMediaModel).data.originServerTs != 0L
            }.filter {
                val data = (it as ImageAndVideoMediaModel).data
                val eventContent = data.content
                val message = JsonUtils.toMessage(eventContent)
                !message.hasFlag(2)
            }.map {
                val type: String
                val url: String
                val mimeType: String?
                val file: EncryptedFileInfo?
                val thumbnailUrl: String?
                val thumbnailMimeType: String?
                val thumbFile: EncryptedFileInfo?

                var hasOriginalImage: Boolean? = null
                var size: Long? = null

                val data = (it as ImageAndVideoMediaModel).data
                val eventContent = data.content
                val message = JsonUtils.toMessage(eventContent)

                // Any msgtype other than m.image is read as a VideoMessage.
                if (message.msgtype == "m.image") {
                    val imageMessage = message as ImageMessage

                    type = message.msgtype
                    url = imageMessage.url ?: ""
                    mimeType = imageMessage.mimeType
                    file = imageMessage.file

                    // Without a thumbnail URL, the full image URL and file are used as the
                    // thumbnail source.
                    val thumbnailPair = if (imageMessage.thumbnailUrl != null) {
                        Pair(imageMessage.thumbnailUrl, imageMessage.info?.thumbnail_file)
                    } else {
                        Pair(imageMessage.url, imageMessage.file)
                    }

                    thumbnailUrl = thumbnailPair.first
                    thumbnailMimeType = null
                    thumbFile = thumbnailPair.second

                    hasOriginalImage = imageMessage.hasOriginalImage
                    size = imageMessage.info?.size

                } else {
                    val videoMessage = message as VideoMessage

                    type = message.msgtype
                    url = videoMessage.url ?: ""
                    mimeType = videoMessage.info?.mimetype
                    file = videoMessage.file
                    thumbnailUrl = videoMessage.thumbnailUrl
                    thumbnailMimeType = videoMessage.info?.thumbnail_info?.mimetype
                    thumbFile = videoMessage.info?.thumbnail_file

                    size = videoMessage.info?.size
                }

                // hasOriginalImage stays null for videos, and url is empty when the message has
                // none.
                MediaViewerData(
                    message.toJson(),
                    type,
                    url,
                    mimeType,
                    file,
                    thumbnailUrl,
                    thumbnailMimeType,
                    thumbFile,
                    message.body,
                    data.eventId,
                    hasOriginalImage = hasOriginalImage,
                    fileSize = size
                )
            }
        }
    }

    private fun initData() {
        loadingView.visibility = View.VISIBLE

        loadData(false)
    }

    private fun initView() {
        initToolBar(toolbar)
        adapter = ImageAndVideoAdapter(this) { view, model -> onItemClick(view, model) }
        rvList.adapter = adapter
        gridLayoutManager = GridLayoutManager(this, 4)
        rvList.layoutManager = gridLayoutManager

        rvList.addOnScrollListener(onScrollListener)
    }

    private fun loadData(isLoadMore: Boolean) {
        // A null nextBatch before the first page means "start from the beginning", so only a
        // load-more request treats it as the end.
        if (isLoadMore && nextBatch == null) {
            toastNoMoreData()
            return
        }

        // When there is no current session, the call is skipped and none of the callbacks run.
        ServiceFactory.getInstance().sessionManager.currentSession?.advanceSearchMedias(
            "",
            roomId,
            "",
            "media",
            nextBatch,
            LOAD_DATA_LIMIT,
            object : ApiCallback<AdvanceSearchResponse> {
                override fun onSuccess(response: AdvanceSearchResponse) {
                    // Stored before the page is processed, so the next scroll-triggered load
                    // continues from this response.
                    nextBatch = response.searchCategories.roomEvents.nextBatch
                    // Only the first load shows the loading view, so only it hides the view and
                    // reports an already-exhausted result.
                    if (!isLoadMore) {
                        onComplete()

                        if (nextBatch == null) {
                            toastNoMoreData()
                        }
                    }

                    dealSearchResponse(response)
                }

                override fun onMatrixError(error: MatrixError?) {
                    Log.e(LOG_TAG, "searchMedias: ${error?.localizedMessage}")
                    onComplete()
                }

                override fun onNetworkError(error: java.lang.Exception?) {
                    Log.e(LOG_TAG, "searchMedias: ${error?.localizedMessage}")
                    onComplete()
                }

                override fun onUnexpectedError(error: java.lang.Exception?) {
                    Log.e(LOG_TAG, "searchMedias: ${error?.localizedMessage}")
                    onComplete()
                }

                // Callbacks may arrive off the main thread, so the view change is posted to the UI
                // thread.
                private fun onComplete() {
                    runOnUiThread { loadingView.visibility = View.GONE }
                }
            }
        )

    }

    private fun loadMoreData() {
        loadData(true)
    }

    @SuppressLint("CheckResult")
    private fun onItemClick(clickView: View, clickModel: BaseImageAndVideoModel) {
        // Both dated and blank label cells have type "date" and do nothing when tapped.
        if (clickModel.type == "date") return

        val currentSession = ServiceFactory.getInstance().sessionManager.currentSession!!
        val room = currentSession.dataHandler.getRoom(roomId)
        // A watermark is shown only if the room exists, isWaterMark holds for it, and the app
        // config watermark flag is on.
        val showWaterMark =
            room?.let { if (it.isWaterMark()) ServiceFactory.getInstance().options.appConfig.watermark.watermark else false }
                ?: false

        val data = (clickModel as ImageAndVideoMediaModel).data
        val content = data.content
        val message = JsonUtils.toMessage(content) as MediaMessage

        // Flag 2 messages open alone in SecurityViewerActivity. All other media open in
        // ImageVideoViewerActivity, paged through every non-flagged item.
        if (message.hasFlag(2)) {
            val file: EncryptedFileInfo?
            var hasOriginalImage: Boolean? = false
            var size: Long? = 0L
            when (message) {
                is ImageMessage -> {
                    file = message.file
                    hasOriginalImage = message.hasOriginalImage
                    size = message.info?.size
                }

                is VideoMessage -> {
                    file = message.file
                    size = message.info?.size
                }

                is FileMessage -> {
                    file = message.file
                    size = message.info?.size
                }

                else -> {
                    file = null
                }
            }

            val securityData = MediaViewerData(
                message.toJson(),
                message.msgtype,
                message.url,
                message.mimeType,
                file,
                name = message.body,
                eventId = data.eventId,
                hasOriginalImage = hasOriginalImage,
                fileSize = size
            )

            // The extras carry the single viewer entry, the room id, a security marker and the
            // watermark choice.
            AnkoInternals.internalStartActivity(
                this,
                SecurityViewerActivity::class.java,
                arrayOf(
                    "extra" to securityData,
                    "roomId" to roomId,
                    "isSecurity" to true,
                    "isWaterMark" to showWaterMark
                )
            )
        } else {
            // Builds the viewer list from the current allModelsMap through asyncIO, then starts
            // the viewer from the success consumer.
            asyncIO(getMediaViewerData()).subscribe(
                Consumer {
                    val mutableList = ArrayList<MediaViewerData>()
                    mutableList.addAll(it)

                    // indexOf gives -1 when the tapped event is not in the filtered list, for
                    // example a padding cell.
                    val selectedIndex = it.map { data -> data.eventId }
                            .indexOf(clickModel.data.eventId)

                    ImageVideoViewerActivity.start(this, mutableList, selectedIndex, clickView, roomId, showWaterMark, true)
                },
                Consumer {
                    Log.e(LOG_TAG, "onItemClick : ${it.localizedMessage}")
                }
            )
        }
    }

    internal fun toastNoMoreData() {
        runOnUiThread {
            Toast.makeText(this, getString(R.string.no_more_data), Toast.LENGTH_SHORT).apply {
                show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_and_video)

        initView()
        initData()
        setTitle(R.string.finochatmessage_image_and_video)
    }

    override fun onPause() {
        super.onPause()
        // Portrait is requested while resumed and released when paused on every SDK level except
        // Android O, where both requests are skipped.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
