/*
 * Shows a chat or netdisk file inside the app, after first checking a server-side security wall
 * that can deny access, mark the file as expired, or ask for a password. onCreate either calls
 * checkSecurity or goes straight to showFile. checkSecurity's result picks an error panel, the
 * password form, or showFile, which downloads the file with progress and then hosts it in a
 * TbsReaderFragment. The securityWall and isSecurityChecked fields carry that outcome to the
 * reload button and the options sheet. The sheet decides whether forwarding, favoriting and
 * opening in other apps are allowed. The screen reports view, screenshot and view-done traces for
 * the file's URL.
 */
package com.syvonix.finochatmessage.chat.ui

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Toast

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.content.onScreenShot
import com.syvonix.finochat.components.text.formatFileSize
import com.syvonix.finochat.components.text.getFileExt
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.model.room.MediaViewerData
import com.syvonix.finochat.model.space.Operation
import com.syvonix.finochat.model.space.SecurityWall
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.TbsReaderFragment
import com.syvonix.finochat.repository.matrix.MatrixException
import com.syvonix.finochat.repository.matrix.downloadMediaWithProgress
import com.syvonix.finochat.repository.netdisk.NetdiskService
import com.syvonix.finochat.rest.baseNetDiskApi
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.FileIcon
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.utils.WatermarkUtil
import com.syvonix.finochat.widget.SimpleBottomSheetListener
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.listener.FavoriteOption
import com.syvonix.finochatmessage.chat.listener.ForwardOption
import com.syvonix.finochatmessage.chat.listener.OpenByOtherOption
import com.syvonix.utility.utils.hideSoftInput
import com.syvonix.utility.utils.showSoftInput
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import kotlinx.android.synthetic.main.fc_activity_security_viewer.*

import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.util.JsonUtils

import retrofit2.HttpException
import java.net.HttpURLConnection

class SecurityViewerActivity : BaseActivity() {

    /**
     * Each error pairs a string resource (first) with a top drawable resource (second). showError
     * compares the pair it gets against errorNet by value to decide whether to offer a reload
     * button.
     */
    companion object {
        const val LOG_TAG = "SecurityViewerActivity"

        private val errorNet = R.string.network_error to R.drawable.ic_nowifi
        private val errorNoPermission = R.string.no_permission to R.drawable.ic_nopass
        private val errorOverdue = R.string.file_overdue to R.drawable.ic_overtime
        private val errorDelete = R.string.error_delete to R.drawable.ic_nopass
    }

    /**
     * Stays null when the file has no wall or the wall request failed. Many checks treat null as
     * "no restrictions".
     */
    private var securityWall: SecurityWall? = null
    /**
     * Set to true by showFile and by the non-secure path in onCreate. Until then the options sheet
     * does nothing, and reload repeats the security check instead of the download.
     */
    private var isSecurityChecked = false

    /**
     * The cast to a non-null type throws if the "extra" parcelable is missing. Every later data
     * access relies on this value being present.
     */
    private val data by lazy(LazyThreadSafetyMode.NONE) {
        (intent.getParcelableExtra<Parcelable>("extra") as MediaViewerData)
    }

    private val roomId: String? by lazy(LazyThreadSafetyMode.NONE) { intent.getStringExtra("roomId") }

    private val file: SpaceFile? by lazy(LazyThreadSafetyMode.NONE) {
        intent.getParcelableExtra<SpaceFile>("file")
    }

