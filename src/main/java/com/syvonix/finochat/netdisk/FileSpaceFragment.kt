/*
 * Shows a paged list of space files for one SpaceType (a private space, a user's public space or a
 * room) and lets the user act on each file. onViewCreated builds the FileViewModel, wires
 * swipe-to-refresh, endless scrolling and item clicks on FilesAdapter, binds the observers and
 * then starts the first load; that order matters because the observers and reload both need
 * viewModel and filesAdapter to be set first. RxBus events either reload the list at once or set
 * isDataDirty, and onResume and setUserVisibleHint clear that flag through checkRefresh. The
 * companion builds argument bundles, assembles each file's bottom-sheet menu from room,
 * security-wall and app-config flags, and saves downloaded media to storage.
 */
package com.syvonix.finochat.netdisk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.content.checkPermissions
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.netdisk.adapter.FilesAdapter
import com.syvonix.finochat.netdisk.detail.SpaceDetailActivity
import com.syvonix.finochat.netdisk.search.ui.FileSearchActivity
import com.syvonix.finochat.netdisk.viewmodel.FileViewModel
import com.syvonix.finochat.repository.eventbus.FileTagRefreshEvent
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.eventbus.SpaceFileRefreshEvent
import com.syvonix.finochat.repository.eventbus.SpaceFileSecurityWallRefreshEvent
import com.syvonix.finochat.repository.matrix.displayTitle
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileUtils
import com.syvonix.finochat.widget.ConsistentLinearLayoutManager
import com.syvonix.finochat.widget.EndlessRecyclerViewScrollListener
import com.syvonix.finochat.widget.SimpleBottomSheetListener
import com.syvonix.finochat.widget.SpaceItemDecoration
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.hideSoftInput
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.io.File

import me.bakumon.statuslayoutmanager.library.StatusLayoutManager

import org.jetbrains.anko.dip
import org.jetbrains.anko.toast

import org.gallarel.androidsdk.rest.model.message.LocationMessage

@SuppressLint("CheckResult")
@Keep
open class FileSpaceFragment : BaseFragment() {
    /**
     * Wraps rvFiles; the files observer switches it between the empty layout and the success
     * layout.
     */
    protected lateinit var statusLayoutManager: StatusLayoutManager
    /**
     * Created disabled in onViewCreated; a fresh load resets it, and each appended page tells it
     * whether more data exists.
     */
    private lateinit var endlessScroll: EndlessRecyclerViewScrollListener
    /**
     * Set by events while the list can't reload; checkRefresh clears it after reloading.
     */
    private var isDataDirty = false
    lateinit var viewModel: FileViewModel
    protected lateinit var filesAdapter: FilesAdapter
    /**
     * Holds the activity title saved on entering select mode, so it can be put back when select
     * mode ends.
     */
    var title: CharSequence? = null

    /**
     * Read on first access. The !! throws if ARG_TYPE is missing, and valueOf throws
     * IllegalArgumentException if the name matches no SpaceType constant.
     */
    val type: SpaceType by lazy {
        val typeName = arguments?.getString(ARG_TYPE)!!
        SpaceType.valueOf(typeName)
    }

    /**
     * args stores a room id for every type except Private and Public, so this is null for those
     * two.
     */
    val roomId by lazy {
        arguments?.getString(ARG_ROOM_ID)
    }

    /**
     * args stores a user id only for Public, so this is null for every other type.
     */
    val userId by lazy {
        arguments?.getString(ARG_USER_ID)
    }

    /**
     * Runs a pending reload at most once: the flag is cleared after reload, so later calls do
     * nothing until an event sets it again.
     */
    private fun checkRefresh() {
        if (isDataDirty) {
            reload()
            isDataDirty = false
        }
    }

    /**
     * Private files are always deletable, and Public ones only when the current session user owns
     * the listed space. Every other type yields false here; room uploaders are handled separately
     * in showFileOptionMenu. Public needs a current session, because the !! throws without one.
     */
    private val canDelete: Boolean
        get() {
            if (type == SpaceType.Private) {
                return true
            } else if (type == SpaceType.Public) {
                val sessionManager = ServiceFactory.getInstance().sessionManager
                val currentSession = sessionManager.currentSession!!
                return currentSession.myUserId == userId
            }
            return false
        }

