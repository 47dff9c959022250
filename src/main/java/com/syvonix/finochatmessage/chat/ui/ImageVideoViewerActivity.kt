/*
 * A full-screen pager for a room's images and videos. It is started through the companion's
 * start() with a list of media, a start index and optional room and watermark flags, and can run a
 * shared-element transition. As the user reaches either end of the pager, RoomImageVideoLoader
 * fetches more items, which the adapter inserts. The drag-to-close pager toggles the system UI,
 * and back waits for the bars to show before leaving. View, screenshot and view-done traces are
 * reported through NetdiskService, and the current event id is returned as the result.
 */
package com.syvonix.finochatmessage.chat.ui

import android.app.Activity
import android.app.SharedElementCallback
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.ViewPager
import com.syvonix.finochat.components.content.onScreenShot
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.model.space.Operation
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.netdisk.NetdiskService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.WatermarkUtil
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.adapter.ImageVideoViewerAdapter
import com.syvonix.finochatmessage.chat.widget.DragViewPager
import com.syvonix.finochatmessage.chat.widget.RoomImageVideoLoader
import kotlinx.android.synthetic.main.activity_image_msg_viewer.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals

class ImageVideoViewerActivity : BaseActivity() {

    /**
     * Position of the page on screen. It starts from the "index" extra, is updated by
     * onPageSelected and is used for the trace reports.
     */
    var index: Int = 0

    var roomId: String? = null

    private lateinit var imageVideoViewerAdapter: ImageVideoViewerAdapter
    private var roomImageVideoLoader: RoomImageVideoLoader? = null

    override fun slideBackDisable(): Boolean = true

