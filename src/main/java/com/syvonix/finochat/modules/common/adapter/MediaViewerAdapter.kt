/*
 * Supplies the pages of a ViewPager that shows a list of media items full screen, one image per
 * page. Images load as user avatars when viewType is 1 or as room avatars through Glide when it is
 * 2. Each page calls onBackPressed on tap and opens a bottom sheet on long press; image items get
 * a save entry there. Saving may first download the media through the current session's media
 * cache on an IO scheduler bound to the activity lifecycle, then copies the file into shared
 * storage. The viewType is fixed for the whole adapter and drives both loading and saving.
 */
package com.syvonix.finochat.modules.common.adapter

import android.Manifest
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.bindToLifecycleSafely
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochat.repository.matrix.downloadMedia
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochat.widget.SimpleBottomSheetListener
import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.menu.BottomSheetMenuItem

import java.io.File

class MediaViewerAdapter(
        private val activity: BaseActivity,
        private val data: List<MediaViewerData>,
        private val viewType: Int) : PagerAdapter() {

    override fun getCount(): Int {
        return data.size
    }

    /**
     * Identity comparison works because instantiateItem returns the inflated page view itself as
     * the page key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * Menu entries are (string resource, action) pairs, and each BottomSheetMenuItem gets its list
     * index as item id, so the listener finds the action with menu[itemId]. Example: an image item
     * yields [save, cancel] with ids 0 and 1, and any other item yields only [cancel] with id 0.
     */
    private fun showSheetMenu(data: MediaViewerData) {
        val menu = mutableListOf<Pair<Int, () -> Any>>()
        val url = data.url.orEmpty()
        // A missing mime type falls back to image/webp, so items without one still count as images
        // and get the save entry.
        val mimeType = if (data.mimeType.isNullOrEmpty()) "image/webp" else data.mimeType
        // The fallback name is the current time in milliseconds plus .webp, for example
        // 1700000000000.webp.
        val name = if (data.name.isNullOrEmpty()) {
            "${System.currentTimeMillis()}.webp"
        } else data.name
        if (mimeType.startsWith("image/")) {
            menu.add(Pair(R.string.save_image) {
                when (viewType) {
                    // For viewType 1 the url always goes through the media cache download, even
                    // when it is not an http address.
                    1 -> {
                        // currentSession is force-unwrapped, so saving throws if no session is
                        // active.
                        ServiceFactory.getInstance()
                                .sessionManager
                                .currentSession!!
                                .mediasCache
                                .downloadMedia(url, mimeType)
                                .bindToLifecycleSafely(activity)
                                .asyncIO()
                                .subscribe({
                                    saveMedia(it, name, mimeType)
                                }, {
                                    Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_SHORT).show()
                                })
                    }
                    2 -> {
                        // The prefix check also matches https; any other value is treated as a
                        // local file path and copied without downloading.
                        if (url.startsWith("http")) {
                            ServiceFactory.getInstance()
                                    .sessionManager
                                    .currentSession!!
                                    .mediasCache
                                    .downloadMedia(url, mimeType)
                                    .bindToLifecycleSafely(activity)
                                    .asyncIO()
                                    .subscribe({
                                        saveMedia(it, name, mimeType)
                                    }, {
                                        Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_SHORT).show()
                                    })
                        } else {
                            saveMedia(File(url), name, mimeType)
                        }
                    }
                    else -> Unit
                }
            })
        }
        // Cancel runs an empty action.
        menu.add(Pair(R.string.cancel) {})

        fun createItem(index: Int, stringResId: Int) = BottomSheetMenuItem(activity, index, activity.getString(stringResId), null)

        val menuList = menu.mapIndexed { index, pair ->
            createItem(index, pair.first)
        }

        BottomSheet.Builder(activity)
                .setMenuItems(menuList)
                .setListener(SimpleBottomSheetListener { _, menuItem, _ ->
                    menu[menuItem.itemId].second.invoke()
                })
                .create()
                .show()
    }

    /**
     * Removes the same view that instantiateItem added and returned for this position.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = activity.layoutInflater

        val item = data[position]
        val view = inflater.inflate(R.layout.fc_item_media_viewer, container, false)
        val photoView = view.findViewById<AppCompatImageView>(R.id.photoView)
        photoView.setOnClickListener {
            activity.onBackPressed()
        }
        photoView.setOnLongClickListener {
            showSheetMenu(item)
            true
        }
        // Any other viewType leaves the image empty, but the page is still added and still reacts
        // to taps.
        when (viewType) {
            1 -> {
                if (item.userId.isNullOrBlank()) {
                    ImageLoaders.userAvatarLoader().loadByUrl(activity, item.url, photoView)
                } else {
                    ImageLoaders.userAvatarLoader().loadByUserId(activity, item.userId, photoView)
                }
            }
            2 -> {
                Glide.with(activity).load(item.url).apply(ImageOptions.roomAvatarOptions).into(photoView)
            }
        }

        // Inserting at index 0 is harmless because pages are matched by identity, not by child
        // order.
        container.addView(view, 0)
        return view
    }

    /**
     * On Android Q and later, a null target uri or a failed copy shows the failure text; both
     * texts are fixed literals rather than string resources.
     */
    fun saveMedia(file: File, name: String, mimeType: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = FileUtils.getUriQ(activity, name, mimeType)
            val status = if (uri != null && FileUtils.saveFileQ(activity, file, uri)) {
                "保存成功"
            } else {
                "保存失败"
            }
            Toast.makeText(activity, status, Toast.LENGTH_SHORT).show()

        } else {
            // Below Q, the copy into the public Downloads folder happens only inside the callback
            // passed to checkPermissions for write access.
            activity.checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
                activity.run {
                    val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val to = FileUtils.saveFileTo(file, folder, name)
                    // A null result from saveFileTo is treated as a failed save.
                    if (to == null) {
                        Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show()
                    } else {
                        val absolutePath = to.absolutePath
                        // The file is announced both through MediaScannerConnection and through a
                        // scan broadcast so media apps can pick it up; the scan result is ignored.
                        MediaScannerConnection.scanFile(this, arrayOf(absolutePath), null) { _, _ -> }
                        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        intent.data = Uri.parse("file://$absolutePath")
                        sendBroadcast(intent)
                        // The success message appends the absolute path of the saved copy.
                        Toast.makeText(this, getString(R.string.saved) + "至" + absolutePath, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }
}
