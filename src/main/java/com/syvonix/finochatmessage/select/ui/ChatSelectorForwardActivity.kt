/*
 * Decides what a tapped room means from config.params1. With no payload, it returns the room ID to
 * the caller as a result. With a Forward, SharedFile, SharedUrl or SharedContent, it opens the
 * matching send dialog aimed at that room. Each dialog reports through its SendResultCallback,
 * which shows a toast and usually finishes the screen. Pressing back when this is the task's only
 * activity opens the home screen instead of just leaving an empty task.
 */
package com.syvonix.finochatmessage.select.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import com.syvonix.finochat.model.forward.Forward
import com.syvonix.finochat.model.share.SharedContent
import com.syvonix.finochat.model.share.SharedFile
import com.syvonix.finochat.model.share.SharedUrl
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.chat.ui.ForwardDialogFragment
import com.syvonix.finochatmessage.chat.ui.ShareContentDialogFragment
import com.syvonix.finochatmessage.chat.ui.ShareFileDialogFragment
import com.syvonix.finochatmessage.chat.ui.ShareUrlDialogFragment
import org.jetbrains.anko.toast
import org.gallarel.androidsdk.rest.model.Event

class ChatSelectorForwardActivity : BaseChatSelectorActivity() {

    /**
     * The forward dialog is told the user ID, the source room from the config, the target room and
     * the payload. It finishes the screen after either a success or a failure.
     */
    private fun forwardMessage(roomId: String, forward: Forward) {
        val forwardDialog = ForwardDialogFragment()
        val userId = config.userId
        val configRoomId = config.roomId
        val forwardArgs = Bundle()
        forwardArgs.putString("ARG_KEY_USER_ID", userId)
        forwardArgs.putString("ARG_KEY_FROM_ROOM_ID", configRoomId)
        forwardArgs.putString("ARG_KEY_TO_ROOM_ID", roomId)
        forwardArgs.putParcelable("ARG_KEY_FORWARD_CONTENT", forward)
        forwardDialog.arguments = forwardArgs
        forwardDialog.setSendResultCallback(object : ForwardDialogFragment.SendResultCallback {
            override fun onSuccess() {
                toast(R.string.has_sent)
                onForwardCompleted(roomId)
            }

            // A non-empty error message from the send is shown as it is, and otherwise the generic
            // send-failure string is shown.
            override fun onFailure(event: Event?, errorMsg: String?) {
                if (errorMsg.isNullOrEmpty()) {
                    toast(R.string.send_failure)
                } else {
                    toast(errorMsg)
                }
                onForwardCompleted(roomId)
            }
        })
        forwardDialog.show(supportFragmentManager, "ForwardDialogFragment")
    }

    /**
     * Ends the screen after a send attempt, whatever its outcome.
     */
    private fun onForwardCompleted(roomId: String) {
        finish()
    }

    /**
     * Unlike forwarding, the file dialog receives only the target room and the file, with no user
     * ID or source room.
     */
    private fun shareFiles(roomId: String, sharedFile: SharedFile) {
        val shareFileDialog = ShareFileDialogFragment()
        val shareFileArgs = Bundle()
        shareFileArgs.putString("ARG_KEY_TO_ROOM_ID", roomId)
        shareFileArgs.putParcelable("ARG_KEY_SHARE", sharedFile)
        shareFileDialog.arguments = shareFileArgs
        shareFileDialog.setSendResultCallback(object : ShareFileDialogFragment.SendResultCallback {
            override fun onSuccess() {
                toast(R.string.has_sent)
                onForwardCompleted(roomId)
            }

            override fun onFailure(event: Event?, errorMsg: String?) {
                if (errorMsg.isNullOrEmpty()) {
                    toast(R.string.send_failure)
                } else {
                    toast(errorMsg)
                }
                onForwardCompleted(roomId)
            }
        })
        shareFileDialog.show(supportFragmentManager, "ShareFileDialogFragment")
    }

