/*
 * Lets the user pick an upload type and a shared-disk group, then choose files from the system
 * file picker or a media gallery, and passes the chosen items on. Each of the two lists stores its
 * pick in selectedType or selectedGroup, redraws its rows and rechecks whether the choose button
 * is enabled. The button opens a bottom sheet whose pickers run after a storage permission check
 * and report back through onActivityResult. That method turns each result into SharedDataItem
 * objects for jumpToList, which rejects oversize files and then either returns a result to the
 * caller or opens UploadListActivity.
 */
package com.syvonix.finochat.netdisk.shareddisk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem

import androidx.recyclerview.widget.LinearLayoutManager

import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.recyclerview.BaseAdapter.ViewHolder
import com.syvonix.finochat.model.space.NetDiskType
import com.syvonix.finochat.model.space.SharedDiskGroup
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.repository.image.matisse.GifSizeFilter
import com.syvonix.finochat.repository.image.matisse.MatisseGlideEngine
import com.syvonix.finochat.repository.upload.SharedDataItem

import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.BottomSheetListener
import com.kennyc.bottomsheet.menu.BottomSheetMenuItem

import kotlinx.android.synthetic.main.activity_upload_file.*
import kotlinx.android.synthetic.main.item_group_file_choose.view.*

import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class UploadFileActivity : BaseActivity() {

    companion object {
        private const val TAG = "UploadFileActivity"

        /**
         * Request codes tell onActivityResult which picker returned, so each result is parsed the
         * right way.
         */
        private const val REQ_CODE_FILES = 1
        private const val REQ_CODE_ALBUM = 2
    }

    /**
     * May be null if the launching intent lacks the extra; initGroup then shows the empty layout
     * instead of filling the adapter.
     */
    private val groups by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableArrayListExtra<SharedDiskGroup>("EXTRA_FILE_GROUPS")
    }

    /**
     * Decides the exit path in jumpToList: true returns the selection as an activity result, false
     * starts UploadListActivity.
     */
    private val isFromList by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra("EXTRA_IS_FROM_LIST", false)
    }

    /**
     * List order is the display order in rv_type, and these instances are compared against
     * selectedType to draw the checked row.
     */
    private val types by lazy(LazyThreadSafetyMode.NONE) {
        val data = arrayOf(
                NetDiskType(R.drawable.turkey_shareddisk_upload_without, getString(R.string.net_outer), "2"),
                NetDiskType(R.drawable.turkey_shareddisk_upload_inside, getString(R.string.net_inner), "1")
        )
        data.asList()
    }

    /**
     * Both stay null until the user taps a row, and invalidateBtn enables the choose button only
     * once both are set.
     */
    private var selectedGroup: SharedDiskGroup? = null
    private var selectedType: NetDiskType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_file)
        initToolBar(tb_upload_file)
        bt_choose_upload_file.setOnClickListener { showUploadSelectMenu() }

        initType()
        initGroup()
    }

    /**
     * Menu item ids 0 and 1 map to the two pickers; id 2 (cancel) and a null item match no branch,
     * so nothing is launched.
     */
    private fun showUploadSelectMenu() {
        BottomSheet.Builder(this).apply {
            addMenuItem(BottomSheetMenuItem(
                    this@UploadFileActivity, 0, getString(R.string.fc_upload_files_from_native), null))
            addMenuItem(BottomSheetMenuItem(
                    this@UploadFileActivity, 1, getString(R.string.fc_upload_files_from_album), null))
            addMenuItem(BottomSheetMenuItem(
                    this@UploadFileActivity, 2, getString(R.string.cancel), null))
            setListener(object : BottomSheetListener {
                override fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int) {}

                override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) {}

                override fun onSheetItemSelected(bottomSheet: BottomSheet, item: MenuItem?, `object`: Any?) {
                    when (item?.itemId) {
                        0 -> chooseFromFileSystem()
                        1 -> chooseFromAlbum()
                    }
                }
            })
        }.show()
    }

    /**
     * 104857600 is 100 × 1024 × 1024; if any one file is larger, say 150 MB, the whole list is
     * refused with a toast and the screen stays open. An empty list passes the check.
     */
    private fun jumpToList(list: ArrayList<SharedDataItem>) {
        // 100 MB upload limit per file
        if (list.any { it.getFileSize(this) > 104857600 }) {
            toast(R.string.net_max_filesize_hint)
            return
        }

        // The result branch omits the groups list, while the UploadListActivity branch forwards it
        // along with the selections.
        if (isFromList) {
            val intent = Intent().apply {
                putExtra("EXTRA_FILE_TYPE", selectedType)
                putExtra("EXTRA_FILE_GROUP", selectedGroup)
                putExtra("EXTRA_FILES", list)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            startActivity<UploadListActivity>(
                    "EXTRA_FILE_GROUPS" to groups,
                    "EXTRA_FILE_TYPE" to selectedType!!,
                    "EXTRA_FILE_GROUP" to selectedGroup!!,
                    "EXTRA_FILES" to list)
            finish()
        }
    }

    /**
     * A cancelled or failed picker returns here without doing anything.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            REQ_CODE_ALBUM -> {
                // Items come from the gallery's own result first; if none are found, items packed
                // in the intent extras are used instead.
                val list = com.zhihu.matisse.Matisse.obtainResult(data).map { SharedDataItem(it) }.let {
                    if (it.isEmpty()) {
                        SharedDataItem.getSharedDataItemsFromBundle(data?.extras)
                    } else {
                        ArrayList(it)
                    }
                }
                jumpToList(list)
            }
            REQ_CODE_FILES -> {
                // Same fallback as the album branch: parse the picker intent first, then try the
                // extras bundle.
                val list = SharedDataItem.listSharedDataItems(data).let {
                    if (it.isEmpty()) {
                        SharedDataItem.getSharedDataItemsFromBundle(data?.extras)
                    } else {
                        ArrayList(it)
                    }
                }
                jumpToList(list)
            }
        }
    }

    private fun launchAlbum() {
        com.zhihu.matisse.Matisse.from(this)
                .choose(com.zhihu.matisse.MimeType.ofImage() + com.zhihu.matisse.MimeType.ofVideo())
                .apply {
                    theme(R.style.Matisse_Dracula)
                    countable(true)
                    addFilter(GifSizeFilter(320, 320, 3 * 1024 * 1024))
                    // Allows up to 9 images and up to 9 videos in one pick.
                    maxSelectablePerMediaType(9, 9)
                    gridExpectedSize(dip(120))
                    restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    thumbnailScale(0.7f)
                    imageEngine(MatisseGlideEngine())
                    forResult(REQ_CODE_ALBUM)
                }
    }

    private fun launchFileSystem() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Multiple selection is turned off, so the system picker returns one document.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        intent.type = "*/*"
        startActivityForResult(intent, REQ_CODE_FILES)
    }

    private fun chooseFromAlbum() {
        // launchAlbum is passed as a callback, so the gallery is opened through checkPermissions
        // rather than called directly.
        checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ::launchAlbum)
    }

    private fun chooseFromFileSystem() {
        checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ::launchFileSystem)
    }

    private fun initType() {
        rv_type.layoutManager = LinearLayoutManager(rv_type.context)
        val adapter = BaseAdapter<NetDiskType>()
        adapter.item(R.layout.item_group_file_choose, { ViewHolder(it) }, { type, _ ->
            val holder = this
            holder.itemView.item.text = type.name
            holder.itemView.item.icon = rv_type.resources.getDrawable(type.iconRes)
            // The checked state is worked out again on every bind, so calling notifyDataSetChanged
            // after a tap unchecks the old row and gives single-choice behaviour.
            holder.itemView.item.isChecked = selectedType == type
        }, onClick = { type, _ ->
            selectedType = type
            adapter.notifyDataSetChanged()
            invalidateBtn()
        })
        rv_type.adapter = adapter
        adapter.setData(types)
    }

    private fun initGroup() {
        rv_group.layoutManager = LinearLayoutManager(rv_group.context)
        val adapter = BaseAdapter<SharedDiskGroup>()
        adapter.item(R.layout.item_group_file_choose, { ViewHolder(it) }, { group, _ ->
            val holder = this
            holder.itemView.item.text = group.name
            holder.itemView.item.icon = rv_group.resources.getDrawable(R.drawable.turkey_shareddisk_upload_group)
            // Group rows use the same single-choice binding as the type rows, with one fixed icon
            // for every group.
            holder.itemView.item.isChecked = selectedGroup == group
        }, onClick = { group, _ ->
            selectedGroup = group
            adapter.notifyDataSetChanged()
            invalidateBtn()
        })
        rv_group.adapter = adapter
        // The status layout wraps rv_group so an empty-state view can replace the list when there
        // are no groups.
        StatusLayoutManager.Builder(rv_group)
                .apply {
                    setDefaultLayoutsBackgroundColor(Color.parseColor("#ffffff"))
                    setEmptyLayout(R.layout.empty_net_group)
                }
                .build().let { statusLayoutManager ->
                    if (groups == null || groups!!.isEmpty()) {
                        statusLayoutManager.showEmptyLayout()
                    } else {
                        adapter.setData(groups)
                    }
                }
    }

    private fun invalidateBtn() {
        // Runs after every tap in either list; the button is enabled only when a type and a group
        // are both chosen.
        bt_choose_upload_file.isEnabled = selectedGroup != null && selectedType != null
    }
}
