/*
 * Shows the user's private file space and lets them upload files picked from the device storage or
 * the media gallery, using a bound FileUploadService. The fragment binds the service in onCreate.
 * Once connected, the connection object registers itself as the service's upload listener, and its
 * progress and status callbacks refresh the adapter's upload rows and the action bar subtitle.
 * Files picked by the user come back through onActivityResult, are turned into SharedDataItem
 * lists and handed to the service. A completed upload triggers a delayed reload of the file list
 * and the capacity. The listener is cleared and the service unbound in onDestroy.
 */
package com.syvonix.finochat.netdisk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.space.UploadFile
import com.syvonix.finochat.repository.guide.GuidePreference
import com.syvonix.finochat.repository.image.matisse.GifSizeFilter
import com.syvonix.finochat.repository.image.matisse.MatisseGlideEngine
import com.syvonix.finochat.repository.upload.FileUploadListener
import com.syvonix.finochat.repository.upload.FileUploadService
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.services.ServiceFactory

import com.kennyc.bottomsheet.BottomSheet
import com.kennyc.bottomsheet.BottomSheetListener
import com.kennyc.bottomsheet.menu.BottomSheetMenuItem

import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

import io.reactivex.Single

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.dip
import org.gallarel.androidsdk.rest.model.Event
import org.gallarel.androidsdk.util.Log

open class PrivateFileSpaceFragment: FileSpaceFragment() {

    /**
     * Null when the fragment has no arguments bundle, and false when the bundle lacks the
     * "hasMenu" key.
     */
    private val hasOptionsMenu: Boolean? by lazy { arguments?.getBoolean("hasMenu") }

    override fun onBindViewModel() {
        super.onBindViewModel()
        // A null capacity value is skipped by return@observe, so the adapter only ever gets a real
        // value.
        observe(viewModel.capacity) {
            filesAdapter.setSpaceCapacity(it ?: return@observe)
        }
    }

    /**
     * Non-null only between onServiceConnected and disconnect or onDestroy, so every use goes
     * through a safe call.
     */
    private var fileUploadService: FileUploadService? = null