    private fun sharedContent(roomId: String, content: String?) {
        // Null or empty text opens no dialog, so the tap has no visible effect and the selector
        // stays open.
        if (TextUtils.isEmpty(content)) {
            return
        }
        val shareContentDialog = ShareContentDialogFragment()
        val shareContentArgs = Bundle()
        shareContentArgs.putString("ARG_KEY_TO_ROOM_ID", roomId)
        shareContentArgs.putString("ARG_KEY_SHARE", content)
        shareContentDialog.arguments = shareContentArgs
        shareContentDialog.setSendResultCallback(object :
            ShareContentDialogFragment.SendResultCallback {
            override fun onSuccess() {
                toast(R.string.has_sent)
                finish()
            }

            // Unlike the other dialogs, a failed text share does not finish, so the user stays on
            // the selector and can try another room.
            override fun onFailure(event: Event?, errorMsg: String?) {
                if (errorMsg.isNullOrEmpty()) {
                    toast(R.string.send_failure)
                } else {
                    toast(errorMsg)
                }
            }
        })
        shareContentDialog.show(supportFragmentManager, "ShareContentDialogFragment")
    }

    override fun onItemClicked(roomId: String) {
        // Only a limit of exactly 9, the value the menu toggle sets, makes taps do nothing here.
        // Any other limit, such as 1, acts on the room at once.
        if (config.maxSelectableCount == 9) {
            return
        } else {
            // Any payload type not listed below matches no branch, and the tap does nothing.
            when (val forward = config.params1) {
                null -> {
                    // The single room ID is returned as an ArrayList under EXTRA_RESULT_LIST,
                    // because putStringArrayListExtra requires that type.
                    val resultList = mutableListOf<String>()
                    resultList.add(roomId)
                    val resultIntent = Intent().putStringArrayListExtra(
                        "EXTRA_RESULT_LIST",
                        ArrayList(resultList)
                    )
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
                is Forward -> forwardMessage(roomId, forward)
                is SharedFile -> shareFiles(roomId, forward)
                is SharedUrl -> shareUrl(roomId, forward)
                is SharedContent -> sharedContent(roomId, forward.content)
            }
        }

    }

    /**
     * getRunningTasks(1) yields the most recent task. When it holds fewer than 2 activities, this
     * screen is alone in it, for example after a share from another app, so back also opens the
     * home intent. super.onKeyDown is still called afterwards for every key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningTasks = manager.getRunningTasks(1)
        val runningTaskInfo = runningTasks[0]
        val numActivities = runningTaskInfo.numActivities
        //numActivities：Activity栈
        if (KeyEvent.KEYCODE_BACK == keyCode && numActivities < 2) {
            finish()
            startActivity(AppUtils.getHomeIntent(this))
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Sends a shared URL to the room with the same toast-and-finish handling as file sharing. It
     * is the only send helper here that is not private.
     */
    fun shareUrl(roomId: String, sharedUrl: SharedUrl) {
        val shareFileDialog = ShareUrlDialogFragment()
        val shareUrlArgs = Bundle()
        shareUrlArgs.putString("ARG_KEY_TO_ROOM_ID", roomId)
        shareUrlArgs.putParcelable("ARG_KEY_SHARE", sharedUrl)
        shareFileDialog.arguments = shareUrlArgs
        shareFileDialog.setSendResultCallback(object : ShareUrlDialogFragment.SendResultCallback {
            override fun onSuccess() {
                toast(R.string.has_sent)
                onForwardCompleted(roomId)
            }

            override fun onFailure(event: Event?, errorMsg: String?) {
                if (errorMsg.isNullOrEmpty()) {
                    toast(R.string.send_failure)
                } else {
                    toast(errorMsg)
                }
                onForwardCompleted(roomId)
            }
        })
        shareFileDialog.show(supportFragmentManager, "ShareUrlDialogFragment")
    }
}
