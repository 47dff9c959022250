package com.syvonix.utility.media

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.VideoView
import com.syvonix.utility.R
import org.jetbrains.anko.dip
import java.io.File

/**
 * A video page: the thumbnail with a play button until the video plays, a loading spinner while
 * subclasses fetch the file, and a close button. Tapping the playing video pauses it.
 * Subclasses load the thumbnail and the file from the source's data and hand the file to
 * setVideoFile, then call start.
 */
abstract class AbsVideoPlayer<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var source: VideoSource<T>? = null
        private set

    protected val videoView = VideoView(context)
    protected val ivThumbnail = ImageView(context)
    private val ivPlay = ImageView(context)
    private val loading = ProgressBar(context)
    private val ivClose = ImageView(context)
    private var videoFile: File? = null
    private var looping = false

    init {
        val matchParent = ViewGroup.LayoutParams.MATCH_PARENT
        addView(videoView, FrameLayout.LayoutParams(matchParent, matchParent, Gravity.CENTER))
        ivThumbnail.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(ivThumbnail, FrameLayout.LayoutParams(matchParent, matchParent))
        ivPlay.setImageResource(R.drawable.play_white)
        addView(ivPlay, FrameLayout.LayoutParams(context.dip(64), context.dip(64), Gravity.CENTER))
        loading.visibility = View.GONE
        addView(loading, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        ivClose.setImageResource(R.drawable.arrow_close)
        ivClose.setPadding(context.dip(12), context.dip(12), context.dip(12), context.dip(12))
        addView(ivClose, FrameLayout.LayoutParams(context.dip(48), context.dip(48), Gravity.TOP or Gravity.START))

        ivPlay.setOnClickListener {
            // A file already given is played again; otherwise the subclass fetches it first.
            if (videoFile != null) {
                start()
            } else {
                loadVideo()
            }
        }
        videoView.setOnClickListener {
            if (videoView.isPlaying) {
                videoView.pause()
                ivPlay.visibility = View.VISIBLE
            }
        }
        videoView.setOnPreparedListener { it.isLooping = looping }
        videoView.setOnCompletionListener { ivPlay.visibility = View.VISIBLE }
        videoView.setOnErrorListener { _, _, _ ->
            hideLoading()
            ivThumbnail.visibility = View.VISIBLE
            ivPlay.visibility = View.VISIBLE
            // true: no system error dialog
            true
        }
        ivClose.setOnClickListener { onClose() }
    }

    /**
     * Shows the source's thumbnail and play button; when autoPlay is set and the page is the one
     * shown (primary), the video is loaded and played at once.
     */
    fun setVideoSource(source: VideoSource<T>, autoPlay: Boolean, looping: Boolean, primary: Boolean = false) {
        stop()
        this.source = source
        this.looping = looping
        loadThumbnail()
        if (autoPlay && primary) {
            loadVideo()
        }
    }

    /**
     * Fetches the source's file, then hands it to setVideoFile and starts it.
     */
    protected abstract fun loadVideo()

    /**
     * Downloads the source's file when it is not at hand.
     */
    protected abstract fun downloadVideo()

    /**
     * Shows the thumbnail; subclasses load the source's image into ivThumbnail.
     */
    protected open fun loadThumbnail() {
        ivThumbnail.visibility = View.VISIBLE
        ivPlay.visibility = View.VISIBLE
    }

    /**
     * The close button: stops playing.
     */
    protected open fun onClose() {
        stop()
    }

    fun setVideoFile(file: File) {
        videoFile = file
        videoView.setVideoPath(file.absolutePath)
    }

    fun start() {
        if (videoFile == null) {
            return
        }
        ivThumbnail.visibility = View.GONE
        ivPlay.visibility = View.GONE
        videoView.start()
    }

    /**
     * Ends playing and shows the thumbnail and play button again.
     */
    fun stop() {
        videoView.stopPlayback()
        videoFile = null
        hideLoading()
        ivThumbnail.visibility = View.VISIBLE
        ivPlay.visibility = View.VISIBLE
    }

    /**
     * Stops and lets the source go, for a page that is removed.
     */
    fun release() {
        stop()
        source = null
    }

    fun onBackPressed() {
        stop()
    }

    fun showLoading() {
        loading.visibility = View.VISIBLE
        ivPlay.visibility = View.GONE
    }

    fun hideLoading() {
        loading.visibility = View.GONE
    }
}