    /**
     * From Android P, content is laid out into the short-edge display cutout, and the status bar
     * is made translucent so pages can draw behind it.
     */
    private fun configStatusBar(context: Context, window: Window) {
        //设置分割区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //全面屏
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    /**
     * Hides the "more" button. postShowMoreImgVideo re-posts it 4000 ms after each touch, so the
     * button disappears 4 s after the last touch.
     */
    private val hideMoreImgVideo = Runnable {
        ic_more_img_video.visibility = View.GONE
    }

    /**
     * A click opens ImageAndVideoActivity for this room. Without a roomId the click does nothing.
     */
    private fun initMoreImgVideo() {
        ic_more_img_video.setOnClickListener {
            roomId?.let {
                AnkoInternals.internalStartActivity(
                    this@ImageVideoViewerActivity,
                    ImageAndVideoActivity::class.java,
                    arrayOf("roomId" to it)
                )
            }
        }
        postShowMoreImgVideo()
    }

    /**
     * The loader exists only when a roomId was given, so onPageSelected skips paging for a plain
     * list.
     */
    private fun initRoomImageVideoLoader() {
        roomId?.let {
            roomImageVideoLoader = RoomImageVideoLoader(it) { list, direction ->
                if (direction == "up") {
                    imageVideoViewerAdapter.addMediaViewerData(0, list)
                    view_pager.setCurrentItem(list.size, false)
                } else {
                    // Appended items leave positions unchanged, so the current item is captured
                    // before the insert and set again afterwards.
                    val index = view_pager.currentItem
                    imageVideoViewerAdapter.addMediaViewerData(mediaViewerDataList = list)
                    view_pager.setCurrentItem(index, false)
                }
            }
        }
    }

    private fun initViewPager(list: ArrayList<MediaViewerData>) {

        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                index = position
                // The page is found by a child view whose tag equals its position. The pager's tag
                // also holds the current item, so the pager itself is skipped in the lookup.
                view_pager.tag = view_pager.currentItem
                val currentShowView = findPageView(view_pager.currentItem)
                view_pager.setCurrentShowView(currentShowView)
                // Reaching the first page asks for earlier items and reaching the last asks for
                // later ones. With a single page, only searchUp runs because of the else-if.
                roomImageVideoLoader?.run {
                    if (position == 0) {
                        searchUp(imageVideoViewerAdapter.getFirstEventId())
                    } else if (position == view_pager.adapter!!.count - 1) {
                        searchDown(imageVideoViewerAdapter.getLastEventId())
                    }
                }
            }

        })

        // The drag-to-close pager shows the system UI while a page is dragged, hides it again if
        // the drag snaps back, and goes back once the drag closes the viewer.
        view_pager.setEventCallback(object : DragViewPager.IEventCallback {
            override fun onStartMoving() {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }

            override fun onResumed() {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            }

            override fun onClose() {
                this@ImageVideoViewerActivity.onBackPressed()
            }

        })
        // The adapter must exist before the loader callback or onPageSelected can run, because
        // both use it.
        imageVideoViewerAdapter = ImageVideoViewerAdapter(this, list, roomId ?: "")
        view_pager.adapter = imageVideoViewerAdapter
        view_pager.setCurrentItem(index)
        view_pager.tag = view_pager.currentItem
        val currentShowView = findPageView(view_pager.currentItem)
        view_pager.setCurrentShowView(currentShowView)
        // The pages are only added at the first layout, so the lookup is repeated after it.
        view_pager.post { view_pager.setCurrentShowView(findPageView(view_pager.currentItem)) }
        view_pager.pageMargin = view_pager.context.dip(16)
        // Fullscreen is applied 200 ms after setup rather than immediately.
        view_pager.postDelayed(
                {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                }
                , 200
        )
    }

    /**
     * Each child's subtree is searched with findViewWithTag for the boxed position, which is
     * compared by equals.
     */
    private fun findPageView(position: Int): View {
        for (i in 0 until view_pager.childCount) {
            val view = view_pager.getChildAt(i).findViewWithTag<View>(position)
            if (view != null) return view
        }
        // Only image pages tag a view, so on other pages the pager itself is moved.
        return view_pager
    }

    private fun initWatermark() {
        // start() clears this flag when the app config turns watermarks off. Drawing the watermark
        // needs a current session, or the !! throws.
        val isWaterMarkFlag = intent.getBooleanExtra("isWaterMark", false)
        if (isWaterMarkFlag) {
            watermark.watermark = WatermarkUtil.watermarkUsername(ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUser.displayname ?: "")
            watermark.description = WatermarkUtil.watermarkCompanyName()
            watermark.textColor = 0x26777777
            watermark.visibility = View.VISIBLE
        }
    }

    /**
     * Called on every touch, so the button reappears and its 4 s hide timer restarts. It stays
     * hidden when there is no room or the caller passed hideMore.
     */
    private fun postShowMoreImgVideo() {
        ic_more_img_video.run {
            visibility = if (roomId.isNullOrEmpty() || intent.getBooleanExtra("hideMore", false)) View.GONE else View.VISIBLE
            removeCallbacks(hideMoreImgVideo)
            postDelayed(hideMoreImgVideo, 4000)
        }
    }

    /**
     * Runs before super.onCreate because window transitions have to be set before the content is
     * created. The mapping swaps in the adapter's current item view under the first shared name,
     * so the return animation targets the page now shown, not the one that was opened.
     */
    private fun prepareTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setEnterSharedElementCallback(object : SharedElementCallback() {
                override fun onMapSharedElements(names: List<String>, sharedElements: MutableMap<String, View>) {
                    super.onMapSharedElements(names, sharedElements)
                    val itemView = imageVideoViewerAdapter.getCurrentItemView()
                    if (itemView != null) {
                        sharedElements[names[0]] = itemView
                    }
                }
            })
            window.sharedElementEnterTransition = TransitionInflater.from(this)
                .inflateTransition(R.transition.ssiv_transition)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        postShowMoreImgVideo()
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The order of steps matters. The extras are read first, the loader is built before the pager
     * that calls it, and the VIEW trace is reported for the item first opened.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        prepareTransitions()
        super.onCreate(savedInstanceState)
        configStatusBar(this, window)
        setContentView(R.layout.activity_image_msg_viewer)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val mediaData = intent.getParcelableArrayListExtra<MediaViewerData>("mediaData")
        index = intent.getIntExtra("index", 0)
        roomId = intent.getStringExtra("roomId")
        initRoomImageVideoLoader()
        // A screenshot is reported only when the pager's current item equals index. The URL is
        // taken from the original mediaData list at that index.
        onScreenShot { _, _ ->

            val index = view_pager.currentItem
            if (index == this@ImageVideoViewerActivity.index) {
                NetdiskService.reportTrace(this@ImageVideoViewerActivity.roomId, Operation.SCREENSHOT, mediaData[this@ImageVideoViewerActivity.index].url!!, null)
            }
        }
        NetdiskService.reportTrace(this@ImageVideoViewerActivity.roomId, Operation.VIEW, mediaData[this@ImageVideoViewerActivity.index].url!!, null)
        initViewPager(mediaData)
        initWatermark()
        initMoreImgVideo()
    }

    override fun onDestroy() {
        // Reports that viewing ended, using the adapter's URL for the last selected position.
        NetdiskService.reportTrace(this@ImageVideoViewerActivity.roomId, Operation.VIEWDONE, imageVideoViewerAdapter.getUrl(index), null)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // If the system UI is already visible, back runs at once and any exception from it is
        // logged. Otherwise the bars are shown first and back runs 200 ms later.
        if (window.decorView.systemUiVisibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            try {
                super.onBackPressed()
            } catch (e: Exception) {
                Log.e("ImageVideoViewerActivity", "onBackPressed", e)
            }
        } else {
            // Show the system UI again first, then leave after a short delay
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            view_pager.postDelayed({
                super.onBackPressed()
            }, 200)
        }
        // Runs right away in both branches, before the delayed back when there is one.
        imageVideoViewerAdapter.onBackPressed()
    }

    override fun finishAfterTransition() {
        // Passes the event id of the page on screen back as the result, which may differ from the
        // one that was opened.
        val intent = Intent().putExtra("eventId", imageVideoViewerAdapter.getCurrentEventId())
        setResult(Activity.RESULT_OK, intent)
        super.finishAfterTransition()
    }

    companion object {
        const val TAG = "ImageVideoViewerActivity"

        /**
         * With ssiv, the viewer opens with a scene transition from that view; without it, it
         * starts normally.
         */
        fun start(
            activity: Activity,
            data: ArrayList<MediaViewerData>,
            index: Int,
            ssiv: View? = null,
            roomId: String? = null,
            isWaterMark: Boolean = false,
            hideMore: Boolean = false
        ) {
            var tempIsWaterMark = isWaterMark
            val appConfig = ServiceFactory.getInstance().options.appConfig
            // A requested watermark is kept only when the app config enables watermarks.
            if (!appConfig.watermark.watermark) {
                tempIsWaterMark = false
            }
            val intent = Intent(activity, ImageVideoViewerActivity::class.java)
                .putParcelableArrayListExtra("mediaData", data)
                .putExtra("index", index)
                .putExtra("roomId", roomId)
                .putExtra("isWaterMark", tempIsWaterMark)
                .putExtra("hideMore", hideMore)
            if (ssiv == null) {
                activity.startActivity(intent)
            } else {
                // A view with no transition name falls back to the share_element string for the
                // shared-element pair.
                var transitionName = ViewCompat.getTransitionName(ssiv) ?: ""
                if (transitionName.isNullOrEmpty()) {
                    transitionName = activity.getString(R.string.share_element);
                }
                ActivityCompat.startActivity(
                    activity,
                    intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity,
                        Pair<View, String>(ssiv, transitionName)
                    ).toBundle()
                )
            }
        }
    }

}
