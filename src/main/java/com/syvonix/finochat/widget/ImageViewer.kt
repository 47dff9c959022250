/*
 * A zoomable image viewer that downloads a chat image through the session's media cache and shows
 * it in a SubsamplingScaleImageView, with a progress bar and an optional prompt for fetching the
 * full original. load stores the click handlers and picks a path: an original that is already
 * cached, a standard image followed by the original prompt, or a direct download of the original.
 * Every path ends in scaleAndDisplayImage. It reads the bitmap bounds through asyncIO, works out
 * the start scale and zoom limits from the image and screen ratios, and sets the image. The last
 * file shown is kept in currentFile, so the layout listener can show it again when the view is
 * resized.
 */
package com.syvonix.finochat.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileUtils
import com.google.gson.JsonElement
import java.io.File
import java.io.FileInputStream
import io.reactivex.Single
import kotlin.math.abs
import org.jetbrains.anko.dip
import org.jetbrains.anko.runOnUiThread
import org.gallarel.androidsdk.db.MXMediasCache
import org.gallarel.androidsdk.listeners.IMXMediaDownloadListener
import org.gallarel.androidsdk.util.Log

/**
 * Each constructor runs initView, so the child views and the cache are bound however the view is
 * created, in code or inflated from XML.
 */
class ImageViewer : FrameLayout {

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var viewOriginalImageView: ViewOriginalImageView
    private lateinit var imageView: SubsamplingScaleImageView
    /**
     * Set only by scaleAndDisplayImage when it gets a non-null file; the layout listener reads it
     * to re-display the image after a resize.
     */
    private var currentFile: File? = null
    private var onImageViewClick: (() -> Unit)? = null
    /**
     * Receives the file bound by the latest scaleAndDisplayImage call, not necessarily the
     * original.
     */
    private var onImageViewLongClick: ((File) -> Unit)? = null
    /**
     * Taken from the current session in initView; the `!!` throws NullPointerException if no
     * session exists when the view is built.
     */
    internal lateinit var mMediasCache: MXMediasCache

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.fc_image_viewer, this)
        progressBar = findViewById(R.id.progressBar)
        viewOriginalImageView = findViewById(R.id.viewOriginalImageView)
        imageView = findViewById(R.id.imageView)
        mMediasCache = ServiceFactory.getInstance().sessionManager.currentSession!!.mediasCache

        // Re-display the current image when the view size changes noticeably
        imageView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val offsetH = abs((bottom - oldBottom) - (top - oldTop))
            // Each offset is the change in size along one axis. For example, growing the bottom by
            // 120px with the top fixed gives 120. dip(50) is 50dp in pixels.
            val offsetW = abs((right - oldRight) - (left - oldLeft))
            // Until a file has been displayed, size changes do nothing.
            if (currentFile != null) {
                // On a density of 2, dip(50) is 100px, so a 60px change in height alone does not
                // trigger a re-display.
                if (offsetW > context.dip(50) || offsetH > context.dip(50)) {
                    scaleAndDisplayImage(imageView, currentFile)
                }
            }
        }
    }

    /**
     * The handlers are stored before loading starts, and they replace any from an earlier call,
     * null included, because the listeners read the fields when they fire.
     */
    fun load(viewerData: MediaViewerData, onImageViewClick: (() -> Unit)? = null, onImageViewLongClick: ((File) -> Unit)? = null) {
        this.onImageViewClick = onImageViewClick
        this.onImageViewLongClick = onImageViewLongClick
        loadImage(progressBar, imageView, viewOriginalImageView, viewerData)
    }

    /**
     * Only hides the prompt; any original download it started keeps running.
     */
    fun onBackPressed() {
        viewOriginalImageView.visibility = View.GONE
    }

    fun setImageViewTag(tag: Any?) {
        imageView.tag = tag
    }

    /**
     * Decides the path: `== true` treats a null hasOriginalImage as false, which sends it to the
     * direct original download with the progress bar.
     */
    @SuppressLint("CheckResult")
    private fun loadImage(progressBar: ProgressBar,
                          imageView: SubsamplingScaleImageView,
                          viewOriginalImageView: ViewOriginalImageView,
                          viewData: MediaViewerData) {
        imageView.setOnClickListener {
            onImageViewClick?.invoke()
        }

        if (viewData.hasOriginalImage == true) {
            // A null result means the original is not cached yet, so the standard image is fetched
            // first.
            val cacheFile = mMediasCache.mediaCacheFileByCompressionType(viewData.url, "origin", viewData.mimeType)
            if (cacheFile == null) {
                // The prompt is set up only on a successful standard load, because loadLargeImage
                // calls onLoadSuccess only in its success branch.
                loadLargeImage(progressBar, imageView, viewData, {
                    // A missing size is passed as 0.
                    viewOriginalImageView.init(viewData.fileSize ?: 0L,
                            object : ViewOriginalImageView.Callback {
                                // Held per prompt so a cancel targets the download this prompt
                                // started; a cancel before any start passes null to
                                // cancelDownload.
                                private var downloadId: String? = null
                                override fun onStartToDownload() { downloadId = loadOriginImage(imageView, viewOriginalImageView, viewData) }
                                override fun onCancelDownloading() { mMediasCache.cancelDownload(downloadId) }
                            })
                    viewOriginalImageView.visibility = View.VISIBLE
                })
            } else {
                viewOriginalImageView.visibility = View.GONE
                scaleAndDisplayImage(imageView, cacheFile)
            }
            // Stops the shared fall-through to the direct original download below.
            return
        }

        viewOriginalImageView.visibility = View.GONE
        loadOriginImage(progressBar, imageView, viewData)
    }

    /**
     * Returns the id that downloadMedia gives back, which callers can use to cancel it.
     */
    private fun loadOriginImage(progressBar: ProgressBar, origImageView: SubsamplingScaleImageView, viewData: MediaViewerData): String {
        // On success the cached original is shown only for a known non-SVG mime type; SVG, a null
        // mime type, a cancel or an error all show the failure drawable.
        val callback: (Boolean) -> Unit = { success ->
            progressBar.visibility = View.GONE
            if (success && viewData.mimeType != null && !viewData.mimeType!!.contains("image/svg")) {
                val cacheFile = mMediasCache.mediaCacheFileByCompressionType(viewData.url, "origin", viewData.mimeType)
                scaleAndDisplayImage(origImageView, cacheFile)
            } else {
                scaleAndDisplayImage(origImageView)
            }
        }

        val session = ServiceFactory.getInstance().sessionManager.currentSession!!
        // Requested with the "origin" compression type, the same key later passed to
        // mediaCacheFileByCompressionType to find the file.
        return mMediasCache.downloadMedia(
                context,
                session.homeServerConfig,
                viewData.url,
                mapOf("type" to "origin"),
                viewData.mimeType,
                viewData.encryptedFileInfo,
                "origin",
                true,
                object : IMXMediaDownloadListener {
                    override fun onDownloadCancel(downloadId: String?) {
                        callback(false)
                    }

                    override fun onDownloadStart(downloadId: String?) {
                        context.runOnUiThread {
                            progressBar.visibility = View.VISIBLE
                        }
                    }

                    // Progress is not shown on this path; only the progress bar's visibility
                    // changes.
                    override fun onDownloadProgress(downloadId: String?, stats: IMXMediaDownloadListener.DownloadStats?) {

                    }

                    override fun onDownloadComplete(downloadId: String?) {
                        context.runOnUiThread {
                            callback(true)
                        }
                    }

                    override fun onDownloadError(downloadId: String?, jsonElement: JsonElement?) {
                        context.runOnUiThread {
                            callback(false)
                        }
                    }
                })
    }

    /**
     * Fetches the standard image: no extra parameters and no compression type, so the result is
     * read back with mediaCacheFile, not the origin lookup.
     */
    @SuppressLint("CheckResult")
    private fun loadLargeImage(progressBar: ProgressBar,
                               imageView: SubsamplingScaleImageView,
                               viewData: MediaViewerData,
                               onLoadSuccess: (() -> Unit)? = null) {

        // onLoadSuccess runs after the image is handed to scaleAndDisplayImage, so the original
        // prompt appears over a standard image that is already loading.
        val callback: (Boolean) -> Unit = { result ->
            progressBar.visibility = View.GONE
            if (result) {
                val file = mMediasCache.mediaCacheFile(viewData.url, viewData.mimeType)
                scaleAndDisplayImage(imageView, file)
                onLoadSuccess?.invoke()
            } else {
                scaleAndDisplayImage(imageView)
            }
        }

        val session = ServiceFactory.getInstance().sessionManager.currentSession!!
        mMediasCache.downloadMedia(context,
                session.homeServerConfig,
                viewData.url,
                null,
                viewData.mimeType,
                viewData.encryptedFileInfo,
                null,
                true,
                object : IMXMediaDownloadListener {
                    override fun onDownloadCancel(downloadId: String?) {
                        callback(false)
                    }

                    override fun onDownloadStart(downloadId: String?) {
                        context.runOnUiThread {
                            progressBar.visibility = View.VISIBLE
                        }
                    }

                    override fun onDownloadProgress(downloadId: String?, stats: IMXMediaDownloadListener.DownloadStats?) {

                    }

                    override fun onDownloadComplete(downloadId: String?) {
                        context.runOnUiThread {
                            callback(true)
                        }
                    }

                    override fun onDownloadError(downloadId: String?, jsonElement: JsonElement?) {
                        context.runOnUiThread {
                            callback(false)
                        }
                    }
                })
    }

    // Status codes passed to updateStatus are those understood by ViewOriginalImageView
    private fun loadOriginImage(origImageView: SubsamplingScaleImageView, viewOriginalImageView: ViewOriginalImageView, viewData: MediaViewerData): String {
        // This path reports through the prompt's status instead of the progress bar, and the image
        // already on screen stays until the original arrives.
        val callback: (Boolean) -> Unit = { success ->
            if (success) {
                val cacheFile = mMediasCache.mediaCacheFileByCompressionType(viewData.url, "origin", viewData.mimeType)
                scaleAndDisplayImage(origImageView, cacheFile)
                viewOriginalImageView.updateStatus(ViewOriginalImageView.STATUS_SUCCESS)
                // The success state stays visible for 1000 ms before the prompt hides.
                viewOriginalImageView.postDelayed({
                    viewOriginalImageView.visibility = View.GONE
                }, 1000)
            } else {
                // On failure the prompt stays visible in its failure state.
                viewOriginalImageView.updateStatus(ViewOriginalImageView.STATUS_FAILURE)
            }
        }

        val session = ServiceFactory.getInstance().sessionManager.currentSession!!
        return mMediasCache.downloadMedia(
                context,
                session.homeServerConfig,
                viewData.url,
                mapOf("type" to "origin"),
                viewData.mimeType,
                viewData.encryptedFileInfo,
                "origin",
                true,
                object : IMXMediaDownloadListener {
                    // Cancel only updates the prompt's status and leaves the standard image in
                    // place.
                    override fun onDownloadCancel(downloadId: String?) {
                        context.runOnUiThread {
                            viewOriginalImageView.updateStatus(ViewOriginalImageView.STATUS_CANCELED)
                        }
                    }

                    override fun onDownloadStart(downloadId: String?) {
                        context.runOnUiThread {
                            viewOriginalImageView.updateStatus(ViewOriginalImageView.STATUS_DOWNLOADING)
                        }
                    }

                    // Progress values are passed to the prompt unchanged; null stats are skipped.
                    override fun onDownloadProgress(downloadId: String?, stats: IMXMediaDownloadListener.DownloadStats?) {
                        context.runOnUiThread {
                            if (stats != null) {
                                viewOriginalImageView.updateProgress(stats.mProgress)
                            }
                        }
                    }

                    override fun onDownloadComplete(downloadId: String?) {
                        context.runOnUiThread {
                            callback(true)
                        }
                    }

                    // Sets the failure status directly, the same effect as callback(false).
                    override fun onDownloadError(downloadId: String?, jsonElement: JsonElement?) {
                        context.runOnUiThread {
                            viewOriginalImageView.updateStatus(ViewOriginalImageView.STATUS_FAILURE)
                        }
                    }
                })
    }

    @SuppressLint("CheckResult")
    internal fun scaleAndDisplayImage(imageView: SubsamplingScaleImageView, file: File? = null) {
        if (file == null) {
            imageView.setImage(ImageSource.resource(R.drawable.loading_fail))
            return
        }
        // Set before the async decode, so a resize during decoding re-displays this file.
        currentFile = file
        // Returning true consumes the long press; the handler gets the file bound here.
        imageView.setOnLongClickListener {
            onImageViewLongClick?.invoke(file)
            true
        }
        val rxFile =
                Single.fromCallable {
                    val options = BitmapFactory.Options()
                    // inJustDecodeBounds fills only outWidth and outHeight, without allocating
                    // pixels.
                    options.inJustDecodeBounds = true
                    try {
                        // A FileNotFoundException is not caught here, so it reaches the
                        // subscriber's error handler and shows the failure drawable.
                        FileInputStream(file).use { BitmapFactory.decodeStream(it, null, options) }
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                        System.gc()
                    }
                    options
                }
                        .map { option: BitmapFactory.Options ->
                            val bWidthF = option.outWidth.toFloat()
                            val bHeightF = option.outHeight.toFloat()
                            // Passing the decoded dimensions lets the view lay out the image
                            // without reading them again.
                            val source = ImageSource.uri(FileUtils.toContentUri(context, file)).dimensions(bWidthF.toInt(), bHeightF.toInt())
                            var scale: Float
                            // When neither dimension is positive, state is null and the view picks
                            // its own initial scale.
                            val state = if (bWidthF > 0 || bHeightF > 0) {
                                val screenWidth = context.resources.displayMetrics.widthPixels.toFloat()
                                val screenHeight = context.resources.displayMetrics.heightPixels.toFloat()
                                // Both ratios are height over width; a 1080x2340 screen gives
                                // about 2.17.
                                val screenLHRatio: Float = screenHeight / screenWidth
                                val bitmapLHRatio = bHeightF / bWidthF

                                val maxScale: Float
                                val minScale: Float
                                // Very tall images fill the screen width but may be zoomed out to fit the height
                                if (bitmapLHRatio > PICTURE_ASPECT_RATIO_THRESHOLD) {
                                    scale = screenWidth / bWidthF
                                    maxScale = if (scale > 1) {
                                        scale * PICTURE_MAX_SCALE
                                    } else {
                                        // Below 1, maxScale is at least 1/scale; a scale of 0.1
                                        // gives max(8, 10) = 10.
                                        PICTURE_MAX_SCALE.coerceAtLeast(1 / scale)
                                    }
                                    minScale = scale.coerceAtMost(screenHeight / bHeightF)
                                } else if (bitmapLHRatio > screenLHRatio) {
                                    scale = screenHeight / bHeightF
                                    maxScale = if (scale > 1) {
                                        scale * PICTURE_MAX_SCALE
                                    } else {
                                        PICTURE_MAX_SCALE.coerceAtLeast(1 / scale)
                                    }
                                    minScale = scale
                                } else {
                                    scale = screenWidth / bWidthF
                                    maxScale = if (scale > 1) {
                                        (scale * PICTURE_MAX_SCALE).coerceAtLeast(screenHeight / bHeightF)
                                    } else {
                                        // maxScale is also kept at least at the fill-height scale,
                                        // so a double tap can always fill the screen height.
                                        PICTURE_MAX_SCALE.coerceAtLeast(1 / scale).coerceAtLeast(screenHeight / bHeightF)
                                    }
                                    minScale = scale
                                }

                                Log.d(LOG_TAG, "bitmap : $bWidthF, $bHeightF, scale : $scale")
                                // The zoom limits are view properties, so they are set on the UI
                                // thread from inside this map.
                                context.runOnUiThread {
                                    imageView.isZoomEnabled = true
                                    imageView.maxScale = maxScale
                                    imageView.minScale = minScale
                                    // A double tap jumps straight to maxScale.
                                    imageView.setDoubleTapZoomScale(maxScale)
                                }
                                // The image starts at the computed scale, centred on the image
                                // origin, with orientation 0.
                                ImageViewState(scale, PointF(0f, 0f), 0)
                            } else {
                                null
                            }
                            source to state
                        }

        // The pair carries the source and an optional start state; any error, including one from
        // toContentUri or opening the file, shows the failure drawable.
        rxFile.asyncIO().subscribe({ result ->
            imageView.setImage(result.first, result.second)
        }, { t ->
            Log.e(LOG_TAG, "scaleAndDisplayImage : ${t.localizedMessage}")
            imageView.setImage(ImageSource.resource(R.drawable.loading_fail))
        })
    }


    companion object {

        /**
         * Multiplies the fit scale to get the upper zoom limit, and is also the floor of that
         * limit when the fit scale is 1 or below.
         */
        private const val PICTURE_MAX_SCALE = 8.0f
        /**
         * Height-to-width ratio above which an image counts as very tall and is fitted to the
         * width.
         */
        private const val PICTURE_ASPECT_RATIO_THRESHOLD = 2.2f

        private const val LOG_TAG = "ImageViewer"
    }
}