    private val isWaterMark: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra("isWaterMark", false)
    }

    private val isSecurity: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra("isSecurity", true)
    }

    private val isShowMenu: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra("isShowMenu", true)
    }

    /**
     * Parsed from the message JSON in data.content. It is used only for the file size shown in the
     * status panel and passed to the reader, which falls back to 0 when it is absent.
     */
    private val fileMessage: FileMessage? by lazy(LazyThreadSafetyMode.NONE) {
        JsonUtils.toClass(data.content, FileMessage::class.java)
    }

    /**
     * Checks run in this order: not in readable range, then expired, then password needed, then
     * open. A wall that fails the range check never gets to the password prompt. When the response
     * has no wall, every safe-call comparison is false and the file opens with a null password.
     */
    @SuppressLint("CheckResult")
    private fun checkSecurity() {
        // data.url!! throws before any request if the message has no URL.
        baseNetDiskApi.getSecurityWall(data.url!!)
                .asyncIO()
                // Bound to destroy, not pause, so a reload tapped on screen is not dropped when the
                // screen is paused.
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribe({

                    securityWall = it!!.securityWall
                    securityWall?.owner = it.owner
                    if (securityWall?.isInReadableRange() == false) {
                        showError(errorNoPermission)
                    } else if (securityWall?.isOverDue() == true) {
                        showError(errorOverdue)
                    } else if (securityWall?.isNeedCheckPassword() == true) {
                        showPassword()
                    } else {
                        showFile(it.securityWall?.password)
                    }

                }, {
                    Log.e(LOG_TAG, "checkSecurity:", it)
                    // HTTP 410 means the file was deleted. HTTP 404 is treated as "no wall
                    // exists", so the file is shown without a password. Any other failure,
                    // including non-HTTP errors whose code is null, shows the network error.
                    when ((it as? HttpException)?.code()) {
                        HttpURLConnection.HTTP_GONE -> showError(errorDelete)
                        HttpURLConnection.HTTP_NOT_FOUND -> showFile()
                        else -> showError(errorNet)
                    }
                })
    }

    private fun hideAll() {
        viewer.visibility = View.GONE
        errorMsg.visibility = View.GONE
        ll_status.visibility = View.GONE
        llPassword.visibility = View.GONE
    }

    /**
     * Only the network error gets the status panel and a reload button. Every other pair shows
     * errorMsg with its text and icon above it.
     */
    private fun showError(m: Pair<Int, Int>) {
        hideAll()
        if (m == errorNet) {
            showStatus()
            progress.visibility = View.GONE
            reload.visibility = View.VISIBLE
            reload.setOnClickListener {
                // If the security check never succeeded, reload retries the check rather than the
                // download. That way a wall cannot be bypassed just by retrying after a network
                // failure.
                if (isSecurity && !isSecurityChecked) {
                    showProgress(true, 0)
                    checkSecurity()
                } else {
                    showFile()
                }
            }
        } else {
            errorMsg.visibility = View.VISIBLE
            errorMsg.setText(m.first)
            errorMsg.setCompoundDrawablesWithIntrinsicBounds(0, m.second, 0, 0)
        }
    }

    @SuppressLint("CheckResult")
    private fun showFile(password: String? = null) {
        // Set before the download starts, so the options sheet and reload behave as "checked" even
        // if the download later fails.
        isSecurityChecked = true
        hideAll()
        viewer.visibility = View.VISIBLE
        ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.mediasCache
                .downloadMediaWithProgress(
                        data.url!!,
                        data.mimeType,
                        password,
                        data.encryptedFileInfo
                )
                .bindToLifecycle(this)
                .subscribe({
                    // Progress events go through showProgress, which calls hideAll and so hides
                    // the viewer while downloading. Completion hides the bar but leaves the file's
                    // status panel until the block below restores the viewer.
                    if (it.isComplete) {
                        showProgress(false, it.progress)
                    } else {
                        showProgress(true, it.progress)
                    }

                    if (it.isComplete) {
                        val file = it.data!!
                        hideAll()
                        viewer.visibility = View.VISIBLE
                        // A watermark with the user's display name and the company text is drawn
                        // only when the app config enables watermarks and the file either has a
                        // wall or the caller asked for one via isWaterMark.
                        if (ServiceFactory.getInstance().getOptions().appConfig.watermark.watermark &&
                                (securityWall != null || isWaterMark)) {
                            watermark.setWatermark(WatermarkUtil.watermarkUsername(ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUser.displayname))
                            watermark.description = WatermarkUtil.watermarkCompanyName()
                            watermark.setTextColor(0x26777777)
                            watermark.visibility = View.VISIBLE
                        }

                        // A missing roomId or an unknown room leaves every flag false. Forward and
                        // favorite are then allowed, and opening in other apps depends only on
                        // whether a wall exists.
                        val room = roomId?.let {
                            ServiceFactory.getInstance().sessionManager.getCurrentSession()?.getDataHandler()?.getStore()?.getRoom(it)
                        }
                        val isEncrypted = room?.isEncrypted ?: false
                        val isSecret = room?.state?.is_secret ?: false
                        val isEnableForward = room?.state?.enable_forward ?: false
                        val isEnableFavorite = room?.state?.enable_favorite ?: false
                        val roomAllowedOpenByOtherApps = !isEncrypted
                        // Example: in an unencrypted secret room with enable_forward true and
                        // enable_favorite false, forward is true and favorite is false.
                        // allowOpenByOtherApps is then false. An encrypted room turns all three
                        // off.
                        val roomAllowToForward = if (roomAllowedOpenByOtherApps) !isSecret || isEnableForward else false
                        val roomAllowToFavorite = if (roomAllowedOpenByOtherApps) !isSecret || isEnableFavorite else false
                        val allowOpenByOtherApps = roomAllowedOpenByOtherApps && roomAllowToForward && roomAllowToFavorite && securityWall == null

                        val tbsReaderFragment = TbsReaderFragment()

                        val args = TbsReaderFragment.args(
                            file.absolutePath,
                            data.mimeType,
                            data.name,
                            data.url,
                            password,
                            allowOpenByOtherApps,
                            isEncrypted,
                            isSecret,
                            fileMessage?.info?.size ?: 0
                        )
                        // Replacing the fragment in R.id.viewer means a later call to showFile
                        // swaps in a fresh reader instead of stacking a second one.
                        tbsReaderFragment.arguments = args

                        val supportFragmentManager = supportFragmentManager
                        supportFragmentManager.beginTransaction()
                                .replace(R.id.viewer, tbsReaderFragment)
                                .commit()
                    }
                }, {
                    Log.e(LOG_TAG, "showFile:", it)
                    // The Matrix error body's "code" field is read as an int. Codes 400 and 410
                    // are shown as a deleted file, and any other failure as a network error with a
                    // reload button.
                    val code = (it as? MatrixException)?.jsonElement?.asJsonObject?.get("code")?.asInt
                    if (code == 400 || code == 410) {
                        showError(errorDelete)
                    } else {
                        showError(errorNet)
                    }
                })
    }

    /**
     * Rebuilds the permissions from the current room state on every open, so state changes after
     * loading are picked up. Unlike showFile, roomAllowToForward here does not depend on room
     * encryption.
     */
    private fun showOptionMenu() {
        if (!isSecurityChecked) return
        val room = roomId?.let {
            ServiceFactory.getInstance().sessionManager.getCurrentSession()?.getDataHandler()?.getStore()?.getRoom(it)
        }
        val isEncrypted = room?.isEncrypted ?: false
        val isSecret = room?.state?.is_secret ?: false
        val isEnableForward = room?.state?.enable_forward ?: false
        val isEnableFavorite = room?.state?.enable_favorite ?: false
        val roomAllowToForward = !isSecret || isEnableForward
        val roomAllowToFavorite = if (!isEncrypted) !isSecret || isEnableFavorite else false
        val allowOpenByOtherApps = roomAllowToForward && roomAllowToFavorite && securityWall == null
        val items = mutableListOf<Pair<Int, () -> Unit>>()
        // Forward is offered when the app config allows it and there is something to forward: a
        // netdisk SpaceFile or non-empty message content.
        if (ServiceFactory.getInstance().getOptions().appConfig.chat.forward &&
                (file != null || data.content.isNotEmpty())) {
            items.add(R.string.forward to {
                if (roomAllowToForward) {
                    // A room that allows forwarding can still be overridden by the wall's
                    // isForwardable flag. When the wall is null, this check is false and
                    // forwarding goes ahead.
                    if (securityWall?.isForwardable == false) {
                        Toast.makeText(this, SecurityWallReplace.replace(getString(R.string.secret_wall_file_forward)), Toast.LENGTH_SHORT).show()
                    } else {
                        val isGroup = intent.getBooleanExtra("isGroup", false)
                        // Netdisk files go to the space-forward route with the file and the
                        // isGroup extra. Chat files are forwarded from their message content.
                        if (file != null) {
                            val postcard = ARouter.getInstance().build("/finonetdisk/spaceForwardActivity")
                            postcard.withParcelable("file", file)
                            postcard.withBoolean("isGroup", isGroup)
                            postcard.navigation(this)
                        } else {
                            ForwardOption.process(this, data.content, roomId)
                        }
                    }
                } else {
                    // The message shown depends on whether the room is secret. Otherwise the
                    // wall-forbids-forwarding text is shown.
                    if (isSecret) {
                        Toast.makeText(this, SecurityWallReplace.replace("此群是保密群，已设置禁止转发"), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, SecurityWallReplace.replace(getString(R.string.secret_wall_file_forward)), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        if (ServiceFactory.getInstance().getOptions().appConfig.chat.favorite &&
                data.content.isNotEmpty()) {
            items.add(R.string.favorite to {
                if (roomAllowToFavorite) {
                    if (securityWall?.isFavoriteable == false) {
                        Toast.makeText(this, SecurityWallReplace.replace("此文件是保密墙文件，已设置禁止收藏"), Toast.LENGTH_SHORT).show()
                    } else {
                        // The sender falls back from the stored event's sender, to the netdisk
                        // file owner, to the userId in data. msgType!! throws if the viewer data
                        // has no message type.
                        val event = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.dataHandler.store.getEvent(data.eventId, roomId)
                        val msgType = data.msgType
                        val content = data.content
                        val url = data.url
                        val sender = event?.sender ?: file?.owner ?: data.userId
                        FavoriteOption.process(
                                this,
                                msgType!!,
                                content,
                                url,
                                sender,
                                roomId,
                                securityWall?.isFavoriteable != false)
                    }
                } else {
                    // The first matching reason wins: encryption, then a secret room, then the
                    // wall.
                    when {
                        isEncrypted -> Toast.makeText(this, R.string.fc_e2ee_room_forbid_favorite, Toast.LENGTH_SHORT).show()
                        isSecret -> Toast.makeText(this, SecurityWallReplace.replace(getString(R.string.encrypted_group_favourite)), Toast.LENGTH_SHORT).show()
                        else -> Toast.makeText(this, SecurityWallReplace.replace("此文件是保密墙文件，已设置禁止收藏"), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        // Images never get the open-by-other-apps item.
        if (data.msgType != "m.image") {
            items.add(R.string.open_by_other to {
                if (allowOpenByOtherApps) {
                    OpenByOtherOption.process(this, data)
                } else {
                    when {
                        isEncrypted -> Toast.makeText(this, R.string.fc_e2ee_room_file_not_allowed_to_open_by_other_apps, Toast.LENGTH_SHORT).show()
                        isSecret -> Toast.makeText(this, SecurityWallReplace.replace("此群是保密群，不能使用其他程序打开"), Toast.LENGTH_SHORT).show()
                        else -> Toast.makeText(this, SecurityWallReplace.replace("此文件是保密墙文件，不能使用其他程序打开"), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        // Cancel is always last and does nothing except close the sheet.
        items.add(R.string.cancel to {})
        val builder = com.kennyc.bottomsheet.BottomSheet.Builder(this)
        // Each item's id is its position in items. Removing or reordering entries only changes
        // which lambda the listener calls, so the labels and actions stay matched.
        builder.setMenuItems(items.mapIndexed { i, it ->
            com.kennyc.bottomsheet.menu.BottomSheetMenuItem(this, i, getString(it.first), null)
        })
        // menu item ids are the indexes into items
        builder.setListener(SimpleBottomSheetListener { _, item, _ ->
            items[item.itemId].second()
        })
        builder.show()
    }

    /**
     * The typed text is compared locally with the wall's password. The same text then goes to
     * showFile so the download request can include it.
     */
    private fun showPassword() {
        hideAll()
        llPassword.visibility = View.VISIBLE
        etPassword.requestFocus()
        // The keyboard is shown in a posted runnable so it runs after the field has been laid out
        // and focused.
        etPassword.post {
            showSoftInput(etPassword)
        }
        btnConfirm.setOnClickListener {
            val password = etPassword.text.toString()
            if (password == securityWall?.password) {
                hideSoftInput()
                showFile(etPassword.text.toString())
            } else {
                // On a wrong password, the error text is shown and the whole input is selected so
                // the next typing replaces it. The shake moves between -20 and +20 pixels for 100
                // ms per pass, reversing direction, with 3 repeats: 4 passes, about 400 ms.
                tvPasswordError.visibility = View.VISIBLE
                etPassword.setSelection(0, etPassword.length())
                val translateAnimation = TranslateAnimation(-20F, 20F, 0F, 0F)
                translateAnimation.duration = 100
                translateAnimation.repeatMode = Animation.REVERSE
                translateAnimation.repeatCount = 3
                etPassword.startAnimation(translateAnimation)
            }
        }
    }

    /**
     * b controls only the bar's visibility. i is always written to the bar, so a completed
     * download keeps its final value while the bar is hidden.
     */
    private fun showProgress(b: Boolean, i: Int) {
        hideAll()
        showStatus()
        progress.visibility = if (b) View.VISIBLE else View.GONE
        reload.visibility = View.GONE
        progress.progress = i
    }

    @SuppressLint("SetTextI18n")
    private fun showStatus() {
        ll_status.visibility = View.VISIBLE
        // The icon is chosen from the file extension, with an empty extension when the name is
        // null. The size comes from the message info, and 0 is formatted when it is missing.
        file_icon.setImageResource(FileIcon.getFileIcon(data.name?.getFileExt() ?: ""))
        file_name.text = data.name
        file_size.text = "${getString(R.string.file_size)}${formatFileSize(fileMessage?.info?.size ?: 0L)}"
    }

    /**
     * Any configuration change the activity handles itself calls showFile again. That restarts the
     * download and replaces the reader fragment.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        showFile()
        Log.i("haha", "onConfigurationChanged -> " + newConfig.orientation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_security_viewer)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = data.name

        // Unspecified orientation lets the system rotate freely. Rotations then arrive through
        // onConfigurationChanged when the activity handles them itself.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // isSecurity defaults to true, so callers must opt out explicitly to skip the wall
        // request. The progress bar starts at 0 until the check returns.
        if (isSecurity) {
            showProgress(true, 0)
            checkSecurity()
        } else {
            isSecurityChecked = true
            showFile()
        }

        // Every screenshot taken while this screen is active is reported as a SCREENSHOT trace for
        // the file URL.
        onScreenShot { _, _ ->
            NetdiskService.reportTrace(roomId, Operation.SCREENSHOT, data.url!!, null)
        }

        // The VIEW trace is sent once per creation, and onDestroy pairs it with VIEWDONE.
        NetdiskService.reportTrace(roomId, Operation.VIEW, data.url!!, null)
    }

    /**
     * Returns true on every instance of this screen, with no condition.
     */
    override fun slideBackDisable(): Boolean {
        return true
    }

    override fun onDestroy() {
        // Reported before super.onDestroy. data.url!! throws here too if the URL is null.
        NetdiskService.reportTrace(roomId, Operation.VIEWDONE, data.url!!, null)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Without the menu, the "more" item never exists, so the options sheet cannot be reached.
        if (isShowMenu) {
            menuInflater.inflate(R.menu.fc_menu_more, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The sheet opens only after isSecurityChecked is true. A tap before then is consumed
            // and does nothing.
            R.id.more -> {
                showOptionMenu()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

}
