/*
 * Shows a send-settings screen for exactly one shared item. onCreate checks the intent's item
 * list, builds a local SpaceFile describing the item, and shows it as a static preview. It then
 * sets up the inherited mFragment for security-wall options and wires the send button. The button
 * checks the password, passes the item, the file, the traceable flag and the security-wall model
 * to ChatSelector, then closes the screen. Back navigation asks for confirmation when the
 * fragment's model differs from file.securityWall.
 */
package com.syvonix.finochat.netdisk.securityWall

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.syvonix.finochat.model.share.SharedFile
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.modules.room.select.chatselector.ChatSelector
import com.syvonix.finochat.netdisk.SpaceFileItemView
import com.syvonix.finochat.repository.upload.SharedDataItem
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.utils.SecurityWallReplace
import com.google.gson.GsonBuilder
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.gallarel.androidsdk.rest.model.message.FileInfo
import org.gallarel.androidsdk.rest.model.message.FileMessage
import org.gallarel.androidsdk.rest.model.message.ImageInfo
import org.gallarel.androidsdk.rest.model.message.ImageMessage
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message
import org.gallarel.androidsdk.rest.model.message.VideoInfo
import org.gallarel.androidsdk.rest.model.message.VideoMessage

class SpaceSendSettingActivity : BaseSpaceForwardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.syvonix.finochat.netdisk.R.layout.fc_activity_space_send)
        setSupportActionBar(findViewById(com.syvonix.finochat.netdisk.R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(com.syvonix.finochat.netdisk.R.string.send_settings)

        val sharedDataItems = intent.getParcelableArrayListExtra<SharedDataItem>("sharedDataItems")
        // A missing or empty list shows a toast and closes the screen. The return is needed
        // because finish() does not stop the rest of onCreate from running.
        if (sharedDataItems.isNullOrEmpty()) {
            Toast.makeText(this, getString(com.syvonix.finochat.netdisk.R.string.invalid_file), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        if (sharedDataItems.size > 1) {
            Toast.makeText(this, SecurityWallReplace.replace(getString(com.syvonix.finochat.netdisk.R.string.not_support_share_multiple_files)), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Order matters: file must be built before setSpaceFileItem and setSendButton, because
        // both read it.
        mockSpaceFile(sharedDataItems[0])

        setSpaceFileItem()

        val fragment = mFragment
        if (fragment != null) {
            fragment.allowChangeTraceable(true)
            // Secure mode is turned on only when the fragment reports CREATE_VIEW, so it runs once
            // the fragment's view exists. bindToLifecycle ends the subscription together with the
            // fragment.
            fragment.lifecycle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToLifecycle(fragment)
                    .subscribe({ event ->
                        if (event == FragmentEvent.CREATE_VIEW) {
                            fragment.enableSecure(true)
                        }
                    }, {
                        Log.e(LOG_TAG, "mFragment lifecycle subscribe : ${it.localizedMessage}")
                    })
        }

        setSendButton(sharedDataItems)

    }

    /**
     * Picks the message type from the MIME prefix. For example, "image/png" gives MSGTYPE_IMAGE
     * with an ImageInfo size, "video/mp4" gives MSGTYPE_VIDEO, and a null, empty or other type
     * such as "application/pdf" gives MSGTYPE_FILE. Each branch sets the body to the file name and
     * copies the file size into its info object.
     */
    private fun mockSpaceFile(sharedDataItem: SharedDataItem) {

        val fileName = sharedDataItem.getFileName(this)
        val fileSize = sharedDataItem.getFileSize(this)
        val mimeType = sharedDataItem.getMimeType(this)

        var type = Message.MSGTYPE_FILE
        val media: MediaMessage
        if (mimeType.isNullOrEmpty()) {
            type = Message.MSGTYPE_FILE
            media = FileMessage().apply {
                body = fileName
                info = FileInfo().apply {
                    size = fileSize
                }
            }
        } else if (mimeType.startsWith("image/")) {
            type = Message.MSGTYPE_IMAGE
            media = ImageMessage().apply {
                body = fileName
                info = ImageInfo().apply {
                    size = fileSize
                }
            }
        } else if (mimeType.startsWith("video/")) {
            type = Message.MSGTYPE_VIDEO
            media = VideoMessage().apply {
                body = fileName
                info = VideoInfo().apply {
                    size = fileSize
                }
            }
        } else {
            type = Message.MSGTYPE_FILE
            media = FileMessage().apply {
                body = fileName
                info = FileInfo().apply {
                    size = fileSize
                }
            }
        }
        // The chosen message object is serialized to JSON and stored as the SpaceFile content. If
        // there is no current session, the `!!` on `from` throws, while `operator` and `owner`
        // would simply be null.
        val content = GsonBuilder().create().toJson(media)
        file = SpaceFile(
                index = 0,
                event = null,
                netdiskID = "",
                operator = ServiceFactory.getInstance().sessionManager.currentSession?.myUserId,
                type = type,
                content = content,
                owner = ServiceFactory.getInstance().sessionManager.currentSession?.myUserId,
                from = ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                public = false,
                traceable = false,
                timestamp = System.currentTimeMillis(),
                tag = null,
                securityWall = null
        )
    }


    private fun setSendButton(sharedDataItems: ArrayList<SharedDataItem>) {
        findViewById<Button>(com.syvonix.finochat.netdisk.R.id.send).text = getString(com.syvonix.finochat.netdisk.R.string.fino_next_step)
        findViewById<Button>(com.syvonix.finochat.netdisk.R.id.send).setOnClickListener {
            val model = mFragment?.getSecurityWallModel()
            // A null model, or a null or empty password, passes the check. A non-empty password
            // must be exactly 6 characters. For example, "12345" shows the toast and stops here.
            if (model != null && !model.password.isNullOrEmpty() && model.password?.length != 6) {
                val toast = Toast.makeText(
                        this,
                        com.syvonix.finochat.netdisk.R.string.fino_net_disk_security_wall_6_password,
                        Toast.LENGTH_SHORT
                )
                toast.show()
                return@setOnClickListener
            }

            // Only one chat can be picked. If mFragment is null, the traceable flag defaults to
            // false and the model passed on is null.
            ChatSelector.from(this)
                    .userId(ServiceFactory.getInstance().sessionManager.currentSession?.myUserId)
                    .title(getString(com.syvonix.finochat.netdisk.R.string.send_settings))
                    .maxSelectableCount(1)
                    .params1(SharedFile(sharedDataItems, file, mFragment?.isTraceable()
                            ?: false, model))
                    .build()
                    .start()
            // The screen closes right after the selector starts, so returning from the selector
            // does not come back here.
            finish()
        }
    }

    /**
     * The item view works only as a preview. Its time and sender fields are hidden, and its click
     * listener is removed.
     */
    private fun setSpaceFileItem() {
        findViewById<SpaceFileItemView>(com.syvonix.finochat.netdisk.R.id.spaceFileItem).spaceFile = file
        findViewById<SpaceFileItemView>(com.syvonix.finochat.netdisk.R.id.spaceFileItem).findViewById<TextView>(com.syvonix.finochat.netdisk.R.id.time).visibility =
                View.GONE
        findViewById<SpaceFileItemView>(com.syvonix.finochat.netdisk.R.id.spaceFileItem).findViewById<TextView>(com.syvonix.finochat.netdisk.R.id.from).visibility =
                View.GONE
        findViewById<SpaceFileItemView>(com.syvonix.finochat.netdisk.R.id.spaceFileItem).setOnClickListener(null)
    }

    companion object {
        private const val LOG_TAG = "SpaceSendSetting"
    }

    override fun onBackPressed() {
        if (mFragment != null) {
            // file.securityWall is always null as built in mockSpaceFile. So the dialog appears
            // whenever the fragment returns a non-null model.
            if (mFragment?.getSecurityWallModel() != file.securityWall) {
                alert(Appcompat, getString(com.syvonix.finochat.netdisk.R.string.discard_or_not)) {
                    positiveButton(com.syvonix.finochat.netdisk.R.string.confirm) {
                        // Confirming calls the base back handler directly, which skips the check
                        // above. Cancel only closes the dialog.
                        super.onBackPressed()
                    }
                    negativeButton(com.syvonix.finochat.netdisk.R.string.cancel) {}
                }.show()
                return
            }
        }
        super.onBackPressed()
    }

}
