/*
 * Shows the shared-disk upload list and keeps it in step with a bound upload service. onCreate
 * builds the list and adapter, then binds ShareFileUploadService. When the binder arrives, the
 * connection object registers itself as the upload listener, starts uploading any files passed in
 * the launching intent, and fills the list. Status callbacks and row actions from the adapter then
 * go back through reload, which copies the service's current file list into the adapter. Files
 * picked from the menu come back through onActivityResult to the same service, and onDestroy
 * clears the listener before unbinding.
 */
package com.syvonix.finochat.netdisk.shareddisk

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.space.NetDiskType
import com.syvonix.finochat.model.space.SharedDiskGroup
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.shareddisk.upload.ExtSharedDataItem
import com.syvonix.finochat.netdisk.shareddisk.upload.ShareFileUploadService
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.upload.FileUploadListener
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.services.ServiceFactory
import io.reactivex.Single
import org.jetbrains.anko.startActivityForResult
import org.gallarel.androidsdk.rest.model.Event
import java.util.concurrent.TimeUnit

class UploadListActivity : BaseActivity() {

    /**
     * Files handed in by the caller; they are uploaded only when the type and group extras are
     * also present (see onServiceConnected).
     */
    private val sharedDateItems: ArrayList<SharedDataItem>? by lazy {
        intent.getParcelableArrayListExtra<SharedDataItem>("EXTRA_FILES")
    }

    private val groups: ArrayList<SharedDiskGroup>? by lazy {
        intent.getParcelableArrayListExtra<SharedDiskGroup>("EXTRA_FILE_GROUPS")
    }

    private val group: SharedDiskGroup? by lazy {
        intent.getParcelableExtra<SharedDiskGroup>("EXTRA_FILE_GROUP")
    }

    private val type: NetDiskType? by lazy {
        intent.getParcelableExtra<NetDiskType>("EXTRA_FILE_TYPE")
    }

    /**
     * Null until the binder arrives and again after a disconnect, so each use goes through a safe
     * call and quietly does nothing in between.
     */
    private var shareFileUploadService: ShareFileUploadService? = null
    /**
     * Assigned in onCreate before bindService, so listener callbacks, which can only start after
     * the connection, always find it set.
     */
    private lateinit var fileAdapter: UploadFileAdapter

    /**
     * Acts as both the service connection and the upload listener. It is registered once the
     * binder arrives and cleared on disconnect or destroy, so callbacks stop after either goes away.
     */
    private val conn = object : ServiceConnection, FileUploadListener {

        override fun onProgressChanged(fileId: String, progress: Int) {
            fileAdapter.onUploadProgressChange(fileId, progress)
        }

        override fun onStatusChanged(fileId: String, status: Int) {
            // Statuses 3 and 4 reload directly; 1 reloads on the UI thread and scrolls to the
            // first row; 5 reloads after a delay; any other value is ignored.
            when (status) {
                3 -> reload()
                1 -> {
                    runOnUiThread {
                        reload()
                        findViewById<RecyclerView>(R.id.rv_upload).scrollToPosition(0)
                    }
                }
                4 -> {

                    val theUploadFile = shareFileUploadService?.uploadFiles?.firstOrNull { it.file.id == fileId }

                    val rspCode = theUploadFile?.file?.rspCode
                    // A 406 response code on the matching file shows the storage-full tip first;
                    // if no file matches, rspCode is null and the list just reloads.
                    if (rspCode == 406) {
                        Toast.makeText(this@UploadListActivity, R.string.fc_storage_is_full_tip, Toast.LENGTH_SHORT).show()
                    }
                    reload()
                }
                5 -> {
                    // Waits 500 ms, then reloads and posts AddFileEvent; on error the list still
                    // reloads but no event is posted.
                    Single.timer(500, TimeUnit.MILLISECONDS)
                        .asyncIO()
                        .subscribe({
                            reload()
                            RxBus.post(AddFileEvent())
                        }, {
                            reload()
                        })
                }
            }
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast expects the binder from ShareFileUploadService; any other binder type would
            // throw here.
            val serviceBinder = binder as ShareFileUploadService.FileUploadBinder
            shareFileUploadService = serviceBinder.serviceShare
            shareFileUploadService?.setFileUploadListener(this)
            // The lazy values are copied to locals so they smart-cast to non-null; if any of the
            // three extras is missing, nothing is started and the list shows only what the service
            // already holds.
            val sharedDataItems = sharedDateItems
            val curType = type
            val curGroup = group
            if (sharedDataItems != null && curType != null && curGroup != null) {
                val extSharedDataItem = sharedDataItems.map { ExtSharedDataItem(it, curType, curGroup) }
                shareFileUploadService?.startUpload(this@UploadListActivity, extSharedDataItem)
            }
            reload()
        }

        override fun onEventAvailable(event: Event, roomIds: ArrayList<String>) {
            //没必要
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            shareFileUploadService?.setFileUploadListener(null)
            shareFileUploadService = null
        }
    }