    /**
     * A single object acts as both the ServiceConnection and the upload listener, so the service
     * reports back to the same instance that bound it.
     */
    private val conn = object : ServiceConnection, FileUploadListener {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            (service as FileUploadService.FileUploadBinder).getService().let {
                fileUploadService = it
                it.setFileUploadListener(this)
                // Reloads right away so that uploads the service already holds appear as soon as
                // the connection is made.
                reloadUploadFiles()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            fileUploadService?.setFileUploadListener(null)
            fileUploadService = null
        }

        override fun onEventAvailable(event: Event, roomIds: ArrayList<String>) {}

        override fun onProgressChanged(fileId: String, progress: Int) {
            // Adapter and action bar updates are wrapped in runOnUiThread. requireActivity throws
            // if the fragment is no longer attached when a callback arrives.
            requireActivity().runOnUiThread {
                filesAdapter.onUploadProgressChange(fileId, progress)
                refreshSubTitle()
            }
        }

        // Status 1: uploading, 4: failed, 5: completed
        @SuppressLint("CheckResult")
        override fun onStatusChanged(fileId: String, newState: Int) {
            Log.i(TAG, "onStatusChanged($fileId, $newState)")
            requireActivity().runOnUiThread {
                reloadUploadFiles()
            }
            // When an upload starts (status 1), the list scrolls back to its first position.
            if (newState == 1) {
                requireActivity().runOnUiThread {
                    requireView().findViewById<RecyclerView>(R.id.rvFiles).scrollToPosition(0)
                }
            } else if (newState == 4) {
                // On failure (status 4), a 406 response code shows the storage-full toast; any
                // other failure code only refreshes the list. This branch does not go through
                // runOnUiThread.
                val uploadFile = fileUploadService?.uploadFiles?.find { it.id == fileId }
                if (uploadFile?.rspCode == 406) {
                    Toast.makeText(requireActivity(), R.string.fc_storage_is_full_tip, Toast.LENGTH_SHORT).show()
                }
            } else if (newState == 5) {
                // On completion (status 5), the code waits 500 ms and then does a full reload. The
                // error branch reloads as well, so the refresh also happens if the timer fails.
                Single.timer(500, TimeUnit.MILLISECONDS).asyncIO().subscribe(
                    {
                        reload()
                    },
                    { error ->
                        reload()
                        Log.e(TAG, error.localizedMessage)
                    }
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The menu is enabled unconditionally; the hasOptionsMenu argument is not consulted here.
        setHasOptionsMenu(true)

        // BIND_AUTO_CREATE creates the service if it is not running. This bind is paired with
        // unbindService in onDestroy.
        activity?.bindService(
            Intent(activity, FileUploadService::class.java),
            conn,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fc_menu_file_space, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Android does not call onServiceDisconnected on a normal unbind, so the listener and the
        // reference are reset here, before unbinding.
        fileUploadService?.setFileUploadListener(null)
        fileUploadService = null
        context?.unbindService(conn)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.upload -> {
                // Choosing upload hides the guide notice and clears the per-user flag, so
                // onViewCreated will not show the notice again. Both this and onViewCreated
                // require a current session.
                requireView().findViewById<TextView>(R.id.tv_upload_notice).visibility = View.GONE
                val preference = GuidePreference.get(context!!, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.getMyUserId())
                if (preference.showNetDiskUploadGuide) {
                    preference.showNetDiskUploadGuide = false
                }
                showUploadSelectMenu()
            }
        }
        // Returns the superclass result even when the upload item was handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adapter row action: true restarts the file's upload and false cancels it. Both are
        // ignored while the service is unbound.
        filesAdapter.onReUploadFile = { file, reUpload ->
            fileUploadService?.let {
                if (reUpload) {
                    it.startUpload(context!!, file)
                } else {
                    it.cancelUpload(context!!, file)
                }
            }
        }
        // The notice is visible only while the current user's guide flag is still set.
        if (GuidePreference.get(context!!, ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.getMyUserId()).showNetDiskUploadGuide) {
            requireView().findViewById<TextView>(R.id.tv_upload_notice).visibility = View.VISIBLE
        }

    }

    private fun chooseFromAlbum() {
        activity?.let { activity ->
            activity.checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
                // Runs only after the storage permission check passes. The picker offers images
                // and videos, up to 9 images and 1 video. GIFs are filtered by 320×320 and 3 MiB
                // limits, and the grid uses 120 dp cells. Results return under REQ_CODE_ALBUM.
                Matisse.from(this)
                    .choose(MimeType.ofImage() + MimeType.ofVideo())
                    .theme(R.style.Matisse_Dracula)
                    .countable(true)
                    .capture(true)
                    .maxSelectablePerMediaType(9, 1)
                    .addFilter(GifSizeFilter(320, 320, 3 * 1024 * 1024))
                    .gridExpectedSize(requireActivity().dip(120))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.7f)
                    .imageEngine(MatisseGlideEngine())
                    .forResult(REQ_CODE_ALBUM)
            })
        }
    }

