/*
 * Holds the room-type choices for a room that is being created. init reads a user id and a
 * CreationContent from the launching intent and looks up that user's session. The toggle methods
 * then write flags straight into that CreationContent, and getResultIntent returns the same object
 * in a new intent. init must return true before any other method runs, because every toggle and
 * getResultIntent reads the lateinit creationContent.
 */
package com.syvonix.finochatmessage.create.viewmodel

import android.app.Application
import android.content.Intent
import android.text.TextUtils

import androidx.lifecycle.AndroidViewModel

import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochatmessage.create.bean.CreationContent

import org.gallarel.androidsdk.MXSession

class RoomCreateTypeViewModel(context: Application) : AndroidViewModel(context) {

    companion object {
        const val EXTRA_USER_ID = "EXTRA_USER_ID"
        const val EXTRA_CREATION_CONTENT = "EXTRA_CREATION_CONTENT"
    }

    lateinit var session: MXSession
    lateinit var userId: String
    lateinit var creationContent: CreationContent

    // A public room is the opposite of a secret one
    fun selectRoomType(isPublic: Boolean){
        creationContent.is_secret=!isPublic
    }

    fun enableForward(enable:Boolean){
        creationContent.enable_forward=enable
    }

    fun enableWatermark(enable: Boolean) {
        creationContent.enable_watermark = enable
    }

    fun enableSnapshot(enable: Boolean) {
        creationContent.enable_snapshot = enable
    }

    fun enableFavorite(enable: Boolean) {
        creationContent.enable_favorite = enable
    }

    /**
     * Returns false when there are no extras, when the user id is empty, or when no session exists
     * for it. userId is assigned before it is checked, so it can be left as an empty string. Once
     * a user id is found, the creation content extra must be present, because the two !!
     * assertions throw instead of returning false.
     */
    fun init(intent: Intent?):Boolean {
        intent?.extras?.run {
            userId = this?.getString(EXTRA_USER_ID) ?: ""
            if (TextUtils.isEmpty(userId)) {
                return false
            }
            creationContent = intent.extras!!.getParcelable(EXTRA_CREATION_CONTENT)!!
            session = ServiceFactory.getInstance().sessionManager.getSession(userId) ?: return false
            return true
        } ?: return false
    }

    fun getResultIntent(): Intent {
        return Intent().putExtra(EXTRA_CREATION_CONTENT, creationContent)
    }
}
