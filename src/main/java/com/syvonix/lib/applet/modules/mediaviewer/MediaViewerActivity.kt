package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import java.io.File

/**
 * The applet runtime's viewer of images and videos: shows the item at index; a tap shows the next one, and after the
 * last one closes the viewer. A video plays from the start.
 */
class MediaViewerActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_MEDIA_LIST = "MEDIA_LIST"
        private const val EXTRA_INDEX = "INDEX"

        fun start(activity: Activity, mediaList: ArrayList<MediaViewerData>, index: Int, shareElement: View?, storeDirPath: String?) {
            activity.startActivity(Intent(activity, MediaViewerActivity::class.java)
                .putExtra(EXTRA_MEDIA_LIST, mediaList)
                .putExtra(EXTRA_INDEX, index))
        }
    }

    private lateinit var mediaList: List<MediaViewerData>
    private lateinit var container: FrameLayout
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        mediaList = intent.getSerializableExtra(EXTRA_MEDIA_LIST) as? ArrayList<MediaViewerData> ?: arrayListOf()
        index = intent.getIntExtra(EXTRA_INDEX, 0)
        container = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        container.setOnClickListener { if (++index < mediaList.size) show() else finish() }
        setContentView(container)
        if (index !in mediaList.indices) finish() else show()
    }

    private fun show() {
        val media = mediaList[index]
        container.removeAllViews()
        val uri = if (media.url.contains("://")) Uri.parse(media.url) else Uri.fromFile(File(media.url))
        if (media.type == 2) {
            val video = VideoView(this)
            container.addView(video, FrameLayout.LayoutParams(-1, -1))
            video.setVideoURI(uri)
            video.start()
        } else {
            val image = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            container.addView(image, FrameLayout.LayoutParams(-1, -1))
            Glide.with(this).load(uri).into(image)
        }
    }
}