    private fun chooseFromFileSystem() {
        activity?.let { activity ->
            activity.checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {

                // Any MIME type can be picked, one file at a time. The result returns under
                // REQ_CODE_FILES.
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                intent.type = "*/*"
                startActivityForResult(intent, REQ_CODE_FILES)
            })
        }
    }

    /**
     * Extends the base reload so that capacity and upload rows are refreshed together with the
     * file list.
     */
    override fun reload() {
        super.reload()
        viewModel.fetchCapacity()
        reloadUploadFiles()
    }

    private fun refreshSubTitle() {
        val uploadFiles = fileUploadService?.uploadFiles
        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        // Precedence: no subtitle without uploads, then any failure, then all completed, otherwise
        // the mean progress of the uploading files. Example: files at 30 and 70 with status 1,
        // plus one at status 5, give 50. If no file has status 1, average() is NaN and toInt()
        // yields 0.
        when {
            uploadFiles.isNullOrEmpty() -> actionBar?.setSubtitle(null)
            uploadFiles.any { it.status == 4 } ->
                actionBar?.setSubtitle(R.string.file_upload_error)
            uploadFiles.all { it.status == 5 } ->
                actionBar?.setSubtitle(R.string.file_upload_complete)
            else -> {
                val progress = uploadFiles
                    .filter { it.status == 1 }
                    .map { it.progress }
                    .average()
                    .toInt()
                actionBar?.setSubtitle(
                    context?.getString(R.string.file_uploading, progress)
                )
            }
        }
    }

    private fun reloadUploadFiles() {
        fileUploadService?.uploadFiles?.let {
            filesAdapter.setUploadFiles(it)
            // The empty layout is shown only when both the upload rows and the stored files are
            // empty. While the service is unbound this block is skipped, but the subtitle is still
            // refreshed.
            if (filesAdapter.uploadFiles.isEmpty() && filesAdapter.files.isEmpty()) {
                statusLayoutManager.showEmptyLayout()
            } else {
                statusLayoutManager.showSuccessLayout()
            }
        }
        refreshSubTitle()
    }

    private fun showUploadSelectMenu() {
        // Item ids 0 and 1 select the file system and the album; id 2 (cancel) has no branch in
        // onSheetItemSelected.
        BottomSheet.Builder(context)
            .addMenuItem(BottomSheetMenuItem(context, 0, getString(R.string.fc_upload_files_from_native), null))
            .addMenuItem(BottomSheetMenuItem(context, 1, getString(R.string.fc_upload_files_from_album), null))
            .addMenuItem(BottomSheetMenuItem(context, 2, getString(R.string.cancel), null))
            .setListener(object : BottomSheetListener {
                override fun onSheetDismissed(
                    bottomSheet: BottomSheet,
                    `object`: Any?,
                    dismissEvent: Int
                ) {
                }

                override fun onSheetItemSelected(
                    bottomSheet: BottomSheet,
                    item: MenuItem?,
                    `object`: Any?
                ) {
                    when (item?.itemId) {
                        0 -> chooseFromFileSystem()
                        1 -> chooseFromAlbum()
                    }
                }

                override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) {
                }

            })
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as the user backing out, is ignored for both
        // request codes.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQ_CODE_FILES -> {
                // Items are read from the result intent's URIs, with the extras bundle as a
                // fallback when none are found. Both paths pass through getValidSharedDataItems
                // before upload.
                var sharedDataItems = ArrayList(SharedDataItem.listSharedDataItems(data))
                if (sharedDataItems.isEmpty()) {
                    sharedDataItems = SharedDataItem.getSharedDataItemsFromBundle(data?.extras)
                }
                context?.let {
                    fileUploadService?.startUpload(
                        it,
                        SharedDataItem.getValidSharedDataItems(it, sharedDataItems)
                    )
                }
            }

            REQ_CODE_ALBUM -> {
                // Defaults to true when the extra is absent or data is null. The value is copied
                // onto every valid item before upload.
                val original = data?.getBooleanExtra("extra_result_original_enable", true) ?: true
                val uris = Matisse.obtainResult(data)

                var sharedDataItems = ArrayList<SharedDataItem>()

                uris.forEach { uri ->
                    sharedDataItems.add(SharedDataItem(uri))
                }
                if (sharedDataItems.isEmpty()) {
                    sharedDataItems = SharedDataItem.getSharedDataItemsFromBundle(data?.extras)
                }
                context?.let {
                    val items = SharedDataItem.getValidSharedDataItems(it, sharedDataItems)
                    items.forEach { item ->
                        item.originalEnable = original
                    }
                    fileUploadService?.startUpload(
                        it,
                        items
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "PrivateFileSpaceFrag"
        /**
         * These codes tell the two pickers apart in onActivityResult.
         */
        private const val REQ_CODE_FILES = 1
        private const val REQ_CODE_ALBUM = 2
    }
}