    private fun reload() {
        // A missing network only shows a tip; the list is still refreshed.
        if (ServiceFactory.getInstance().networkManager.isNetworkConnected().not()) {
            Toast.makeText(this, R.string.network_error_tip, Toast.LENGTH_SHORT).show()
        }
        shareFileUploadService?.uploadFiles?.let {
            // A new ArrayList is handed over, so the adapter does not hold the service's own list.
            fileAdapter.data = ArrayList(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK is ignored, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (data != null) {
            val extGroup = data.getParcelableExtra<SharedDiskGroup>("EXTRA_FILE_GROUP")
            val extType = data.getParcelableExtra<NetDiskType>("EXTRA_FILE_TYPE")
            data.getParcelableArrayListExtra<SharedDataItem>("EXTRA_FILES")?.let { files ->
                val items = files.map { ExtSharedDataItem(it, extType!!, extGroup!!) }
                shareFileUploadService?.startUpload(this, items)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_list)

        val toolbar = findViewById<Toolbar>(R.id.tb_upload_list)
        initToolBar(toolbar)

        fileAdapter = UploadFileAdapter()

        val rvUpload = findViewById<RecyclerView>(R.id.rv_upload)

        rvUpload.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = fileAdapter
        }

        // Action 258 cancels and 256 deletes, and both remove the row from the adapter at once;
        // 257 restarts the upload and leaves the row for status callbacks to refresh.
        fileAdapter.onFunctionItemClickListener = { uploadFile, action ->
            when (action) {
                258 -> {
                    shareFileUploadService?.cancelUpload(this, uploadFile.file)
                    fileAdapter.delFile(uploadFile)
                }
                256 -> {
                    shareFileUploadService?.delUpload(this, uploadFile.file)
                    fileAdapter.delFile(uploadFile)
                }
                257 -> {
                    shareFileUploadService?.startUpload(this, uploadFile.file)
                }
            }
        }

        // BIND_AUTO_CREATE creates the service if needed; everything that uses it waits for
        // onServiceConnected.
        bindService(Intent(this, ShareFileUploadService::class.java), conn, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // The listener is cleared before unbinding because onServiceDisconnected is not called on
        // a normal unbind, so without this the service could keep calling back into a destroyed
        // activity.
        shareFileUploadService?.setFileUploadListener(null)
        unbindService(conn)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_upload) {
            // Opens the picker with the current group list; its result comes back through
            // onActivityResult, which does not check REQUEST_CODE_FILES.
            startActivityForResult<UploadFileActivity>(
                    REQUEST_CODE_FILES,
                    "EXTRA_FILE_GROUPS" to groups,
                    "EXTRA_IS_FROM_LIST" to true
            )
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.fc_menu_share_disk, menu)
        val uploadItem = menu.findItem(R.id.menu_upload_task)
        // The upload-task item from the shared menu is hidden on this screen.
        uploadItem.isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    companion object {
        private const val TAG = "UploadListActivity"
        const val REQUEST_CODE_FILES = 0x100
    }

}