    /**
     * Needs filesAdapter and the view to exist, so onViewCreated calls it only after the adapter
     * property is assigned.
     */
    private fun initMultiSelect() {
        filesAdapter.onSelectModeChanged = { selectMode ->
            requireView().run {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = !selectMode
                findViewById<Group>(R.id.groupsOptions).isVisible = selectMode
                // Entering select mode saves the title before onSelectedItemChanged replaces it
                // with a count; leaving select mode restores it.
                if (selectMode) {
                    title = activity!!.title
                } else {
                    activity!!.title = title
                }
                selectModeListener?.onSelectModeChange(selectMode)
            }
        }
        // With three files selected, for example, the title becomes select_file_count formatted
        // with 3.
        filesAdapter.onSelectedItemChanged = { files ->
            activity!!.title = getString(R.string.select_file_count, files.size)
        }
        requireView().findViewById<TextView>(R.id.tvTag).isVisible = type == SpaceType.Private
        requireView().findViewById<TextView>(R.id.tvDelete).isVisible = canDelete
        requireView().findViewById<TextView>(R.id.tvPush).setOnClickListener { }
        requireView().findViewById<TextView>(R.id.tvTag).setOnClickListener { }
        requireView().findViewById<TextView>(R.id.tvDelete).setOnClickListener { }
    }

    /**
     * The host activity counts only if it implements SelectModeListener; otherwise this is null
     * and select-mode changes go unreported.
     */
    private val selectModeListener: SelectModeListener?
        get() {
            return activity as? SelectModeListener
        }

    /**
     * Consumes Back only to leave select mode; otherwise it returns false so the host handles
     * Back.
     */
    override fun onBackPressed(): Boolean {
        var result = false
        if (filesAdapter.isSelectMode) {
            filesAdapter.isSelectMode = false
            result = true
        }
        return result
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fc_fragment_file_space, container, false)
    }

    /**
     * Adding the type to the key gives each SpaceType its own FileViewModel, e.g. the
     * FileViewModel class name plus "Room". Room needs roomId and Public needs userId, because the
     * !! throws when the argument is absent.
     */
    protected open fun onCreateViewModel() {
        viewModel = ViewModelProviders.of(this).get(FileViewModel::class.java.name + type, FileViewModel::class.java)
        viewModel.type = type
        if (type == SpaceType.Room) {
            viewModel.roomId = roomId!!
        }
        if (type == SpaceType.Public) {
            viewModel.userId = userId!!
        }
    }

    /**
     * The cancel item is added hidden; onOptionsItemSelected handles it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val cancelItem = menu.add(0, R.id.cancel_action, 0, R.string.cancel)
        cancelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        cancelItem.isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Cancel only leaves select mode when it is active; in every other case the item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.cancel_action) {
            if (filesAdapter.isSelectMode) {
                filesAdapter.isSelectMode = false
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs first because the listeners, onBindViewModel and reload below all read viewModel.
        onCreateViewModel()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            // The view exists at this point, so the fragment is attached and context is non-null.
            setColorSchemeColors(this@FileSpaceFragment.context!!.attrColor(R.attr.TP_color_normal))
            setOnRefreshListener { reload() }
        }

        requireView().findViewById<RecyclerView>(R.id.rvFiles).run {
            // Builds the status layout around the recycler view, using fc_layout_empty for the
            // empty state.
            val statusViewBuilder = StatusLayoutManager.Builder(this).setEmptyLayout(R.layout.fc_layout_empty)
            statusLayoutManager = statusViewBuilder.build()

            layoutManager = ConsistentLinearLayoutManager(context)
            addItemDecoration(SpaceItemDecoration(context.dip(6)))
            // Built as a local, then assigned to the property at the end of this block, so
            // initMultiSelect and the handlers below see the same adapter.
            val filesAdapter = FilesAdapter()
            // With multi-select off, showFileOptionMenu adds no "more" entry for this adapter.
            filesAdapter.isMultiSelectEnabled = false
            adapter = filesAdapter
            // Asks the view model for the next page via loadFiles(true); the listener starts
            // disabled.
            endlessScroll = EndlessRecyclerViewScrollListener(layoutManager!!, { _, _, _ ->
                viewModel.loadFiles(true)
            })
            endlessScroll.setEnabled(false)
            addOnScrollListener(endlessScroll)
            // Touching the list hides the soft keyboard; returning false lets the recycler view
            // still handle the touch.
            setOnTouchListener { _, _ ->
                activity?.apply { hideSoftInput(this) }
                false
            }
            this@FileSpaceFragment.filesAdapter = filesAdapter
        }


        initMultiSelect()

        // Location files open the location route with their coordinates, and every other file
        // opens SpaceDetailActivity. A location file with a null message or null info does
        // nothing.
        filesAdapter.onItemClick = { file, _ ->
            if (file.type == "m.location") {
                val locationMessage = file.message as LocationMessage?
                locationMessage?.let {
                    it.info?.let { info ->
                        ARouter.getInstance().build("/finoroom/locationActivity").run {
                            withString("name", info.name)
                            withString("address", info.address)
                            withDouble("latitude", info.latitude.toDouble())
                            withDouble("longitude", info.longitude.toDouble())
                            // Absent ids are sent as empty strings rather than left out.
                            withString("EXTRA_ROOM_ID", roomId ?: "")
                            withString("EXTRA_USER_ID", userId ?: "")
                            withParcelable("EXTRA_SPACE_FILE", file)
                            withBoolean("EXTRA_IS_GROUP", this@FileSpaceFragment.type == SpaceType.Room)
                            navigation(this@FileSpaceFragment.context)
                        }
                    }
                }
            } else {
                SpaceDetailActivity.start(context!!, file, roomId, type == SpaceType.Room)
            }
        }

        // Search is shown only for private spaces. The local userId here is the session's own id,
        // not the fragment argument, and the !! throws without a current session.
        requireView().findViewById<TextView>(R.id.etSearch).apply {
            isVisible = type == SpaceType.Private
            setOnClickListener {
                val sessionManager = ServiceFactory.getInstance().sessionManager
                val userId = sessionManager.currentSession?.myUserId
                FileSearchActivity.start(this@FileSpaceFragment.context!!, userId!!)
            }
        }

        // Passes the fragment's canDelete; isVisibleToUser and onDeleteSuccess keep their
        // defaults.
        filesAdapter.onMoreClick = { file, _ ->
            showFileOptionMenu(activity!!,
                file,
                type,
                filesAdapter,
                userId,
                roomId,
                canDelete)
        }
        // Observers are bound before the first load is started.
        onBindViewModel()
        reload()
    }

    protected open fun onBindViewModel() {
        // The refreshing state drives the swipe-refresh spinner directly.
        observe(viewModel.isRefreshing, requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)::setRefreshing)
        observe(viewModel.files) { files ->
            if (viewModel.isNewData) {
                if (files.isEmpty() && filesAdapter.uploadFiles.isEmpty()) {
                    statusLayoutManager.showEmptyLayout()
                } else {
                    statusLayoutManager.showSuccessLayout()
                }
                filesAdapter.setFiles(files)
                requireView().findViewById<RecyclerView>(R.id.rvFiles)?.scrollToPosition(0)
                endlessScroll.resetState()
            } else {
                filesAdapter.appendFiles(files)
                // An empty page marks paging as finished, so scrolling stops requesting more.
                endlessScroll.setHasMoreData(files.isNotEmpty())
            }
        }

        // 监听SpaceFileRefreshEvent
        // 本FileSpaceFragment Resumed时执行刷新，否则标记dirty
        val spaceFileRefreshEvents = RxBus.asObservable()
            .filter { it is SpaceFileRefreshEvent }
            .cast(SpaceFileRefreshEvent::class.java)
            .filter {
                // Only events for this fragment's own type matter.
                it.type == type
            }
        // bindToLifecycle ends the subscription with the fragment's lifecycle.
        spaceFileRefreshEvents.bindToLifecycle(this)
            .subscribe {
                if (isResumed) {
                    reload()
                } else {
                    isDataDirty = true
                }
            }

        // 监听FileTagRefreshEvent
        // 更新对应文件的tag
        val fileTagRefreshEvents = RxBus.asObservable()
            .filter { it is FileTagRefreshEvent }
            .cast(FileTagRefreshEvent::class.java)
        fileTagRefreshEvents.bindToLifecycle(this)
            .subscribe {
                // Updates the tag in place on the matching file; nothing happens if the adapter
                // doesn't hold that id.
                val netDiskId = it.netDiskID
                val file = filesAdapter.getFile(netDiskId)
                file?.tag = it.tag
            }

        // 监听SpaceFileSecurityWallRefreshEvent
        // 本FileSpaceFragment标记dirty
        val securityWallRefreshEvents = RxBus.asObservable()
            .filter { it is SpaceFileSecurityWallRefreshEvent }
            .cast(SpaceFileSecurityWallRefreshEvent::class.java)
        securityWallRefreshEvents.bindToLifecycle(this)
            .subscribe {
                // Only marks the list dirty, even while resumed, so the reload waits for the next
                // onResume or for the fragment becoming visible.
                isDataDirty = true
            }
    }

    override fun onResume() {
        super.onResume()
        checkRefresh()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Becoming visible in a pager runs any pending reload.
        if (isVisibleToUser) {
            checkRefresh()
        }
    }

    /**
     * When offline it shows a toast but still calls loadFiles.
     */
    protected open fun reload() {
        val networkManager = ServiceFactory.getInstance().networkManager
        if (!networkManager.isNetworkConnected) {
            activity?.apply {
                Toast.makeText(this, R.string.network_error_tip, Toast.LENGTH_SHORT).show()
            }
        }
        viewModel.loadFiles()
    }

    interface SelectModeListener {
        fun onSelectModeChange(selectMode: Boolean)
    }

    companion object {
        private const val TAG = "FileSpaceFragment"

        const val ARG_TYPE = "type"
        const val ARG_ROOM_ID = "roomId"
        const val ARG_USER_ID = "userId"

        @JvmStatic
        fun args(type: SpaceType, id: String? = null): Bundle = Bundle().apply {
            putString(ARG_TYPE, type.name)
            if (type != SpaceType.Private) {
                when (type) {
                    SpaceType.Public -> putString(ARG_USER_ID, id)
                    else -> putString(ARG_ROOM_ID, id)
                }
            }
        }

        // The option menu's entries (see showFileOptionMenu)
        private fun forwardAction(file: SpaceFile, activity: Activity, type: SpaceType): () -> Unit =
            { ShowFileOptionMenuAlertAction(file, activity, type).invoke() }

        /**
         * The action objects are returned directly as () -> Unit values, so the menu can invoke
         * them.
         */
        private fun favoriteAction(activity: Activity, file: SpaceFile, type: SpaceType, userId: String?, roomId: String?): () -> Unit =
            FavoriteFileAction(activity, file, type, userId, roomId)

        private fun editTagAction(activity: Activity, file: SpaceFile): () -> Unit = OpenFileTagsAction(activity, file)

        private fun saveToPhoneAction(file: SpaceFile, message: org.gallarel.androidsdk.rest.model.message.Message?, activity: Activity, roomId: String?): () -> Unit =
            DownloadMediaAction(file, message, activity, roomId)

        private fun operationMonitorAction(activity: Activity, file: SpaceFile): () -> Unit = OpenOperationMonitorAction(activity, file)

        /**
         * The !! holds because showFileOptionMenu calls this only when
         * adapter?.isMultiSelectEnabled is true.
         */
        private fun moreAction(adapter: FilesAdapter?): () -> Unit = SelectModeAction(adapter!!)

        private fun deleteAction(activity: Activity, type: SpaceType, file: SpaceFile, adapter: FilesAdapter?, isVisibleToUser: Boolean, onDeleteSuccess: (() -> Unit)?): () -> Unit =
            ConfirmDeleteAction(activity, type, file, adapter, isVisibleToUser, onDeleteSuccess)

        /**
         * Does nothing when chosen.
         */
        private val cancelAction: () -> Unit = EmptyAction

        /**
         * Builds one bottom-sheet menu for a file. Each entry is added only when its flags allow
         * it, in this order: forward, favorite, edit tag, save, operation monitor, more, delete,
         * then cancel, which is always added. Each entry is paired with the action that runs when
         * it is tapped.
         */
        fun showFileOptionMenu(activity: Activity,
                               file: SpaceFile,
                               type: SpaceType,
                               adapter: FilesAdapter?,
                               userId: String? = null,
                               roomId: String? = null,
                               canDelete: Boolean = false,
                               isVisibleToUser: Boolean = false,
                               onDeleteSuccess: (() -> Unit)? = null) {
            // A room is looked up only when roomId is given; without a room, isSecret is false.
            val session = if (roomId != null) ServiceFactory.getInstance().sessionManager.currentSession else null
            val room = session?.dataHandler?.store?.getRoom(roomId)
            val isSecret = room?.state?.is_secret ?: false

            // A non-secret room allows forwarding and favoriting, while a secret room allows them
            // only when its state enables them.
            val secretForwardable = !isSecret || (room?.state?.enable_forward ?: false)
            val secretFavoriteable = !isSecret || (room?.state?.enable_favorite ?: false)

            val message = file.message
            val actions = arrayListOf<Pair<Int, () -> Unit>>()

            // Copies the owner onto the security wall before its flags are read.
            file.securityWall?.owner = file.owner
            // A file without a security wall is treated as permitting the action.
            val forwardable = file.securityWall?.isForwardable ?: true
            // Favorite is allowed for Public only in someone else's space, always for Room, and
            // never for Private or other types; the security wall must also allow it.
            val favoriteable = (if (type == SpaceType.Public) {
                userId != ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
            } else {
                type == SpaceType.Room
            }) && (file.securityWall?.isFavoriteable ?: true)
            // Only m.file, m.video and m.image can be saved, and a secret room never allows it.
            val downloadable = listOf("m.file", "m.video", "m.image").contains(file.type)
                    && (file.securityWall?.isDownloadable() ?: true)
            // Forwarding and favoriting also need the matching chat switch in the app config.
            val isForwardable = (secretForwardable && forwardable) && ServiceFactory.getInstance().options.appConfig.chat.forward
            val isFavoriteable = (secretFavoriteable && favoriteable) && ServiceFactory.getInstance().options.appConfig.chat.favorite
            val isDownloadable = !isSecret && downloadable

            if (isForwardable) {
                actions.add(R.string.forward to forwardAction(file, activity, type))
            }

            if (isFavoriteable) {
                actions.add(R.string.favorite to favoriteAction(activity, file, type, userId, roomId))
            }

            // Tags can be edited for any Private file, for a Public file only when the current
            // user owns it, and never for other types.
            val isEditTagValid = when (type) {
                SpaceType.Private -> true
                SpaceType.Public -> file.owner == ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                else -> false
            }
            if (isEditTagValid) {
                actions.add(R.string.edit_tag to editTagAction(activity, file))
            }
            if (isDownloadable) {
                actions.add(R.string.fc_save_to_phone to saveToPhoneAction(file, message, activity, roomId))
            }
            // traceable must be exactly true, so a null value hides operation monitoring.
            if (file.owner == ServiceFactory.getInstance().sessionManager.currentSession?.myUserId && file.traceable == true) {
                actions.add(R.string.operation_monitor to operationMonitorAction(activity, file))
            }

            // 房间文件的上传者可删除该文件
            val isGroupCanDelete = (type == SpaceType.Room && ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId == file.owner)

            // Calls moreAction only when the adapter is non-null and multi-select is enabled.
            if (adapter?.isMultiSelectEnabled == true) {
                actions.add(R.string.more to moreAction(adapter))
            }

            // Delete appears when the caller grants it or when the current user uploaded the room
            // file.
            if (canDelete || isGroupCanDelete) {
                actions.add(R.string.delete to deleteAction(activity, type, file, adapter, isVisibleToUser, onDeleteSuccess))
            }

            actions.add(R.string.cancel to cancelAction)

            if (actions.isNotEmpty()) {
                com.kennyc.bottomsheet.BottomSheet.Builder(activity).apply {
                    setTitle(message?.let { it.displayTitle })

                    // 菜单项id为其在actions中的下标
                    setMenuItems(actions.mapIndexed { index, action ->
                        com.kennyc.bottomsheet.menu.BottomSheetMenuItem(activity, index, activity.getString(action.first), null)
                    })

                    // Each item id is the entry's index in actions, so tapping the third entry
                    // gives id 2 and runs actions[2].
                    setListener(SimpleBottomSheetListener { _, action, _ ->
                        actions[action.itemId].second.invoke()
                    })

                    show()
                }
            }
        }

        /**
         * Inside the checkPermissions callback for write access, it shows which folder holds the
         * file and then verifies the file on the UI thread.
         */
        internal fun saveMedia(activity: Activity, savedFile: File, fileDownloadInfo: String?) {
            activity.checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
                // give the visual feedback that the file has been saved
                // gives more information about the save destination directory.
                Toast.makeText(activity, activity.getString(R.string.file_saved, savedFile.parentFile.name)
                    , Toast.LENGTH_LONG).show()
                activity.runOnUiThread {
                    FileUtils.verifyFile(activity, savedFile, fileDownloadInfo)
                }
            })
        }

        internal fun saveMediaQ(activity: Activity, savedFile: File, fileName: String, mimeType: String) {
            // Asks FileUtils for a destination uri by name and MIME type and copies the file
            // there; a null uri counts as failure.
            @Suppress("UselessCallOnNotNull") val success = (FileUtils.getUriQ(activity, fileName, mimeType)?.let { uri ->
                FileUtils.saveFileQ(activity, savedFile, uri)
            } ?: false)
            // Posting to the UI thread lets this be called from a background thread. On success
            // the toast names the Downloads directory.
            activity.runOnUiThread {
                activity.toast(if (success) {
                    activity.getString(R.string.file_saved, Environment.DIRECTORY_DOWNLOADS)
                } else {
                    activity.getString(R.string.image_saving_failed)
                })
            }
        }
    }
}
